/*
 * Routes camera requests from an applet to handlers for photos, video recording, zoom,
 * preview-frame listening and camera removal, choosing the handler by the "cname" field of the
 * parameter. invoke first resolves the app id and the camera and record scope beans. Photo,
 * frame-listener start and record start then wait for AppletScopeManager to grant the scope, while
 * the other actions run straight away. Handlers work on CameraManager's current camera or on one
 * looked up by webviewId, and answer through the ICallback. One FrameRecorder and at most one
 * pending compression task live per module, and onDestroy stops both.
 */
package com.syvonix.lib.applet.api.camera

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.Handler
import android.os.Looper
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.api.authDeny
import com.syvonix.lib.applet.api.disableAuthorized
import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.AppletManager
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.media.CameraManager
import com.syvonix.lib.applet.media.CameraWrapper
import com.syvonix.lib.applet.media.frame.FrameRecorder
import com.syvonix.lib.applet.media.util.releaseSafely
import com.syvonix.lib.applet.media.video.VideoPackage
import com.syvonix.lib.applet.media.video.VideoPackageProcessor
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.permission.askForPermissions
import com.syvonix.lib.applet.modules.permission.checkPermissions
import com.syvonix.lib.applet.modules.permission.isPermissionGranted
import com.syvonix.lib.applet.ui.util.orZero
import org.json.JSONObject
import java.io.File
import java.util.concurrent.Future

class CameraModule(activity: FinAppHomeActivity, apiListener: ApiListener) : BaseApi(activity) {

    /**
     * Created on first use; photo and recording results are posted through it so their success
     * callbacks run on the main looper.
     */
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * Only one event name is registered, so every camera action arrives under it and invoke tells
     * them apart by cname.
     */
    override fun apis(): Array<String> {
        return arrayOf("cameraContextInvoke")
    }

    /**
     * Holds the video compression started by stopRecord when compressed output is asked for, so
     * that onDestroy can cancel it.
     */
    private var asyncTask: Future<*>? = null

    /**
     * Shared by the start, stop and remove actions; while it is running, another start request
     * fails at once.
     */
    private val frameListener = FrameRecorder(activity, "cameraFrameListenerStart")

    /**
     * Returns without calling the callback when event or param is null, the app id is unknown, or
     * either scope bean is missing. Unknown cname values are only logged, and the callback is not
     * called.
     */
    override fun invoke(event: String?, param: JSONObject?, callback: ICallback?) {
        if (event == null || param == null) return
        val cName = param.optString("cname") ?: return
        FinAppTrace.d(TAG, "invoke: $param")
        val appId = AppletManager.AppConfigManager.getAppId()
            ?: return
        val scopeMgr = AppletScopeManager(context, appId)
        val cameraScope =
            AppletScopeBean.getBean(context, "scope.camera")
                ?: return
        val recordScope =
            AppletScopeBean.getBean(context, "scope.record")
                ?: return
        when (cName) {
            "cameraFrameListenerStart" -> {
                scopeMgr.requestScope(cameraScope) {
                    if (it) {
                        startFrameListener(param, callback)
                    } else {
                        authDeny(callback, cName)
                    }
                }
            }
            "cameraFrameListenerStop" -> {
                stopFrameListener(param, callback)
            }
            "cameraFrameListenerRemove" -> {
                removeFrameListener(param, callback)
            }
            "takePhoto" -> {
                scopeMgr.requestScope(cameraScope) {
                    if (it) {
                        takePhoto(param, callback)
                    } else {
                        authDeny(callback, cName)
                    }
                }
            }
            "startRecord" -> {
                // Recording needs both the camera and the record scope; the boolean passed to the
                // lambda decides whether the handler runs or authDeny answers.
                scopeMgr.requestScope(cameraScope, recordScope) {
                    if (it) {
                        startRecordWithPermission(cName, callback)
                    } else {
                        authDeny(callback, cName)
                    }
                }
            }
            "stopRecord" -> {
                stopRecord(param, callback)
            }
            "setZoom" -> {
                setZoom(param, callback)
            }
            "removeCamera" -> {
                // getInt throws a JSONException here if webviewId is absent or not a number.
                val webviewId = param.getInt("webviewId")
                if (CameraManager.removeCamera(webviewId)) {
                    callback?.onSuccess(JSONObject().apply {
                        put("errMsg", "removeCamera:ok")
                    })
                } else {
                    callback?.onFail(JSONObject().apply {
                        put("errMsg", "removeCamera:fail")
                    })
                }
            }
            else -> {
                FinAppTrace.d(TAG, "invoke event=$event param=$param")
            }
        }
    }

    /**
     * Installs a preview callback on the camera for the given webviewId. That callback drops a
     * frame when no camera is working or when the camera has no face SDK mode or frame width yet,
     * and hands every other frame to the FrameRecorder. Success is reported once the callback is
     * set, before any frame has arrived.
     */
    private fun startFrameListener(param: JSONObject, callback: ICallback?) {
        if (frameListener.isRunning) {
            callback?.onFail()
            return
        }
        val webviewId = param.getInt("webviewId")
        val camera = CameraManager.getCamera(webviewId, context)
        frameListener.start()
        camera.setPreviewFrameCallback(object : CameraWrapper.PreviewFrameCallback {
            override fun onFrame(data: ByteArray, w: Int, h: Int) {
                if (!CameraManager.hasWorkingCamera()) {
                    return
                }
                val faceSdkMode = camera.faceSdkMode() ?: return
                val width = camera.frameWidth() ?: return
                frameListener.pushFrame(data, w, h, faceSdkMode, width)
            }
        })
        callback?.onSuccess(apiOk("startCameraFrameListener"))
    }

    /**
     * The preview callback is cleared before the recorder stops, so no frame is pushed into a
     * stopped recorder.
     */
    private fun stopFrameListener(param: JSONObject, callback: ICallback?) {
        val webviewId = param.getInt("webviewId")
        val camera = CameraManager.getCamera(webviewId, context)
        camera.setPreviewFrameCallback(null)
        frameListener.stop()
        callback?.onSuccess(apiOk("stopCameraFrameListener"))
    }

    /**
     * The reply comes from FrameRecorder.deliverFrame, which is given the caller's callback.
     */
    private fun removeFrameListener(param: JSONObject, callback: ICallback?) {
        frameListener.deliverFrame(callback)
    }

    /**
     * Fails with an empty onFail if there is no working camera, the CAMERA permission is not
     * granted, or the camera is in scan mode, checked in that order. The quality string comes from
     * data.quality; if either is missing, getJSONObject or getString throws.
     */
    private fun takePhoto(param: JSONObject, callback: ICallback?) {
        if (!CameraManager.hasWorkingCamera()) {
            callback?.onFail()
            return
        }
        if (!isPermissionGranted(context, Manifest.permission.CAMERA)) {
            callback?.onFail()
            return
        }
        if (CameraManager.currentCamera().isScanMode()) {
            callback?.onFail()
            return
        }

        val data = param.getJSONObject("data")
        val mode = data.getString("quality")

        val recorder = CameraManager.currentCamera()

        recorder.takePhoto(mode, object : CameraWrapper.TakePhotoCallback {
            override fun onSuccess(path: String) {
                val src = File(path)
                val dst = File(src.parentFile, "tmp_${src.name}").apply {
                    src.renameTo(this)
                }
                val tempPath = "finfile://${dst.name}"
                mainHandler.post {
                    callback?.onSuccess(JSONObject().apply {
                        put("errMsg", "takePhoto:ok")
                        put("tempImagePath", tempPath)
                    })
                }
            }

            // Unlike success, failure is reported directly rather than posted to the main handler.
            override fun onError(t: Throwable) {
                callback?.onFail()
            }
        })
    }

    private fun setZoom(param: JSONObject, callback: ICallback?) {
        // Replies to this action are named after the "event" field of param, not after cname.
        val cname = param.optString("event") ?: ""

        if (!CameraManager.hasWorkingCamera()) {
            FinAppTrace.d(TAG, "startRecord fail(No working camera)")
            callback?.onFail()
            return
        }

        val data = param.optJSONObject("data")
        val zoom: Float = data?.optDouble("zoom")?.toFloat().orZero()

        // Zoom is applied only after askForPermissions grants CAMERA. The value returned by
        // withCurrentCamera is sent back under "zoom", while denial and an applet-level block each
        // get their own reply.
        val activity = context as Activity
        activity.askForPermissions(Manifest.permission.CAMERA)
            .onGranted {
                val unit = CameraManager.withCurrentCamera {
                    it.setZoom(zoom)
                }
                callback?.onSuccess(apiOk(cname).put("zoom", unit))
            }
            .onDenied {
                unauthorized(callback, cname, it)
            }
            .onDisallowByApplet {
                disableAuthorized(callback, cname)
            }
            .go()
    }

    /**
     * Checks for a working camera, scan mode and a recording already running before asking for
     * CAMERA and RECORD_AUDIO at runtime. Recording starts only in onIfGranted, and success is
     * reported right after startRecord returns.
     */
    private fun startRecordWithPermission(cname: String, callback: ICallback?) {
        if (!CameraManager.hasWorkingCamera()) {
            FinAppTrace.d(TAG, "startRecord fail(No working camera)")
            callback?.onFail()
            return
        }

        if (CameraManager.currentCamera().isScanMode()) {
            FinAppTrace.d(TAG, "startRecord fail(ScanMode)")
            callback?.onFail()
            return
        }

        if (CameraManager.currentCamera().isRecording()) {
            FinAppTrace.d(TAG, "startRecord fail(Already recording)")
            callback?.onFail()
            return
        }

        val activity = context as Activity
        activity.checkPermissions(
            arrayOf(
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO
            ),
            onIfGranted = {
                CameraManager.currentCamera().startRecord()
                callback?.onSuccess(JSONObject().apply {
                    put("errMsg", "startRecord:ok")
                })
            },
            onIfDenied = {
                unauthorized(callback, cname, it)
            },
            onIfDisabledPermission = {
                disableAuthorized(callback, cname)
            }
        )
    }

    /**
     * Uses the same checks as starting, except that a recording must already be in progress.
     */
    private fun stopRecord(param: JSONObject, callback: ICallback?) {
        if (!CameraManager.hasWorkingCamera()) {
            FinAppTrace.d(TAG, "stopRecord fail(No working camera)")
            callback?.onFail()
            return
        }

        if (CameraManager.currentCamera().isScanMode()) {
            FinAppTrace.d(TAG, "stopRecord fail(ScanMode)")
            callback?.onFail()
            return
        }

        if (!CameraManager.currentCamera().isRecording()) {
            FinAppTrace.d(TAG, "stopRecord fail(Not recording)")
            callback?.onFail()
            return
        }

        // runCatching makes compressed false whenever data or its boolean flag is missing or of
        // another type.
        val compressed = runCatching {
            param.getJSONObject("data").getBoolean("compressed")
        }.getOrDefault(false)

        // Saves the first frame as a thumbnail, renames the video and reports both paths
        val delegate = fun(path: String) {
            val src = File(path)
            val retriever = MediaMetadataRetriever()
            // When no thumbnail can be made, the video is still renamed and reported without one.
            val tmpThumbPath = runCatching {
                retriever.setDataSource(path)
                val thumb = retriever.getFrameAtTime(0).apply {
                    // The thumbnail sits beside the video under a derived name: VID1.mp4 gives
                    // tmp_thumb_VID1.jpg, written as JPEG at quality 75.
                    val thumbFile = File(src.parentFile, "tmp_thumb_${src.name.replace(".mp4", ".jpg")}")
                    thumbFile.outputStream().apply {
                        compress(Bitmap.CompressFormat.JPEG, 75, this)
                        flush()
                        close()
                    }
                    // On success the retriever is released here; if any step throws, onFailure
                    // below releases it instead.
                    releaseSafely(retriever)
                }
                "finfile://${thumb.recycle().let {
                    src.parentFile.let { f ->
                        File(f, "tmp_thumb_${src.name.replace(".mp4", ".jpg")}")
                    }
                }.name}"
            }.onFailure {
                releaseSafely(retriever)
            }.getOrNull()
            // The video gets the same tmp_ prefix as photos. With compression the input is the
            // cps- file, so cps-VID1.mp4 becomes tmp_cps-VID1.mp4.
            val dst = File(src.parentFile, "tmp_${src.name}").apply {
                src.renameTo(this)
            }
            val tmpVideoPath = "finfile://${dst.name}"
            mainHandler.post {
                callback?.onSuccess(JSONObject().apply {
                    put("errMsg", "stopRecord:ok")
                    put("tempThumbPath", tmpThumbPath)
                    put("tempVideoPath", tmpVideoPath)
                })
            }
        }

        CameraManager.currentCamera().stopRecord(object : CameraWrapper.RecordCallback {
            override fun onSuccess(path: String) {
                if (compressed) {
                    val inputFile = File(path)
                    // The compressed copy is written beside the recording with a cps- prefix, so
                    // VID1.mp4 yields cps-VID1.mp4.
                    val outputFile = File(inputFile.parentFile, "cps-${inputFile.name}")
                    // The task is kept so onDestroy can cancel a compression still running;
                    // doOnCancel and onCompletion clear it again.
                    asyncTask = VideoPackageProcessor.process(
                        context, VideoPackage.fromPath(inputFile.absolutePath, outputFile.absolutePath)
                    )
                        .success {
                            // Only the compressed file goes through thumbnail creation, renaming
                            // and reporting.
                            delegate(outputFile.absolutePath)
                        }
                        .onFail {
                            callback?.onFail()
                        }
                        .doOnCancel {
                            callback?.onFail()
                            asyncTask = null
                        }
                        .onCompletion {
                            // The uncompressed recording is deleted here, and the task reference
                            // is cleared.
                            inputFile.delete()
                            asyncTask = null
                        }
                        .start()
                } else {
                    delegate(path)
                }
            }

            // Recording errors are logged, and failure is posted to the main handler.
            override fun onError(t: Throwable) {
                FinAppTrace.e(TAG, t.message)
                mainHandler.post {
                    callback?.onFail()
                }
            }
        })
    }

    /**
     * cancel(true) interrupts a compression that is still running. The reference is then cleared
     * and the frame recorder is stopped, so neither outlives the module.
     */
    override fun onDestroy() {
        super.onDestroy()
        asyncTask?.apply {
            cancel(true)
            asyncTask = null
        }
        frameListener.stop()
    }

    companion object {
        private const val TAG = "b"
    }

}
