/*
 * Implements the chooseMedia bridge call, which lets an applet pick images or videos from the
 * album or the camera. Once the photo-album scope is allowed, chooseMedia reads the options and
 * launches either the system picker or CameraLauncher, directly or through a bottom sheet.
 * onActivityResult turns the returned URIs into FileInfo entries and queues handleFiles on a
 * single-thread executor. handleFiles copies each file into the per-user temp directory,
 * optionally compresses it, builds a JSON entry for it and reports through the callback. maxCount
 * and compressEnabled are set by chooseMedia and read later when results are processed, so
 * chooseMedia must run before any result arrives.
 */
package com.syvonix.lib.applet.api.camera

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.MenuItem
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.authDeny
import com.syvonix.lib.applet.api.disableAuthorized
import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.camera.capture.video.CameraActivity
import com.syvonix.lib.applet.camera.capture.video.CameraLauncher
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheet
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheetListener
import com.syvonix.lib.applet.externallib.bottomsheet.menu.BottomSheetMenuItem
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.AppletManager
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.media.video.VideoPackage
import com.syvonix.lib.applet.media.video.VideoPackageProcessor
import com.syvonix.lib.applet.model.FileInfo
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.applet_scope.callback.AppletScopeRequestCallback
import com.syvonix.lib.applet.modules.permission.askForPermissions
import com.syvonix.lib.applet.ui.util.FileUtil
import com.syvonix.lib.applet.ui.util.getFileExtension
import com.syvonix.lib.applet.utils.AsyncUtils
import com.syvonix.lib.applet.utils.FileUtils
import com.syvonix.lib.applet.utils.HashUtils
import com.syvonix.lib.applet.utils.ThemeUtils
import java.io.File
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * 处理 chooseMedia：从相册或相机选择图片/视频
 */
class MediaModule(
    private val mActivity: Activity,
    private val mApiListener: ApiListener
) : BaseApi(mActivity) {

    /**
     * Holds the camera capture wrapped as a FileInfo; it is assigned in onActivityResult just
     * before being handed to handleFiles.
     */
    private var selectedFile: FileInfo? = null
    /**
     * Set by chooseMedia and read later on the worker side by handleFiles and both assemble
     * methods; it is false only when sizeType is exactly ["original"].
     */
    private var compressEnabled: Boolean = false
    /**
     * Taken from "count" with a default of 9; handleFiles truncates the picked list to it, and
     * openAlbum allows multi-select only when it exceeds 1.
     */
    private var maxCount: Int = 0

    /**
     * A single worker thread, so result batches are started in the order they are submitted rather
     * than concurrently.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val contentResolver by lazy {
        mActivity.contentResolver
    }
    /**
     * One retriever is shared by every video result; each assembleVideoResult call points it at a
     * new data source before reading.
     */
    private val mRetriever = MediaMetadataRetriever()

    override fun apis(): Array<String> = arrayOf("chooseMedia")

    /**
     * Each chooseMedia call first requests scope.writePhotosAlbum for the current app id, using an
     * empty id when none is set. A missing scope bean throws NullPointerException, the picker
     * opens only on allow, and any other event name fails at once.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FinAppTrace.d(TAG, "invoke event=$event param=$param callback=$callback")
        when (event) {
            "chooseMedia" -> AppletScopeManager(context, AppletManager.AppConfigManager.getAppId() ?: "").requestScope(
                AppletScopeBean.getBean(context, "scope.writePhotosAlbum") ?: throw NullPointerException(),
                object : AppletScopeRequestCallback {
                    override fun allow(allowed: Boolean) {
                        if (allowed) {
                            chooseMedia(event, param, callback)
                        } else {
                            authDeny(callback, event)
                        }
                    }
                })
            else -> callback.onFail()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback) {
        // A non-OK result code is reported as cancel for every request code, before the request
        // code is examined.
        if (resultCode != Activity.RESULT_OK) {
            callback.onCancel()
            return
        }
        when (requestCode) {
            REQUEST_CODE_ALBUM -> {
                data ?: let {
                    callback.onFail()
                    return
                }
                // A multi-select result carries its items in clipData, and each URI is resolved to
                // a file path, which may be null. Without clipData the code falls back to the
                // single data URI, so a single pick still yields a one-element list.
                val fileInfoList: List<FileInfo?> = data.clipData?.let { clipData ->
                    clipData.itemCount?.let { itemCount ->
                        val fileList = mutableListOf<FileInfo>()
                        for (i in 0 until itemCount) {
                            val item = clipData.getItemAt(i)
                            val itemUri = item.uri
                            val itemPath = FileUtils.getPath(mActivity, itemUri)
                            fileList.add(FileInfo(itemUri, itemPath))
                        }
                        fileList
                    }
                } ?: let {
                    val itemUri = data.data
                    val itemPath = FileUtils.getPath(mActivity, itemUri)
                    val fileList = mutableListOf<FileInfo>()
                    fileList.add(FileInfo(data.data, itemPath))
                    fileList
                }
                // Copying, compressing and thumbnail extraction run off the calling thread.
                executor.execute {
                    handleFiles(fileInfoList, callback)
                }
            }
            REQUEST_CODE_CAMERA -> {
                CameraActivity.getResultPhoto(data)?.let {
                    val file = File(it.path)
                    val uri = when {
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.N -> {
                            FileUtils.getUriForFile(mActivity, file)
                        }
                        else -> {
                            Uri.fromFile(file)
                        }
                    }
                    selectedFile = FileInfo(uri, file.absolutePath)
                } ?: let {
                    callback.onFail()
                    return
                }
                executor.execute {
                    handleFiles(listOf(selectedFile), callback)
                }
            }
            else -> callback.onCancel()
        }
    }

    private fun chooseMedia(event: String, param: JSONObject, callback: ICallback) {
        FinAppTrace.d(TAG, "chooseMedia event=$event param=$param")
        // Defaults: count 9, mediaType image and video, sourceType album and camera, maxDuration
        // 10 seconds, camera "back".
        maxCount = param.optInt("count", 9)
        val mediaTypes = param.optJSONArray("mediaType")?.let {
            val mediaTypes = mutableListOf<String>()
            for (i in 0 until it.length()) {
                mediaTypes.add(it.optString(i))
            }
            mediaTypes
        } ?: listOf(TYPE_IMAGE, TYPE_VIDEO)
        val sourceTypes = param.optJSONArray("sourceType")?.let {
            val sourceTypes = mutableListOf<String>()
            for (i in 0 until it.length()) {
                sourceTypes.add(it.optString(i))
            }
            sourceTypes
        } ?: listOf(SOURCE_TYPE_ALBUM, SOURCE_TYPE_CAMERA)
        val maxDuration = param.optInt("maxDuration", 10)
        val sizeTypes = param.optJSONArray("sizeType")?.let {
            val list = mutableListOf<String>()
            for (i in 0 until it.length()) {
                list.add(it.optString(i))
            }
            list
        }
        // Example: sizeType ["original"] gives false; ["compressed"], ["original","compressed"] or
        // no sizeType at all gives true.
        compressEnabled = if (sizeTypes?.size == 1 && sizeTypes[0] == "original") {
            false
        } else {
            true
        }
        val camera = param.optString("camera", "back")
        // With exactly one source the picker opens directly, and any single value other than
        // "album" opens the camera. With zero or several sources the bottom sheet is shown.
        if (sourceTypes.size == 1) {
            if (sourceTypes[0] == "album") {
                openAlbum(event, mediaTypes, maxCount, callback)
            } else {
                openCamera(event, mediaTypes, maxDuration, camera, callback)
            }
        } else {
            // Each menu id is the source's index, and unrecognised source strings add no entry. A
            // cancel entry is always appended with id sourceTypes.size, so an empty sourceType
            // list shows only cancel.
            val sheetMenuItems = mutableListOf<MenuItem>().apply {
                sourceTypes.forEachIndexed { index, sourceType ->
                    when (sourceType) {
                        SOURCE_TYPE_ALBUM -> add(
                                BottomSheetMenuItem(
                                        mActivity,
                                        index,
                                        mActivity.getString(R.string.fin_applet_album),
                                        null
                                ))
                        SOURCE_TYPE_CAMERA -> add(
                                BottomSheetMenuItem(
                                        mActivity,
                                        index,
                                        mActivity.getString(R.string.fin_applet_camera),
                                        null
                                ))
                    }
                }
                add(
                        BottomSheetMenuItem(
                                mActivity,
                                sourceTypes.size,
                                mActivity.getString(R.string.fin_applet_cancel),
                                null
                        ))
            }
            val uiConfig = AppletManager.AppConfigManager.getFinAppConfig().uiConfig
            val isSystemDark = ThemeUtils.getThemeMode(mActivity) == "dark"
            // The dark sheet style is used only when the app UI config opts into auto dark mode
            // and the system theme reports "dark".
            val isDarkMode = uiConfig != null && uiConfig.isAutoAdaptDarkMode && isSystemDark
            val style = if (isDarkMode) {
                R.style.FinAppletTheme_BottomSheet_Dark
            } else {
                R.style.FinAppletTheme_BottomSheet
            }
            BottomSheet.Builder(mActivity, style)
                    .setMenuItems(sheetMenuItems)
                    .setListener(object : BottomSheetListener {

                        // Makes the listener act only on the first selected item; later selections
                        // return immediately.
                        private var handled = false

                        override fun onSheetDismissed(bottomSheet: BottomSheet, any: Any?, position: Int) {

                        }

                        override fun onSheetItemSelected(bottomSheet: BottomSheet, item: MenuItem, any: Any?) {
                            if (handled) {
                                return
                            }
                            // Items are matched by title text, compared against the same string
                            // resources used to build them, rather than by id.
                            val name = item.title.toString()
                            if (mActivity.getString(R.string.fin_applet_album) == name) {
                                openAlbum(event, mediaTypes, maxCount, callback)
                            } else if (mActivity.getString(R.string.fin_applet_camera) == name) {
                                openCamera(event, mediaTypes, maxDuration, camera, callback)
                            } else {
                                callback.onCancel()
                            }
                            handled = true
                        }

                        override fun onSheetShown(bottomSheet: BottomSheet, any: Any?) {
                        }
                    })
                    .show()
        }
    }

    /**
     * Needs both storage permissions. A denial reports unauthorized with the denied list, and an
     * applet-level block reports disableAuthorized.
     */
    private fun openAlbum(event: String, mediaTypes: List<String>, maxCount: Int, callback: ICallback) {
        mActivity.askForPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ).onGranted {
            val mimeTypes = mutableSetOf<String>()
            mediaTypes.forEach {
                when (it) {
                    TYPE_IMAGE -> mimeTypes.add("image/*")
                    TYPE_VIDEO -> mimeTypes.add("video/*")
                    TYPE_MIX -> mimeTypes.addAll(listOf("image/*", "video/*"))
                }
            }
            val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                type = if (mimeTypes.size == 1) mimeTypes.first() else "*/*"
            }
            // Multiple selection is requested only when maxCount is above 1, so count 1 gives a
            // single-pick picker.
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toTypedArray())
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxCount > 1)
            mActivity.startActivityForResult(intent, REQUEST_CODE_ALBUM)
        }.onDenied {
            unauthorized(callback, event, it)
        }.onDisallowByApplet {
            disableAuthorized(callback, event)
        }.go()
    }

    /**
     * Camera and microphone permissions are both requested, whatever media type was asked for;
     * failures are reported the same way as in openAlbum.
     */
    private fun openCamera(event: String, mediaTypes: List<String>, maxDuration: Int, camera: String, callback: ICallback) {
        mActivity.askForPermissions(
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO
        ).onGranted {
            val chooseRequest = CameraLauncher(mActivity)
            // Because && binds tighter than ||, this reads as (image and video) or mix, which
            // gives "ALL". Video alone gives "VIDEO", and every other list, including empty or
            // unknown values, gives "IMAGE".
            val mType = if (mediaTypes.contains(TYPE_IMAGE) && mediaTypes.contains(TYPE_VIDEO) || mediaTypes.contains(TYPE_MIX)) {
                "ALL"
            } else if (mediaTypes.contains(TYPE_VIDEO)) {
                "VIDEO"
            } else {
                "IMAGE"
            }
            chooseRequest.setMediaType(mType)
            // The value is converted from seconds to milliseconds, for example 10 becomes 10000.
            val duration = maxDuration * 1000
            chooseRequest.setMaxDuration(duration)
            val mCamera = camera == "front"
            chooseRequest.setFrontCamera(mCamera)
            val apiListener = mApiListener
            val mImmutable = apiListener.getAppConfig()
            val miniAppTempPathWithUserId = mImmutable.getMiniAppTempPathWithUserId(mActivity)
            // Captures are written to the same per-user temp directory that the assemble methods
            // later copy into.
            chooseRequest.setOutputDir(miniAppTempPathWithUserId)
            chooseRequest.startForResult(REQUEST_CODE_CAMERA)
        }.onDenied {
            unauthorized(callback, event, it)
        }.onDisallowByApplet {
            disableAuthorized(callback, event)
        }.go()
    }

    /**
     * Entries are produced in the order of the input list after truncation; null entries and
     * entries that assemble to null are skipped.
     */
    private fun handleFiles(fileList: List<FileInfo?>, callback: ICallback) {
        val tempFiles = JSONArray()
        // Example: 12 picks with count 9 keep the first 9, while a count of 0 or below keeps them
        // all.
        val resultList = if (maxCount > 0) {
            fileList.take(maxCount)
        } else {
            fileList
        }
        // Records which kinds were seen, which decides the response's "type" field.
        val mediaTypes = mutableSetOf<String>()
        AsyncUtils.init {
            resultList.forEach { info ->
                info ?: return@forEach
                val path = info.path
                // A path ending in "mp4" is treated as video without a resolver query. Otherwise
                // the resolver MIME type decides, and anything not starting with "video",
                // including a null type, is handled as an image.
                if (path != null && path.endsWith(TYPE_VIDEO_MP4)) {
                    mediaTypes.add(TYPE_VIDEO)
                    assembleVideoResult(info)?.let {
                        tempFiles.put(it)
                    }
                } else {
                    val resolver = contentResolver
                    // A FileInfo with no URI throws here, which aborts the whole batch rather than
                    // skipping that entry.
                    val uri = info.uri ?: throw NullPointerException()
                    val mimeType = resolver.getType(uri)
                    if (mimeType?.startsWith(TYPE_VIDEO) == true) {
                        mediaTypes.add(TYPE_VIDEO)
                        assembleVideoResult(info)?.let {
                            tempFiles.put(it)
                        }
                    } else {
                        mediaTypes.add(TYPE_IMAGE)
                        assembleImageResult(info)?.let {
                            tempFiles.put(it)
                        }
                    }
                }
            }
            // The filled array becomes the value passed to success.
            tempFiles
        }.async {
            // Posts the waiting dialog on the main handler, choosing the compress tip when
            // compressEnabled is set and the loading tip otherwise.
            BaseApi.HANDLER.post {
                (mActivity as FinAppHomeActivity).showStickyWaitingDialog(if (compressEnabled) R.string.fin_applet_compress_video_tip else R.string.fin_applet_loading_tip)
            }
        }.success { result ->
            FinAppTrace.d(TAG, "handleResult onSuccess thread=${Thread.currentThread().name}")
            val resultData = JSONObject().apply {
                put("tempFiles", result)
                // "type" is "mix" when both images and videos were seen; otherwise it is the
                // single kind recorded.
                put("type", if (mediaTypes.size > 1) TYPE_MIX else mediaTypes.elementAt(0))
            }
            Log.v(TAG, "resultData=$resultData")
            callback.onSuccess(resultData)
        }.onFail { err ->
            FinAppTrace.d(TAG, "handleResult onError thread=${Thread.currentThread().name}")
            err.printStackTrace()
            FinAppTrace.e(TAG, "chooseMedia assemble result exception!")
            callback.onFail()
        }.onCompletion {
            // Dismisses the waiting dialog on the main handler, since the dialog is a UI element.
            HANDLER.post {
                (mActivity as FinAppHomeActivity).dismissStickyWaitingDialog()
            }
        }.start()
    }

    /**
     * A null URI or a blank path returns null, which leaves the entry out of tempFiles.
     */
    private fun assembleImageResult(fileInfo: FileInfo): JSONObject? {
        val uri = fileInfo.uri
        val path = fileInfo.path
        if (uri == null || path.isNullOrBlank()) {
            return null
        }
        val resultData = JSONObject()
        // The temp name is a hash of the source path plus its suffix, so picking the same source
        // again writes to the same temp file.
        val tmpName = "tmp_${HashUtils.hash("chooseImage_$path")}${FileUtils.getFileSuffix(path)}"
        var file = File(mApiListener.getAppConfig().getMiniAppTempPathWithUserId(mActivity), tmpName)
        // On Android Q and later the file is read through the content URI; older versions copy
        // directly from the resolved path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            FileUtils.copyStream(contentResolver.openInputStream(uri), file.absolutePath)
        } else {
            FileUtils.copyFile(path, file.absolutePath)
        }.let { copySucceed ->
            if (copySucceed) {
                val originalSize = file.length()
                // Compression rewrites the copied file in place; the original is never touched.
                if (compressEnabled) {
                    file = compressFile(file)
                }
                val deflatedSize = file.length()
                resultData.put("tempFilePath", "finfile://${file.name}")
                resultData.put("size", FileUtils.getFileSize(file.absolutePath))
                resultData.put("fileType", TYPE_IMAGE)
            } else {
                resultData.put("tempFilePath", "file:$path")
                resultData.put("size", FileUtils.getFileSize(path))
                resultData.put("fileType", TYPE_IMAGE)
            }
        }
        return resultData
    }

    /**
     * Compresses the file in place toward compressSize. A "png" or "PNG" extension stays PNG, and
     * every other extension is re-encoded as JPEG. The same File object is returned.
     */
    private fun compressFile(file: File): File {
        val fileName = file.name
        when (fileName.getFileExtension()) {
            "png", "PNG" -> {
                FileUtil.compressBitmapFile(file.absolutePath, file.absolutePath, Bitmap.CompressFormat.PNG, compressSize)
            }
            else -> {
                FileUtil.compressBitmapFile(file.absolutePath, file.absolutePath, Bitmap.CompressFormat.JPEG, compressSize)
            }
        }
        return file
    }

    private fun assembleVideoResult(fileInfo: FileInfo): JSONObject? {
        val uri = fileInfo.uri
        val path = fileInfo.path
        // Uses isNullOrEmpty, unlike the image path's isNullOrBlank, so a whitespace-only path
        // passes this check.
        if (uri == null || path.isNullOrEmpty()) {
            return null
        }
        // The host activity must be a FinAppHomeActivity; any other activity fails this cast.
        val currentPage = (mActivity as FinAppHomeActivity).currentPage
        try {
            val tmpHash = HashUtils.hash("chooseVideo_${path}")
            val tmpName = "tmp_$tmpHash${FileUtils.getFileSuffix(path)}"
            val miniAppTempPathWithUserId = mApiListener.getAppConfig().getMiniAppTempPathWithUserId(mActivity)
            val videoFile = File(miniAppTempPathWithUserId, tmpName)
            // The temp directory must exist before the copy or processor writes into it.
            videoFile.getParentFile().let { FileUtil.ensureDirectory(it) }
            // With compression on, VideoPackageProcessor writes its output to videoFile
            // synchronously, and its return value stands in for the copy result.
            val copySucceed = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (compressEnabled) {
                    // 后处理压缩
                    VideoPackageProcessor.process(context, VideoPackage.fromUri(context, uri, videoFile.absolutePath)).startSync()
                } else {
                    FileUtils.copyStream(contentResolver.openInputStream(uri), videoFile.absolutePath)
                }
            } else {
                if (compressEnabled) {
                    // 后处理压缩
                    VideoPackageProcessor.process(context, VideoPackage.fromPath(path, videoFile.absolutePath)).startSync()
                } else {
                    FileUtils.copyFile(path, videoFile.absolutePath)
                }
            }
            // On failure the entry refers to the original path with a "file:" prefix instead of
            // the temp copy.
            val finFilePath = if (copySucceed) {
                "finfile://$tmpName"
            } else {
                "file:$path"
            }
            // The frame and the metadata are both read from the temp file at videoFile.
            mRetriever.setDataSource(videoFile.absolutePath)
            // A negative time asks MediaMetadataRetriever for a representative frame instead of
            // one at a fixed timestamp.
            val bitmap = mRetriever.getFrameAtTime(-1)
            val width = bitmap.width
            val height = bitmap.height
            // The thumbnail is a quarter of the frame size using integer division, for example
            // 1920x1080 becomes 480x270. The reported width and height are those of the full
            // frame.
            val thumbBitmap = Bitmap.createScaledBitmap(bitmap, (width / 4), (height / 4), false)

            // The thumbnail shares the video's hash, so it pairs with its temp file and is
            // overwritten when the same source is picked again.
            val thumbName = "tmp_${tmpHash}.png"
            val thumbFile = File(miniAppTempPathWithUserId, thumbName)
            // PNG is lossless, so Bitmap.compress ignores the quality value of 50.
            FileUtils.saveBitmap(thumbFile, thumbBitmap, Bitmap.CompressFormat.PNG, 50)
            val thumbFinFilePath = "finfile://$thumbName"

            val resultData = JSONObject()
            resultData.put("tempFilePath", finFilePath)
            resultData.put("thumbTempFilePath", thumbFinFilePath)
            val durationStr = mRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            // Converts the duration string from milliseconds to whole seconds by truncation, for
            // example "12750" becomes 12.
            resultData.put("duration", (durationStr.toInt() / 1000))
            resultData.put("size", FileUtils.getFileSize(videoFile.absolutePath))
            resultData.put("width", width)
            resultData.put("height", height)
            resultData.put("fileType", TYPE_VIDEO)

            return resultData

        } catch (e: Exception) {
            // Logs and rethrows, so a single failing video aborts the whole result batch, which
            // then takes the onFail path in handleFiles.
            FinAppTrace.e(TAG, "chooseVideo assemble result exception!")
            throw e
        }
    }

    companion object {

        private const val TAG = "MediaModule"

        private const val TYPE_IMAGE = "image"
        private const val TYPE_VIDEO = "video"
        private const val TYPE_MIX = "mix"

        /**
         * Matched as a case-sensitive suffix, so "clip.MP4" goes through the MIME-type check
         * instead.
         */
        private const val TYPE_VIDEO_MP4 = "mp4"

        private const val SOURCE_TYPE_ALBUM = "album"
        private const val SOURCE_TYPE_CAMERA = "camera"

        /**
         * These codes let onActivityResult tell album results from camera results.
         */
        private const val REQUEST_CODE_ALBUM = 1021
        private const val REQUEST_CODE_CAMERA = 1022

        /**
         * 512 × 1024 = 524288 bytes, the target size passed to compressBitmapFile.
         */
        private const val compressSize = 512L * 1024L
    }
}
