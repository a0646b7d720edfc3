/*
 * Exposes four video calls to applets through invoke: choosing a video from the document picker or
 * the recorder, previewing a video in a media viewer, saving a sandbox video to the public
 * Downloads folder, and compressing a sandbox video. Choosing spans several calls. chooseVideo
 * asks for a scope, then openDocumentPicker or recordVideo starts an activity with one of the two
 * request codes and sets the shared compressed flag. onActivityResult later hands the returned
 * file to processChosenVideo on the single-thread executor. That step copies or compresses the
 * video into the applet temp directory, writes a quarter-size PNG cover and answers with paths,
 * duration, size and frame dimensions. The waiting dialogs cast the host to FinAppHomeActivity, so
 * the activity must be of that type.
 */
package com.syvonix.lib.applet.api.camera

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ContentResolver
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.text.TextUtils
import android.view.MenuItem
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.authDeny
import com.syvonix.lib.applet.api.disableAuthorized
import com.syvonix.lib.applet.api.invalidScope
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
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerActivity
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerData
import com.syvonix.lib.applet.modules.permission.askForPermissions
import com.syvonix.lib.applet.modules.permission.checkPermissions
import com.syvonix.lib.applet.ui.util.JsonArrayConverter
import com.syvonix.lib.applet.ui.util.isWebUrl
import com.syvonix.lib.applet.utils.AsyncUtils
import com.syvonix.lib.applet.utils.FileUtils
import com.syvonix.lib.applet.utils.HashUtils
import org.json.JSONObject
import java.io.File
import java.io.FileNotFoundException
import java.util.concurrent.Executors

class VideoApi(private val mActivity: Activity, private val apiListener: ApiListener) :
    BaseApi(mActivity) {

    /**
     * A single worker thread runs chosen-video processing, so two results arriving close together
     * are handled one after the other rather than in parallel.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val contentResolver: ContentResolver = mActivity.contentResolver
    /**
     * One retriever is reused for every chosen video; each call to processChosenVideo replaces its
     * data source before reading a frame or metadata.
     */
    private val retriever = MediaMetadataRetriever()

    /**
     * Set by openDocumentPicker and recordVideo from the applet's "compressed" option and read
     * later in processChosenVideo, so it must be set before the picker or camera result comes
     * back.
     */
    private var compressed = false
    /**
     * Holds only the last recorded video; picked videos are passed along in a local FileInfo
     * instead.
     */
    private var selectedFile: FileInfo? = null

    /**
     * Routes by event name; names not handled here are ignored without touching the callback.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FinAppTrace.d("VideoModule", "invoke event=$event param=$param")
        if ("chooseVideo" == event) {
            chooseVideo(event, param, callback)
        } else if ("previewVideo" == event) {
            previewVideo(param, callback)
        } else if ("saveVideoToPhotosAlbum" == event) {

            val permissionManager =
                AppletScopeManager(context, AppletManager.AppConfigManager.getFinAppInfo().appId)
            // The getBean lookup can return null, and then the run block reports an invalid scope
            // and returns from invoke itself, because run is inline; the save only happens after
            // the scope request answers allow.
            permissionManager.requestScope(AppletScopeBean.getBean(context, "scope.writePhotosAlbum")
                ?: run {
                    invalidScope(callback, event)
                    return
                },
                object : AppletScopeRequestCallback {
                    override fun allow(isAllow: Boolean) {
                        if (isAllow) {
                            saveVideoToAlbum(event, param, callback)
                        } else {
                            authDeny(callback, event)
                        }
                    }
                })

        } else if ("compressVideo" == event) {
            compressVideo(param, callback)
        }
    }

    /**
     * These names must match the branches in invoke, since they are the events this module is
     * offered.
     */
    override fun apis(): Array<String> {
        return arrayOf("chooseVideo", "previewVideo", "saveVideoToPhotosAlbum", "compressVideo")
    }

    /**
     * Needs a non-empty param holding a non-empty "sourceType" array; any missing piece fails at
     * once before a scope is requested.
     */
    private fun chooseVideo(event: String, param: JSONObject?, callback: ICallback) {
        if (param == null || JsonArrayConverter.isEmpty(param)) {
            callback.onFail()
            return
        }
        val sourceType = param.optJSONArray("sourceType")
        if (sourceType == null) {
            callback.onFail()
            return
        }
        val stateCount = sourceType.length()
        if (stateCount < 1) {
            callback.onFail()
            return
        }

        val permissionManager = AppletScopeManager(
            mActivity, AppletManager.AppConfigManager.getAppId() ?: ""
        )

        // With one source, no sheet is shown: "album" goes to the picker and every other value,
        // even an unknown one, goes to the recorder, e.g. ["camera"] or ["x"] both record.
        if (stateCount == 1) {
            if ("album" == sourceType.optString(0)) {
                    permissionManager.requestScope("scope.writePhotosAlbum") { allow ->
                        if(allow) {
                            openDocumentPicker(event, param, callback)
                        } else {
                            authDeny(callback, event)
                        }
                    }
            } else {
                permissionManager.requestScope("scope.camera") { allow ->
                    if(allow) {
                        recordVideo(event, param, callback)
                    } else {
                        authDeny(callback, event)
                    }
                }
            }
            return
        }

        // Each menu item's id is its index in sourceType; entries other than "album" and "camera"
        // are skipped, so their index is simply missing.
        val menuItems = ArrayList<MenuItem>()
        for (i in 0 until stateCount) {
            val type = sourceType.optString(i)
            if ("album" == type) {
                menuItems.add(
                    BottomSheetMenuItem(
                        context, i, mActivity.getString(R.string.fin_applet_album), null
                    )
                )
            } else if ("camera" == type) {
                menuItems.add(
                    BottomSheetMenuItem(
                        context, i, mActivity.getString(R.string.fin_applet_camera), null
                    )
                )
            }
        }
        // Cancel takes id stateCount, one past the last source index, so it never collides with a
        // source item.
        menuItems.add(
            BottomSheetMenuItem(
                context, stateCount, mActivity.getString(R.string.fin_applet_cancel), null
            )
        )

        BottomSheet.Builder(context)
            .setMenuItems(menuItems)
            .setListener(object : BottomSheetListener {
                override fun onSheetShown(bottomSheet: BottomSheet, any: Any?) {}

                override fun onSheetItemSelected(
                    bottomSheet: BottomSheet,
                    menuItem: MenuItem,
                    any: Any?
                ) {
                    // The choice is matched by the visible title, not the item id, so the same
                    // string resources must be used when building and when comparing items.
                    val title = menuItem.title.toString()
                    if (mActivity.getString(R.string.fin_applet_album) == title) {
                        permissionManager.requestScope("scope.writePhotosAlbum") { allow ->
                            if (allow) {
                                openDocumentPicker(event, param, callback)
                            } else {
                                authDeny(callback, event)
                            }
                        }
                    } else if (mActivity.getString(R.string.fin_applet_camera) == title) {
                        permissionManager.requestScope("scope.camera") { allow ->
                            if(allow) {
                                recordVideo(event, param, callback)
                            } else {
                                authDeny(callback, event)
                            }
                        }
                    } else {
                        // Any title that is neither album nor camera can only be the Cancel item
                        // here.
                        callback.onCancel()
                    }
                }

                override fun onSheetDismissed(
                    bottomSheet: BottomSheet,
                    any: Any?,
                    i: Int
                ) {
                }
            })
            .show()
    }

    /**
     * A non-OK result cancels for either request code before the code is even checked; request
     * codes other than the two below get no callback.
     */
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
        callback: ICallback
    ) {
        if (resultCode != Activity.RESULT_OK) {
            callback.onCancel()
            return
        }
        if (requestCode == REQUEST_CODE_SELECT) {
            if (data == null) {
                callback.onFail()
                return
            }
            var uri: Uri? = null
            // The picker can return the selection either in clipData or in data; clipData is read
            // first, and the first non-null item's URI is used.
            val clipData = data.clipData
            if (clipData != null) {
                val count = clipData.itemCount
                if (count < 1) {
                    callback.onFail()
                    return
                }
                var item: ClipData.Item? = null
                for (i in 0 until count) {
                    item = clipData.getItemAt(i)
                    if (item != null) {
                        break
                    }
                }
                if (item == null) {
                    callback.onFail()
                    return
                }
                uri = item.uri
            } else {
                uri = data.data
            }

            // The URI is turned into a filesystem path before the null check, and both must be
            // present, because processChosenVideo uses the path below API 29 and for naming on
            // every version.
            val path = FileUtils.getPath(mActivity, uri)
            if (uri == null || TextUtils.isEmpty(path)) {
                callback.onFail()
                return
            }

            val finalInfo = FileInfo(uri, path)
            // Processing is moved off the main thread since copying, compressing and frame
            // extraction can be slow.
            executor.execute { processChosenVideo(finalInfo, callback) }
        } else if (requestCode == REQUEST_CODE_RECORD) {
            // The recorder writes into the temp directory set in recordVideo, and its result photo
            // carries that output path.
            val photo = CameraActivity.getResultPhoto(data)
            if (photo == null) {
                callback.onFail()
                return
            }
            val file = File(photo.path)
            // From API 24 a provider URI from FileUtils is used; older versions take a plain file:
            // URI of the same file.
            val uri = if (Build.VERSION.SDK_INT >= 24) {
                FileUtils.getUriForFile(mActivity, file)
            } else {
                Uri.fromFile(file)
            }

            selectedFile = FileInfo(uri, file.absolutePath)
            executor.execute {
                processChosenVideo(selectedFile!!, callback)
            }
        }
    }

    /**
     * Re-checks the URI and path because this is also the entry for recorded videos, which skip
     * the checks in the picker branch.
     */
    private fun processChosenVideo(finalInfo: FileInfo, callback: ICallback) {

        val uri = finalInfo.uri
        val path = finalInfo.path

        if (uri == null || TextUtils.isEmpty(path)) {
            callback.onFail()
            return
        }

        AsyncUtils.init<JSONObject> {
            // Hashing the source path gives a stable name, so choosing the same file twice writes
            // to the same temp file again; the source file's suffix is kept.
            val hash = HashUtils.hash("chooseVideo_$path")
            val destName = "tmp_$hash${FileUtils.getFileSuffix(path)}"

            val tmpDirPath = apiListener.getAppConfig().getMiniAppTempPathWithUserId(mActivity)
            val destFile = File(tmpDirPath, destName)

            // On Android 10 and above the source is read through its URI with the content
            // resolver; older versions work from the raw path.
            val compressedSuccess = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    if (compressed) {
                        VideoPackageProcessor.process(
                            context,
                            VideoPackage.fromUri(context, uri, destFile.absolutePath)
                        ).startSync()
                    } else {
                        FileUtils.copyStream(
                            contentResolver.openInputStream(uri),
                            destFile.absolutePath
                        )
                    }
                } catch (e: FileNotFoundException) {
                    // A missing stream is rethrown unchecked so that AsyncUtils sends it to onFail
                    // like any other error.
                    throw IllegalStateException(e)
                }
            } else {
                if (compressed) {
                    VideoPackageProcessor.process(
                        context,
                        VideoPackage.fromPath(path!!, destFile.absolutePath)
                    ).startSync()
                } else {
                    FileUtils.copyFile(path!!, destFile.absolutePath)
                }
            }

            val tempFilePath = if (compressedSuccess) {
                "$FIN_FILE_PREFIX$destName"
            } else {
                "$FILE_PREFIX$path"
            }

            // Frame and metadata are read from the temp copy, not the original source.
            retriever.setDataSource(destFile.absolutePath)
            // A negative time asks MediaMetadataRetriever for a frame without naming a timestamp.
            val frame = retriever.getFrameAtTime(-1)

            val frameWidth = frame.width
            val frameHeight = frame.height
            // The cover is scaled to a quarter of each side, e.g. a 1920x1080 frame gives a
            // 480x270 cover, while width and height in the result stay the full frame size.
            val bitmap = Bitmap.createScaledBitmap(
                frame,
                frameWidth / 4,
                frameHeight / 4,
                false
            )

            // The cover shares the video's hash, so the video and its cover for one source always
            // pair up as tmp_<hash>.<ext> and tmp_<hash>.png.
            val coverPath = "tmp_$hash$SUFFIX_VIDEO_COVER"
            val coverFile = File(tmpDirPath, coverPath)
            FileUtils.saveBitmap(
                coverFile,
                bitmap,
                Bitmap.CompressFormat.PNG,
                50
            )
            val coverImagePath = FIN_FILE_PREFIX + coverPath
            // Any failure while building the result, such as duration metadata that cannot be
            // parsed as an integer, is rethrown so the call ends in onFail.
            JSONObject().runCatching {
                put("tempFilePath", tempFilePath)
                put("coverImagePath", coverImagePath)
                put(
                    "duration",
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                        .toInt()
                )
                put("size", FileUtils.getFileSize(destFile.absolutePath))
                put("width", frameWidth)
                put("height", frameHeight)
            }.getOrElse { throw IllegalStateException(it) }
        }.async {
            (mActivity as FinAppHomeActivity).showStickyWaitingDialog(if (compressed) R.string.fin_applet_compress_video_tip else R.string.fin_applet_loading_tip)
        }.success {
            // Success returns the JSON built above; onCompletion then dismisses the dialog opened
            // in the async block, whatever the outcome.
            callback.onSuccess(it)
        }.onFail {
            it.printStackTrace()
            callback.onFail()
        }.onCompletion {
            (mActivity as FinAppHomeActivity).dismissStickyWaitingDialog()
        }.start()
    }

    /**
     * Opens the system document picker for a single video, but only once READ_EXTERNAL_STORAGE is
     * granted; otherwise the denied or disallowed handlers answer the callback.
     */
    private fun openDocumentPicker(
        event: String,
        param: JSONObject,
        callback: ICallback
    ) {
        checkPermissions(
            mActivity,
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
            {
                val mimeTypes = arrayOf("video/*")
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                    type = "video/*"
                    putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
                    putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
                }
                // The result comes back in onActivityResult under REQUEST_CODE_SELECT.
                mActivity.startActivityForResult(intent, REQUEST_CODE_SELECT)
                // This is set after launching, which still comes before the result is delivered,
                // because the result only arrives later.
                compressed = param.optBoolean("compressed")
            },
            null,
            { unauthorized(callback, event, it) },
            { disableAuthorized(callback, event) }
        )
    }

    /**
     * Reads "camera" (default "back"; only the value "front" picks the front camera) and
     * "maxDuration" in seconds (default 60).
     */
    private fun recordVideo(event: String, param: JSONObject, callback: ICallback) {
        val cameraDirection = param.optString("camera", "back")
        val maxDuration = param.optInt("maxDuration", 60)
        // Set before the permission request so the flag is in place whatever order the callbacks
        // run in.
        compressed = param.optBoolean("compressed")
        mActivity
            .askForPermissions(
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO
            )
            .onGranted {
                val builder = CameraLauncher(mActivity)
                builder.setMediaType("VIDEO")
                builder.setFrontCamera(cameraDirection == "front")
                // The launcher takes milliseconds, so the default of 60 seconds becomes 60000.
                builder.setMaxDuration(maxDuration * 1000)
                val tmpDirPath = apiListener.getAppConfig().getMiniAppTempPathWithUserId(mActivity)
                builder.setOutputDir(tmpDirPath)
                builder.startForResult(REQUEST_CODE_RECORD)
            }
            .onDenied { unauthorized(callback, event, it) }
            .onDisallowByApplet { disableAuthorized(callback, event) }
            .go()
    }

    /**
     * Despite the event name, the file is copied into the public Downloads folder; it runs only
     * after both storage permissions are granted.
     */
    private fun saveVideoToAlbum(event: String, param: JSONObject?, callback: ICallback) {
        checkPermissions(
            mActivity,
            arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ),
            save@{
                if (param == null || JsonArrayConverter.isEmpty(param)) {
                    callback.onFail()
                    return@save
                }

                val filePath = param.optString("filePath")
                if (TextUtils.isEmpty(filePath)) {
                    callback.onFail()
                    return@save
                }
                if (!filePath.startsWith(FIN_FILE_PREFIX)) {
                    callback.onFail()
                    return@save
                }
                val localFile = apiListener.getAppConfig().getLocalFile(mActivity, filePath)
                if (!localFile.exists()) {
                    callback.onFail()
                    return@save
                }

                val localFileUri = Uri.fromFile(localFile)
                val mimeType = FileUtils.getMimeType(mActivity, localFileUri)
                if (mimeType.isNullOrEmpty() || !mimeType.startsWith("video/")) {
                    callback.onFail()
                    return@save
                }

                val downloadFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                if (!downloadFolder.exists()) {
                    downloadFolder.mkdirs()
                }

                val timestamp = System.currentTimeMillis()
                // The copy is named by the current time in milliseconds plus the source suffix,
                // e.g. "1234567890123.mp4", so repeated saves of one file do not overwrite each
                // other.
                val newFileName = "$timestamp${FileUtils.getFileSuffix(filePath)}"
                if (FileUtils.copyToPublicDirectory(mActivity, localFile, downloadFolder, newFileName, mimeType)) {
                    callback.onSuccess(null)
                } else {
                    callback.onFail()
                }
            },
            null,
            { unauthorized(callback, event, it) },
            { disableAuthorized(callback, event) }
        )
    }

    /**
     * Resolves the "url" string to a playable location and opens it in the media viewer as a
     * single video.
     */
    private fun previewVideo(param: JSONObject?, callback: ICallback) {
        if (param == null || JsonArrayConverter.isEmpty(param)) {
            callback.onFail()
            return
        }
        val urls = param.optString("url", "")
        if (TextUtils.isEmpty(urls)) {
            FinAppTrace.w("VideoModule", "urls is null")
            callback.onFail()
            return
        }
        param.optBoolean("autoplay", false)
        val url: String?
        if (urls.startsWith("finfile://")) {
            if (urls.startsWith("finfile://usr/")) {
                url = apiListener.getAppConfig().getUserDataFileAbsolutePath(mActivity, urls)
            } else {
                url = apiListener.getAppConfig().getFinFileAbsolutePath(mActivity, urls)
            }
            if (url == null) {
                callback.onFail(apiFail("previewVideo", "url not exist"))
                return
            }
            val file = File(url)
            if (!file.exists()) {
                FinAppTrace.d("VideoModule", "The url($urls) is not exists.")
                callback.onFail(apiFail("previewVideo", "url not exist"))
                return
            }
        } else if (!urls.isWebUrl()) {
            val file = apiListener.getAppConfig().getMiniAppSourcePendingFile(mActivity, urls)
            url = if (file.exists()) {
                file.absolutePath
            } else {
                null
            }
            if (url == null) {
                callback.onFail(apiFail("previewVideo", "url not exist"))
                return
            }
        } else {
            // Web URLs are passed through unchanged and are not checked for existence.
            url = urls
        }
        val videoList = ArrayList<MediaViewerData>()
        // 2 is the video media type
        val mediaViewerData = MediaViewerData(2, url)
        videoList.add(mediaViewerData)
        // The applet's store path is passed to the viewer together with the list and start index
        // 0.
        val mmkv = apiListener.getAppConfig().getMiniAppStorePath(mActivity)
        MediaViewerActivity.start(mActivity, videoList, 0, null, mmkv)
        // Success is reported as soon as the viewer is launched, not when playback ends.
        callback.onSuccess(null)
    }

    /**
     * A missing "src" makes getString throw; that error and any other thrown during setup are
     * caught at the bottom and turned into apiFail.
     */
    private fun compressVideo(param: JSONObject, callback: ICallback) {
        try {
            val src = param.getString("src")
            val quality = param.optString("quality")
            val srcFile = if (src.startsWith(FIN_FILE_PREFIX)) {
                File(apiListener.getAppConfig().getFinFileAbsolutePath(context, src))
            } else {
                null
            }
            if (srcFile == null || !srcFile.exists()) {
                callback.onFail(apiFail("compressVideo", "src path not be supported"))
                return
            }
            // The output name hashes the source's absolute path and keeps its extension, so
            // compressing one source twice writes to the same pending file.
            val fileName =
                "tmp_${HashUtils.hash(srcFile.absolutePath)}.${srcFile.extension}"
            val destFile = apiListener.getAppConfig().getMiniAppTempPendingFile(context, fileName)
            val compression = when {
                // Without "quality", explicit "bitrate", "fps" or "resolution" values are used; if
                // none of these keys is present either, nothing is compressed.
                quality.isNullOrEmpty() -> when {
                    param.has("bitrate") || param.has("fps") || param.has("resolution") -> {
                        val bitrate = param.optInt("bitrate", -1)
                        val fps = param.optInt("fps", -1)
                        val architecture = param.optDouble("resolution", -1.0).toFloat()
                        // At least one value must be positive, e.g. bitrate 0, fps -1 and no
                        // resolution fails with "Invalid data".
                        if (bitrate <= 0 && fps <= 0 && architecture <= 0) {
                            callback.onFail(apiFail("compressVideo", "Invalid data"))
                            return
                        }
                        VideoPackage.newBuilder(srcFile.absolutePath).apply {
                            if (bitrate > 0) {
                                // The applet gives the bitrate in thousands, e.g. 800 becomes
                                // 800000.
                                this.bitrate(bitrate * 1000)
                            }
                            if (fps > 0) {
                                this.frameRate(fps)
                            }
                            if (architecture > 0) {
                                // The "resolution" value is passed to architecture as a float.
                                this.architecture(architecture)
                            }
                        }
                    }
                    else -> {
                        // With no settings at all, the source itself is returned, with its size in
                        // units of 1024 bytes, e.g. 5242880 bytes gives 5120.
                        callback.onSuccess(JSONObject().apply {
                            put("tempFilePath", "$FIN_FILE_PREFIX${srcFile.name}")
                            put("size", srcFile.length() / 1024)
                        })
                        return
                    }
                }
                // The three presets differ only in architecture and bitrate, all at 25 fps; any
                // other quality string gets the "high" settings.
                quality == "high" -> {
                    VideoPackage.newDefaultBuilder(srcFile.absolutePath).architecture(0.8f).bitrate(1280000).frameRate(25)
                }
                quality == "medium" -> {
                    VideoPackage.newDefaultBuilder(srcFile.absolutePath).architecture(0.5f).bitrate(1000000).frameRate(25)
                }
                quality == "low" -> {
                    VideoPackage.newDefaultBuilder(srcFile.absolutePath).architecture(0.3f).bitrate(650000).frameRate(25)
                }
                else -> {
                    VideoPackage.newDefaultBuilder(srcFile.absolutePath).architecture(0.8f).bitrate(1280000).frameRate(25)
                }
            }
            // The pending temp file becomes the destination for whichever builder the branch above
            // chose.
            val videoPackage = compression.dstPath(destFile.absolutePath).build()
            VideoPackageProcessor.process(context, videoPackage)
                .async {
                    (mActivity as FinAppHomeActivity).showStickyWaitingDialog(R.string.fin_applet_compress_video_tip)
                }
                .success {
                    callback.onSuccess(
                        JSONObject().apply {
                            put("tempFilePath", "$FIN_FILE_PREFIX${it.dstFile().name}")
                            put("size", it.dstFile().length() / 1024)
                        }
                    )
                }
                .onFail {
                    callback.onFail(apiFail("compressVideo", it))
                }
                .onCompletion {
                    (mActivity as FinAppHomeActivity).dismissStickyWaitingDialog()
                }.start()
        } catch (t: Throwable) {
            t.printStackTrace()
            callback.onFail(apiFail("compressVideo", t))
        }
    }

    companion object {
        /**
         * These two codes tell onActivityResult whether a result came from the picker or the
         * recorder.
         */
        private const val REQUEST_CODE_SELECT = 1019
        private const val REQUEST_CODE_RECORD = 1020
        /**
         * The scheme that applet-facing sandbox paths carry, both when checked on input and when
         * written into results.
         */
        private const val FIN_FILE_PREFIX = "finfile://"
        /**
         * Used only when processChosenVideo could not make its temp copy and falls back to the
         * original path.
         */
        private const val FILE_PREFIX = "file:"
        private const val SUFFIX_VIDEO_COVER = ".png"
    }
}
