/*
 * Hosts camera previews for an applet page. requestCameraScope first asks for the camera scope and
 * then the Android CAMERA permission; only after both succeed does insertCamera parse the JSON
 * options, add a Camera1TextureView sized from dp values, prepare and open the camera through
 * CameraManager, and report to the page by callback id. updateCamera later changes flash, lens
 * side or frame size on the current camera. Window focus changes pause and resume the preview, and
 * pendingStart is the flag shared between the losing and regaining paths. init must run before any
 * request, because every callback path reads pageCore and appConfig.
 */
package com.syvonix.lib.applet.camera

import android.Manifest
import android.app.Activity
import android.content.Context
import android.os.Build
import android.widget.FrameLayout
import com.syvonix.lib.applet.api.system.ScanCodeApi
import com.syvonix.lib.applet.bridge.PageView
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.main.AppletManager
import com.syvonix.lib.applet.media.CameraManager
import com.syvonix.lib.applet.media.CameraDevice
import com.syvonix.lib.applet.media.CameraWrapper
import com.syvonix.lib.applet.media.camera.Camera1TextureView
import com.syvonix.lib.applet.model.CameraParams
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.applet_scope.callback.AppletScopeRequestCallback
import com.syvonix.lib.applet.modules.permission.checkPermissions
import com.syvonix.lib.applet.modules.permission.isPermissionGranted
import com.syvonix.lib.applet.ui.util.dp2pixels
import com.syvonix.lib.applet.widget.BaseFrameLayout
import com.google.gson.Gson
import com.google.zxing.Result
import org.json.JSONException
import org.json.JSONObject
import java.io.File

class CameraLayout(context: Context) : BaseFrameLayout(context) {
    /**
     * Set by init. Reading it before init throws UninitializedPropertyAccessException, so every
     * reply to the page depends on init having run first.
     */
    private lateinit var pageCore: PageView
    private lateinit var appConfig: AppConfig

    /**
     * True only after focus loss has stopped the preview. It stops a second focus loss from
     * stopping the preview again, and stops a regain without a prior stop from starting it.
     */
    private var pendingStart = false

    /**
     * Gson is built on first use in insertCamera, not when the layout is constructed.
     */
    private val gsonLazy = lazy { Gson() }
    private val gSon: Gson by gsonLazy

    /**
     * The same listener instance is registered with CameraManager after each successful open. On
     * close it removes a CameraDevice child from this layout.
     */
    private val listener = CameraViewListener(this)

    /**
     * All three guards run before the focus direction is checked. Without permission, without a
     * working camera, or before the current camera is ready, a focus change neither stops nor
     * restarts anything.
     */
    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        if (!isPermissionGranted(context, Manifest.permission.CAMERA)) {
            return
        }
        if (!CameraManager.hasWorkingCamera()) {
            return
        }
        if (!CameraManager.currentCamera().isCameraReady()) {
            return
        }
        if (hasWindowFocus) {
            if (hasCameraView() && pendingStart) {
                // The task checks focus again when it runs. If focus was lost during the delay,
                // the restart is skipped and pendingStart stays true for the next regain.
                val refocusTask = {
                    if (hasWindowFocus()) {
                        CameraManager.currentCamera().startPreview()
                        pendingStart = false
                    }
                }
                // On API 21 and below the camera is restarted after a short delay
                if (Build.VERSION.SDK_INT <= 21) {
                    postDelayed(refocusTask, 500L)
                } else {
                    refocusTask()
                }
            }
        } else {
            // Losing focus stops any recording first, then the preview. For example, with a
            // recording running and a preview view attached, recording stops, the preview stops
            // and pendingStart becomes true.
            CameraManager.withCurrentCamera {
                if (it.isRecording()) {
                    it.stopRecord()
                }
                if (hasCameraView()) {
                    if (!pendingStart) {
                        it.stopPreview()
                        pendingStart = true
                    }
                }
            }
        }
    }

    fun init(pageCore: PageView, config: AppConfig) {
        this.pageCore = pageCore
        this.appConfig = config
    }

    /**
     * Nothing happens and no callback is sent when data is null, no app id is available, or no
     * bean exists for scope.camera.
     */
    fun requestCameraScope(data: String?, callbackId: String?) {
        if (data != null) {
            AppletManager.AppConfigManager.getAppId()?.let {
                val scopeManager = AppletScopeManager(context, it)
                AppletScopeBean.getBean(context, "scope.camera")
                    ?.let { bean ->
                        scopeManager.requestScope(bean, object : AppletScopeRequestCallback {
                            override fun allow(allow: Boolean) {
                                if (allow) {
                                    // Scope consent is only the first step; the system permission
                                    // is then checked. Its three outcomes lead either to
                                    // insertCamera or to one of two different errMsg strings, so
                                    // the page can tell a plain denial from a permission the user
                                    // has disabled.
                                    checkPermissions(
                                        context as Activity,
                                        arrayOf(Manifest.permission.CAMERA),
                                        onIfGranted = {
                                            insertCamera(data, callbackId)
                                        },
                                        onIfDenied = {
                                            val result = JSONObject()
                                            result.put("errMsg", "insertCamera:fail unauthorized")
                                            pageCore.invokeCallbackHandler(
                                                callbackId,
                                                result.toString()
                                            )
                                        },
                                        onIfDisabledPermission = {
                                            val result = JSONObject()
                                            result.put(
                                                "errMsg",
                                                "insertCamera:fail unauthorized disableauthorized"
                                            )
                                            pageCore.invokeCallbackHandler(
                                                callbackId,
                                                result.toString()
                                            )
                                        }
                                    )
                                } else {
                                    // Reached when the applet scope itself is refused, before any
                                    // system permission prompt is shown.
                                    val result = JSONObject()
                                    result.put("errMsg", "insertCamera:fail auth deny")
                                    pageCore.invokeCallbackHandler(
                                        callbackId,
                                        result.toString()
                                    )
                                }
                            }
                        })
                    }
            }
        }
    }

    private fun insertCamera(data: String?, callbackId: String?) {
        val params = try {
            gSon.fromJson<CameraParams>(data, CameraParams::class.java)
        } catch (e: Throwable) {
            e.printStackTrace()
            return
        }
        // The layout and the preview view both take cameraId as their tag.
        this.tag = params.cameraId
        // A missing width or height becomes 0 px. Values are truncated to Int before conversion,
        // so 100.7 dp is treated as 100 dp.
        val layoutParams = FrameLayout.LayoutParams(
            params.position.width?.let { context.dp2pixels(it.toInt()) } ?: 0,
            params.position.height?.let { context.dp2pixels(it.toInt()) } ?: 0
        )
        // Example: left 10 dp becomes dp2pixels(10), about 30 px at density 3.
        layoutParams.leftMargin = params.position.left?.let { context.dp2pixels(it.toInt()) } ?: 0
        layoutParams.topMargin = params.position.top?.let { context.dp2pixels(it.toInt()) } ?: 0

        // The view is added before the camera is prepared and opened, so it is already in the
        // hierarchy when they run. If opening fails, it is removed again.
        val cameraView = Camera1TextureView(context)
        cameraView.tag = params.cameraId
        addView(cameraView, layoutParams)
        //Create temp directory
        val path = File(this.appConfig.getMiniAppTempPathWithUserId(this.context))
        // mkdirs also creates any missing parent directories.
        if (!path.exists()) {
            path.mkdirs()
        }
        var tempPath = File(this.appConfig.getMiniAppTempPathWithUserId(this.context))
        // The wrapper is looked up by webviewId. prepare must finish before open, which is why
        // open is called only inside onReady.
        CameraManager.getCamera(params.webviewId, context).also { mediaWrapper: CameraWrapper ->
            mediaWrapper.prepare(
                cameraView,
                CameraWrapper.OutputDirs(path, tempPath),
                object : CameraWrapper.CameraReadyCallback {
                    override fun onReady(wrapper: CameraWrapper) {
                        //open
                        FinAppTrace.d(TAG, "onPrepared")
                        mediaWrapper.open(context, params) { result ->
                            FinAppTrace.d(TAG, "onPrepared open success=${result}")
                            if (!result) {
                                // post moves the view removal and the page callback onto the UI
                                // thread, where view changes must happen.
                                post {
                                    removeView(cameraView)
                                    val json = JSONObject()
                                    json.put(
                                        "errMsg",
                                        "insertCamera:fail can not connect to camera service, may using by another app"
                                    )
                                    pageCore.invokeCallbackHandler(
                                        callbackId,
                                        json.toString()
                                    )
                                }
                                // This returns only from the lambda. After a failed open, no scan
                                // callback, success reply or listener registration follows.
                                return@open
                            }
                            // Scan results go to the page as onCameraScanCode subscription events,
                            // not through callbackId, so each scanned code produces its own event.
                            if (params.isScanCodeMode) {
                                mediaWrapper.setScanCallback(object : CameraWrapper.ScanCallback {
                                    override fun onScanned(rawResult: Result) {
                                        val barcodeType = rawResult.barcodeFormat.name
                                        val scanResult = ScanCodeApi.buildResult(
                                            rawResult.text,
                                            barcodeType,
                                            null
                                        )
                                        // The barcode format name is also added under type, on top
                                        // of the object buildResult returns.
                                        scanResult.put("type", barcodeType)
                                        post {
                                            pageCore.notifySubscribeHandler(
                                                "onCameraScanCode",
                                                scanResult.toString()
                                            )
                                        }
                                    }
                                })
                            }

                            post {
                                //callback
                                val json = JSONObject()
                                json.put("errMsg", "insertCamera:ok")
                                // maxZoom is read from the view when the posted block runs, after
                                // the camera has opened.
                                json.put("maxZoom", cameraView.getMaxZoom())
                                pageCore.invokeCallbackHandler(callbackId, json.toString())
                            }

                            // Registered after the success reply is posted. The listener's onClose
                            // later removes the preview view from this layout when CameraManager
                            // reports a close.
                            CameraManager.addCallback(
                                params.webviewId,
                                listener
                            )
                        }
                    }
                }
            )
        }
    }

    /**
     * A JSONException from malformed data, or from a missing cname or data key, reaches the caller
     * instead of producing an errMsg reply.
     */
    @Throws(JSONException::class)
    fun updateCamera(data: String?, callbackId: String?) {
        if (data != null) {
            // Without a working camera the page gets a fail reply, and data is never parsed.
            if (!CameraManager.hasWorkingCamera()) {
                val json = JSONObject()
                json.put("errMsg", "updateCamera:fail - no working camera")
                pageCore.invokeCallbackHandler(callbackId, json.toString())
                return
            }
            val json = JSONObject(data)
            // Only flash, devicePosition and frameSize are handled. Any other cname sends no
            // reply.
            when (json.getString("cname")) {
                "flash" -> {
                    val flashValue = json.getString("data")
                    CameraManager.currentCamera().setFlashMode(flashValue)
                    val cbJson = JSONObject()
                    cbJson.put("errMsg", "updateCamera:ok")
                    pageCore.invokeCallbackHandler(callbackId, cbJson.toString())
                }
                "devicePosition" -> {
                    // devicePosition ignores any value in data and toggles the lens by calling
                    // switchCamera.
                    CameraManager.currentCamera().switchCamera()
                    val cbJson = JSONObject()
                    cbJson.put("errMsg", "updateCamera:ok")
                    pageCore.invokeCallbackHandler(callbackId, cbJson.toString())
                }
                "frameSize" -> {
                    // frameSize is read from the top-level key frameSize, not from data. optString
                    // returns an empty string when the key is absent; in that case nothing is set
                    // and no reply is sent.
                    val frameSizeStr = json.optString("frameSize")
                    if (frameSizeStr.isNotEmpty()) {
                        CameraManager.currentCamera().setFrameSize(frameSizeStr)
                        val cbJson = JSONObject()
                        cbJson.put("errMsg", "updateCamera:ok")
                        pageCore.invokeCallbackHandler(callbackId, cbJson.toString())
                    }
                }
            }
        }
    }

    /**
     * Only children that are a CameraDevice count. The focus handling depends on this to tell whether
     * a preview is attached.
     */
    private fun hasCameraView(): Boolean {
        for (index in (0 until childCount)) {
            if (getChildAt(index) is CameraDevice)
                return true
        }
        return false
    }

    companion object {
        private const val TAG = "a"
    }

}
