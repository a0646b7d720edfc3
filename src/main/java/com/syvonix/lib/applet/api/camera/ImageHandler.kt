package com.syvonix.lib.applet.api.camera

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.text.TextUtils
import android.util.Log
import android.view.MenuItem
import android.webkit.MimeTypeMap
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.authDeny
import com.syvonix.lib.applet.api.disableAuthorized
import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.camera.capture.video.CameraActivity
import com.syvonix.lib.applet.camera.capture.video.CameraLauncher
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheet
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheetListener
import com.syvonix.lib.applet.externallib.bottomsheet.menu.BottomSheetMenuItem
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.AppletManager
import com.syvonix.lib.applet.model.FileInfo
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerActivity
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerData
import com.syvonix.lib.applet.modules.permission.askForPermissions
import com.syvonix.lib.applet.modules.permission.checkPermissions
import com.syvonix.lib.applet.ui.util.FileUtil
import com.syvonix.lib.applet.ui.util.JsonArrayConverter
import com.syvonix.lib.applet.ui.util.encodeBase64
import com.syvonix.lib.applet.ui.util.getFileExtension
import com.syvonix.lib.applet.ui.util.isWebUrl
import com.syvonix.lib.applet.utils.FileUtils
import com.syvonix.lib.applet.utils.HashUtils
import com.syvonix.lib.applet.utils.ThemeUtils
import com.syvonix.lib.applet.utils.isRelativePath
import com.syvonix.lib.applet.utils.toSourcePath
import com.syvonix.lib.applet.utils.writeToFile
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * One instance serves one activity; the picking state below is shared between chooseImage and the
 * later result handling, so overlapping picks share it too.
 */
class ImageHandler(
    private val activity: Activity,
    private val apiListener: ApiListener
) {

    /**
     * Set only by the camera branch of onActivityResult and read right after on the executor.
     */
    private var selectedFile: FileInfo? = null
    /**
     * Lazy because the activity's resolver is only needed on API 29+, where picked files are read
     * through their uri.
     */
    private val contentResolver by lazy { activity.contentResolver }
    /**
     * Set by chooseImage from sizeType; when true, handleResult shrinks each copied file in place.
     */
    private var compressEnabled = false
    /**
     * Upper bound on picked files set by chooseImage; zero or less means no limit in handleResult.
     */
    private var maxCount = 0

    /**
     * A single worker thread, so results from several picks are copied one after another, never in
     * parallel.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Copies a mini-app image into the public DCIM/Camera folder once storage permissions are
     * granted; denial and app-level disabling map to their own failure helpers.
     */
    fun saveImage(
        event: String,
        param: JSONObject,
        callback: ICallback
    ) {
        // Both read and write storage permissions are checked together; the success path runs only
        // when both are granted.
        activity.checkPermissions(
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
            onIfGranted = {
                if (JsonArrayConverter.isEmpty(param)) {
                    // An empty parameter object cannot name a file, so it fails before any lookup.
                    callback.onFail()
                    return@checkPermissions
                }

                val filePath = param.optString("filePath")
                if (filePath.isNullOrBlank()) {
                    callback.onFail()
                    return@checkPermissions
                }

                val srcFile = apiListener.getAppConfig().getLocalFile(activity, filePath)
                if (srcFile == null || !srcFile.exists()) {
                    callback.onFail()
                    return@checkPermissions
                }

                val mimeType = FileUtils.getMimeType(activity, Uri.fromFile(srcFile))
                if (mimeType.isNullOrBlank() || !mimeType.startsWith("image/")) {
                    callback.onFail()
                    return@checkPermissions
                }

                val dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                val destDir = File(dcim, "/Camera")
                if (!destDir.exists()) {
                    // Creates DCIM/Camera on first use so the copy has a target folder.
                    destDir.mkdirs()
                }
                val fileName = System.currentTimeMillis().toString() + FileUtils.getFileSuffix(filePath)
                val r = FileUtils.copyToPublicDirectory(activity, srcFile, destDir, fileName, mimeType)
                if (r) {
                    callback.onSuccess(null)
                } else {
                    callback.onFail()
                }
            },
            onIfDenied = { unauthorized(callback, event, it) },
            onIfDisabledPermission = { disableAuthorized(callback, event) }
        )
    }

    /**
     * Opens the media viewer on the image URLs in "urls", converting each kind of mini-app path to
     * something the viewer can load and dropping those that resolve to nothing.
     */
    fun previewImages(param: JSONObject, callback: ICallback) {
        val current = param.optString("current", "")
        val urls = param.optJSONArray("urls")
        // A missing or empty list fails at once, before any URL is resolved.
        if (urls == null || urls.length() == 0) {
            FinAppTrace.w(TAG, "urls is null")
            callback.onFail()
            return
        }
        val showMenu = param.optBoolean("showmenu", true)
        val size = urls.length()
        val sanitizedUrls = ArrayList<String>(size)
        var currentIndex = 0
        // Blank entries are skipped without taking a slot in the filtered list.
        for (i in 0 until size) {
            val url = urls.optString(i)
            if (TextUtils.isEmpty(url)) {
                continue
            }
            // The matching URL's index is the size of the filtered list at that moment, i.e. its
            // position if it is kept.
            if (url == current) {
                currentIndex = sanitizedUrls.size
            }
            val filePath = when {
                url.startsWith("finfile://usr/") -> {
                    apiListener.getAppConfig().getLocalFileAbsolutePath(activity, url)
                }
                url.startsWith("finfile://") -> {
                    apiListener.getAppConfig().getFinFileAbsolutePath(activity, url)
                }
                url.isRelativePath() -> {
                    // The temp name hashes a fixed prefix plus the URL, so previewing the same
                    // relative path again reuses the same temp file.
                    val filename = "tmp_${HashUtils.hash("previewImage_$url")}"
                    val absPath = apiListener.getAppConfig().getMiniAppTempPendingFile(activity, filename).absolutePath
                    // writeToFile may return null, in which case the safe call yields null and the
                    // entry is dropped below.
                    url.toSourcePath().writeToFile(absPath)?.absolutePath
                }
                // A non-web, non-prefixed URL is tried first as a packaged source file, then as a
                // plain path; if neither exists it is kept as is and the existence check below
                // decides.
                !url.isWebUrl() -> {
                    var path = apiListener.getAppConfig().getMiniAppSourcePendingFile(activity, url)
                    if (path.exists()) {
                        path.absolutePath
                    } else {
                        path = File(url)
                        if (path.exists()) {
                            path.absolutePath
                        } else {
                            url
                        }
                    }
                }
                else -> url
            }
            // Only web URLs and paths of existing files reach the viewer.
            if (filePath != null) {
                if (filePath.isWebUrl() || File(filePath).exists()) {
                    sanitizedUrls.add(filePath)
                }
            }
        }
        if (sanitizedUrls.isEmpty()) {
            // Every entry was dropped, so the viewer is not opened.
            callback.onFail(apiFail("previewImage", "No medias, sources may not exist."))
        } else {
            val data = sanitizedUrls.mapTo(ArrayList()) {
                // Type 1 is the same value previewMedia assigns to "image" sources.
                MediaViewerData(
                    1,
                    it,
                    showMenu
                )
            }
            val miniAppStorePath = apiListener.getAppConfig().getMiniAppStorePath(activity)
            MediaViewerActivity.start(activity, data, currentIndex, null, miniAppStorePath)
            callback.onSuccess(null)
        }
    }

    /**
     * Like previewImages, but each source is an object with url, type and poster, and "current" is
     * a numeric index rather than a URL.
     */
    fun previewMedia(param: JSONObject, callback: ICallback) {
        val sources = param.optJSONArray("sources")
        if (sources == null) {
            callback.onFail()
            return
        }
        // An empty "sources" array fails the same way as a missing one.
        val sourcesSize = sources.length()
        if (sourcesSize < 1) {
            callback.onFail()
            return
        }
        val showMenu = param.optBoolean("showmenu", true)
        // Defaults to 0 when absent, so the viewer starts at the first kept source.
        val current = param.optInt("current")
        var currentIndex = 0
        val sanitizedSources = ArrayList<MediaViewerData>()
        for (i in 0 until sourcesSize) {
            // Entries that are not JSON objects are skipped, yet still count toward the raw index
            // compared with current.
            val item = sources.get(i) as? JSONObject
            // current indexes the raw array; the stored value is how many sources were kept before
            // it. For three sources where the first is dropped and current is 2, currentIndex
            // becomes 1.
            if (i == current) {
                currentIndex = sanitizedSources.size
            }
            if (item != null) {
                val url = item.optString("url")
                // Missing type defaults to "image"; any other value, such as "video", is treated
                // as non-image.
                val type = item.optString("type", "image")
                val poster = item.optString("poster")
                val filePath = when {
                    url.startsWith("finfile://usr/") -> {
                        apiListener.getAppConfig().getLocalFileAbsolutePath(activity, url)
                    }
                    url.startsWith("finfile://") -> {
                        apiListener.getAppConfig().getFinFileAbsolutePath(activity, url)
                    }
                    url.isRelativePath() -> {
                        val filename = "tmp_${HashUtils.hash("previewMedia_$url")}"
                        val absPath = apiListener.getAppConfig().getMiniAppTempPendingFile(activity, filename).absolutePath
                        // A failed copy becomes an empty string rather than null, so the entry
                        // goes on to the existence check below.
                        url.toSourcePath().writeToFile(absPath)?.absolutePath ?: ""
                    }
                    !url.isWebUrl() -> {
                        var path = apiListener.getAppConfig().getMiniAppSourcePendingFile(activity, url)
                        if (path.exists()) {
                            path.absolutePath
                        } else {
                            path = File(url)
                            if (path.exists()) {
                                path.absolutePath
                            } else {
                                // Unlike previewImages, an unresolved non-web URL becomes null and
                                // is dropped, not passed through.
                                null
                            }
                        }
                    }
                    else -> url
                }
                if (filePath != null) {
                    if (filePath.isWebUrl() || File(filePath).exists()) {
                        // Viewer media type: 1 for "image", 2 for everything else.
                        val mediatype = when(type) {
                            "image" -> 1
                            else -> 2
                        }
                        sanitizedSources.add(
                            MediaViewerData(
                                mediatype,
                                filePath,
                                poster,
                                showMenu
                            )
                        )
                    }
                }
            }
        }
        // Fails with an explanatory message when nothing survived the filtering.
        if (sanitizedSources.isEmpty()) {
            callback.onFail(apiFail("previewMedia", "No medias, sources may not exist."))
        } else {
            val miniAppStorePath = apiListener.getAppConfig().getMiniAppStorePath(activity)
            MediaViewerActivity.start(
                activity,
                sanitizedSources,
                currentIndex,
                null,
                miniAppStorePath
            )
            callback.onSuccess(null)
        }
    }

    /**
     * Must be called by the host with the results of the album and camera activities started by
     * openAlbum and openCamera; it turns them into FileInfo lists and passes them to handleResult.
     */
    fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        result: Intent?,
        callback: ICallback
    ) {
        // Any result other than OK, including a user backing out, is reported as cancel whatever
        // the request code.
        if (resultCode != Activity.RESULT_OK) {
            callback.onCancel()
            return
        }

        when (requestCode) {

            REQUEST_SYSTEM_ALBUM -> {

                if (result == null) {
                    callback.onFail()
                    return
                }

                // nullable
                val clipData = result.clipData

                // With multiple selection the picker returns a ClipData, otherwise a single uri in
                // data; both become FileInfo entries whose path may be null, which handleResult
                // skips.
                val files: List<FileInfo?> = if (clipData == null) {

                    // single image
                    val path = FileUtils.getPath(activity, result.data)
                    listOf(FileInfo(result.data, path))

                } else {
                    (0 until clipData.itemCount).map {
                        val uri = clipData.getItemAt(it).uri
                        FileInfo(uri, FileUtils.getPath(activity, uri))
                    }
                }

                // Copying may be slow, so it runs on the worker thread; handleResult posts the
                // callback back to the UI thread itself.
                executor.execute {
                    handleResult(files, callback)
                }
            }

            REQUEST_CAMERA -> {
                // camera image
                val photo = CameraActivity.getResultPhoto(result)
                // No photo in the result counts as failure, not cancel.
                if (photo == null) {
                    callback.onFail()
                    return
                }
                val file = File(photo.path)
                // From API 24 the file uri comes from FileUtils.getUriForFile; older versions use
                // a plain file uri.
                val uri = if (Build.VERSION.SDK_INT >= 24) FileUtils.getUriForFile(activity, file) else Uri.fromFile(file)
                selectedFile = FileInfo(uri, file.absolutePath)

                executor.execute {
                    handleResult(listOf(selectedFile), callback)
                }
            }

            else -> {
                // A request code this class did not start is treated as cancel.
                callback.onCancel()
            }
        }
    }

    /**
     * Returns the file at "path" as a data URL, taking the image subtype from the path's
     * extension.
     */
    fun getImageBase64(param: JSONObject, callback: ICallback) {
        val path = param.optString("path")
        if (path.isNullOrBlank()) {
            callback.onFail()
        } else {
            val file = apiListener.getAppConfig().getLocalFile(activity, path)
            if (file.exists()) {
                val pair = path.getFileExtension().let {
                    if (it == null || it.isBlank()) {
                        "*"
                    } else {
                        it
                    }
                }
                callback.onSuccess(
                    JSONObject().put(
                        "localData",
                        "data:image/${pair};base64,${file.encodeBase64()}"
                    )
                )
            } else {
                // The error message starts with the image_not_found_prefix constant and ends with
                // the requested path.
                callback.onFail(JSONObject().put("errMsg", "${image_not_found_prefix}, path:${path}"))
            }
        }
    }

    /**
     * Runs on the executor; copies each picked file into the user temp directory and builds the
     * tempFilePaths and tempFiles arrays in the same order.
     */
    private fun handleResult(fileInfoList: List<FileInfo?>, callback: ICallback) {
        val tempFilePaths = JSONArray()
        val tempFiles = JSONArray()
        // Enforces the count limit on top of the picker, e.g. 12 picked with maxCount 9 keeps the
        // first 9.
        val list = if (maxCount > 0) {
            fileInfoList.take(maxCount)
        } else {
            fileInfoList
        }
        try {
            for (fileInfo in list) {
                fileInfo ?: continue
                val uri = fileInfo.uri
                val path = fileInfo.path
                if (uri == null || path.isNullOrBlank()) {
                    continue
                }
                val tempFile = JSONObject()
                // The name hashes a fixed prefix plus the source path and keeps its suffix, so
                // picking the same file again overwrites the same temp file.
                val filename = "tmp_${HashUtils.hash("chooseImage_$path")}${FileUtils.getFileSuffix(path)}"
                val destFile = File(apiListener.getAppConfig().getMiniAppTempPathWithUserId(activity), filename)
                // From API 29 direct path access to shared storage is restricted, so the copy
                // reads through the uri; older versions copy by path.
                val result = if (Build.VERSION.SDK_INT >= 29) {
                    val srcInputStream = contentResolver.openInputStream(uri)
                    FileUtils.copyStream(srcInputStream, destFile.absolutePath)
                } else {
                    FileUtils.copyFile(path, destFile.absolutePath)
                }
                FinAppTrace.d(TAG, "handleResult copy result=$result")
                if (result) {
                    val srcSize = destFile.length()
                    FinAppTrace.d(TAG, "handleResult compressWhenChooseImage : ${compressEnabled}")
                    // Compression rewrites the copied file in place, so the source file is never
                    // altered.
                    val dstFile = if (compressEnabled) compressFile(destFile) else destFile
                    val dstSize = dstFile.length()
                    FinAppTrace.d(TAG, "result: file:${destFile.absolutePath} dstFile:${dstFile.absolutePath}")
                    FinAppTrace.d(TAG, "result: size:${srcSize} dstSize:${dstSize}")
                    FinAppTrace.d(TAG, "handleResult tempFilePaths1=$tempFilePaths destFile=$dstFile")
                    tempFilePaths.put("finfile://${dstFile.name}")
                    FinAppTrace.d(TAG, "handleResult tempFilePaths2=$tempFilePaths")
                    tempFile.put("path", "finfile://${dstFile.name}")
                    tempFile.put("size", FileUtils.getFileSize(dstFile.absolutePath))
                } else {
                    // If the copy failed, the original path is reported with the "file:" prefix
                    // and its own size.
                    tempFilePaths.put("$filePrefix$path")
                    tempFile.put("path", "$filePrefix${path}")
                    tempFile.put("size", FileUtils.getFileSize(path))
                }
                tempFiles.put(tempFile)
            }
            val resultData = JSONObject()
            resultData.put("tempFilePaths", tempFilePaths)
            resultData.put("tempFiles", tempFiles)
            Log.v(TAG, "resultData=$resultData")
            // Callbacks are posted to the UI thread because this method runs on the executor.
            activity.runOnUiThread {
                callback.onSuccess(resultData)
            }
        } catch (e: Exception) {
            FinAppTrace.e(TAG, "chooseImage assemble result exception!")
            activity.runOnUiThread {
                callback.onFail()
            }
        }
    }

    /**
     * Compares canonical paths so "..", "." and symbolic links are resolved first. With dir
     * "/a/src/", "/a/src/x.png" is inside, while "/a/src/../x.png" (canonical "/a/x.png") and
     * "/a/srcX/y.png" are not, the latter because a separator is required after the directory.
     */
    private fun isInDirectory(file: File, dir: File): Boolean {
        return try {
            val dirPath = dir.canonicalPath
            val filePath = file.canonicalPath
            filePath == dirPath || filePath.startsWith(dirPath.trimEnd(File.separatorChar) + File.separator)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Picks the format by extension only: "png" or "PNG" keeps PNG, any other extension, such as
     * "jpg", is written as JPEG. Source and target are the same path, so the file is overwritten
     * and returned as is.
     */
    private fun compressFile(src: File): File {
        val fileName = src.name
        val ext = fileName.getFileExtension()
        if (ext != "png" && ext != "PNG") {
            FileUtil.compressBitmapFile(src.absolutePath, src.absolutePath, Bitmap.CompressFormat.JPEG, SIZE_512_KB)
        } else {
            FileUtil.compressBitmapFile(src.absolutePath, src.absolutePath, Bitmap.CompressFormat.PNG, SIZE_512_KB)
        }
        return src
    }

    /**
     * Validates the request and stores the count and compression settings, then opens the album or
     * camera directly for a single source type, or shows a bottom sheet to choose between several.
     */
    fun chooseImage(
        event: String,
        param: JSONObject,
        callback: ICallback
    ) {

        val sourceType = param.optJSONArray("sourceType")
        if (sourceType == null) {
            callback.onFail()
            return
        }
        val sourceTypeSize = sourceType.length()
        if (sourceTypeSize < 1) {
            callback.onFail()
            return
        }
        val sizeType = param.optJSONArray("sizeType")
        // Only sizeType exactly ["original"] turns compression off; a missing array,
        // ["compressed"] or ["original","compressed"] all enable it.
        compressEnabled = if (sizeType == null || sizeType.length() != 1 || sizeType.get(0) != "original") {
            true
        } else {
            false
        }
        // Defaults to 9 when "count" is absent.
        maxCount = param.optInt("count", 9)
        val camera = param.optString("camera", "back")

        // A single source type skips the sheet and the scope request; any value other than "album"
        // opens the camera.
        if (sourceTypeSize == 1) {
            val type = sourceType.optString(0)

            if (ALBUM == type) {
                openAlbum(event, callback)
            } else {
                openCamera(event, camera, callback)
            }

            return
        }

        val menus = arrayListOf<MenuItem>()
        // Each menu id is the position in sourceType; unknown types get no item, so their ids are
        // skipped.
        for (index in 0 until sourceTypeSize) {
            val type = sourceType.optString(index)
            if (ALBUM == type) {
                val menu = BottomSheetMenuItem(
                    activity, index,
                    activity.getString(R.string.fin_applet_album), null
                )
                menus.add(menu)
            } else if (CAMERA == type) {
                val menu = BottomSheetMenuItem(
                    activity, index,
                    activity.getString(R.string.fin_applet_camera), null
                )
                menus.add(menu)
            }
        }
        // Cancel takes the id just past the last source index, so it cannot clash with them.
        val cancel = BottomSheetMenuItem(
            activity, sourceTypeSize,
            activity.getString(R.string.fin_applet_cancel), null
        )
        menus.add(cancel)

        val uiConfig: FinAppConfig.UIConfig? = AppletManager.AppConfigManager.getFinAppConfig().uiConfig
        val isDark = ThemeUtils.getThemeMode(activity) == "dark"

        var theme = R.style.FinAppletTheme_BottomSheet
        // The dark sheet is used only when a UI config exists, it enables dark-mode adaptation and
        // the current theme mode is "dark".
        if (uiConfig != null && uiConfig.isAutoAdaptDarkMode() && isDark) {
            theme = R.style.FinAppletTheme_BottomSheet_Dark
        }

        BottomSheet.Builder(activity, theme)
            .setMenuItems(menus)
            .setListener(object : BottomSheetListener {

                // only the first selection is handled
                var handled = false

                override fun onSheetShown(bottomSheet: BottomSheet, tag: Any?) {}

                override fun onSheetItemSelected(bottomSheet: BottomSheet, menuItem: MenuItem, tag: Any?) {
                    if (handled) {
                        return
                    }

                    // Items are matched by their displayed title, not by id, so the same string
                    // resources must build and match them.
                    val item = menuItem.title.toString()
                    val scopeManager = AppletScopeManager(activity, AppletManager.AppConfigManager.getAppId().orEmpty())
                    if (activity.getString(R.string.fin_applet_album) == item) {
                        // The album choice is gated by the "scope.writePhotosAlbum" scope before
                        // permissions are asked.
                        scopeManager.requestScope("scope.writePhotosAlbum") {
                            if (it) {
                                openAlbum(event, callback)
                            } else {
                                authDeny(callback, event)
                            }
                        }
                    } else if (activity.getString(R.string.fin_applet_camera) == item) {
                        scopeManager.requestScope("scope.camera") {
                            if (it) {
                                openCamera(event, camera, callback)
                            } else {
                                authDeny(callback, event)
                            }
                        }
                    } else {
                        // Any other title, i.e. the cancel item, reports cancel.
                        callback.onCancel()
                    }
                    // Set after dispatch so that later taps on the same sheet do nothing.
                    handled = true
                }

                override fun onSheetDismissed(bottomSheet: BottomSheet, tag: Any?, dismissEvent: Int) {}

            }).show()
    }

    /**
     * After storage permissions are granted, opens the system content picker for images; the
     * result returns through onActivityResult with REQUEST_SYSTEM_ALBUM.
     */
    private fun openAlbum(event: String, callback: ICallback) {
        activity.askForPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            .onGranted {
                val intent = Intent(Intent.ACTION_GET_CONTENT).also {
                    it.type = "image/*"
                    it.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*"))
                    // Multiple selection is offered only when more than one image may be picked;
                    // the exact limit is enforced later in handleResult.
                    it.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxCount > 1)
                }
                activity.startActivityForResult(intent, REQUEST_SYSTEM_ALBUM)
            }
            .onDenied {
                unauthorized(callback, event, it)
            }
            .onDisallowByApplet {
                disableAuthorized(callback, event)
            }
            .go()
    }

    /**
     * After camera permission is granted, starts the capture activity for a still image written to
     * the user temp directory; the result returns through onActivityResult with REQUEST_CAMERA.
     */
    private fun openCamera(event: String, camera: String, callback: ICallback) {
        activity.askForPermissions(Manifest.permission.CAMERA)
            .onGranted {
               val builder = CameraLauncher(activity)
               builder.setMediaType("IMAGE")
               // Only the exact value "front" selects the front camera; anything else, including
               // the "back" default, uses the rear one.
               builder.setFrontCamera(camera == "front")
               builder.setOutputDir(apiListener.getAppConfig().getMiniAppTempPathWithUserId(activity))
               builder.startForResult(REQUEST_CAMERA)
            }
            .onDenied {
                unauthorized(callback, event, it)
            }
            .onDisallowByApplet {
                disableAuthorized(callback, event)
            }
            .go()
    }

    fun compressImage(param: JSONObject, callback: ICallback) {
        val src = param.optString("src")
        if (src.isNullOrBlank()) {
            callback.onFail()
            return
        }
        val extension = src.getFileExtension()
        // The type is inferred from the extension only, so a source whose extension maps to no
        // image type fails before any file access.
        val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
        if (mimeType?.startsWith("image/") != true) {
            callback.onFail()
            return
        }

        val absolutePath = when {
            src.startsWith("finfile://usr/") -> {
                apiListener.getAppConfig().getUserDataFileAbsolutePath(activity, src)
            }
            src.startsWith("finfile://") -> {
                apiListener.getAppConfig().getFinFileAbsolutePath(activity, src)
            }
            else -> {
                // 小程序源码路径
                val sourcePath = apiListener.getAppConfig().getMiniAppSourcePath(activity)
                // Anything else is resolved relative to the source directory; isInDirectory then
                // rejects paths that escape it, e.g. "../x.png".
                val path = sourcePath + src.removePrefix("/")
                if (!isInDirectory(File(path), File(sourcePath))) {
                    callback.onFail(JSONObject().put("errMsg", "compressImage:fail:file doesn't exist"))
                    return
                }
                path
            }
        }

        if (!File(absolutePath).exists()) {
            callback.onFail(JSONObject().put("errMsg", "compressImage:fail:file doesn't exist"))
            return
        }

        // Named from a hash of the resolved path plus the original extension, so compressing the
        // same source again overwrites the earlier result.
        val tmpFileName = "tmp_${HashUtils.hash("compressImage_$absolutePath")}.${extension}"
        val dst = File(apiListener.getAppConfig().getMiniAppTempPathWithUserId(activity), tmpFileName)
        if (extension != "png" && extension != "PNG") {
            // Non-PNG images are re-encoded as JPEG with "quality" (default 80); PNG goes through
            // compressWithScale with COMPRESS_PERCENT instead.
            val quality = param.optInt("quality", 80)
            FileUtils.compressByQuality(absolutePath, dst.absolutePath, Bitmap.CompressFormat.JPEG, quality)
        } else {
            FileUtils.compressWithScale(absolutePath, dst.absolutePath, Bitmap.CompressFormat.PNG, COMPRESS_PERCENT)
        }
        callback.onSuccess(JSONObject().put("tempFilePath", "finfile://$tmpFileName"))
    }

    companion object {
        /**
         * Request codes that onActivityResult tells apart; they must stay distinct.
         */
        private const val REQUEST_CAMERA: Int = 1018
        private const val REQUEST_SYSTEM_ALBUM = 1017
        private const val TAG: String = "ImageModuleHandler"

        /**
         * Compared with the sourceType values sent by the mini-app.
         */
        private val CAMERA: String = "camera"
        private val ALBUM: String = "album"

        /**
         * 512 * 1024 = 524288, passed as the size argument to compressBitmapFile for picked
         * images.
         */
        private val SIZE_512_KB: Long = 512 * 1024L
        private val COMPRESS_PERCENT = 2
        private val filePrefix = "file:"
        private val image_not_found_prefix = "图片不存在"
    }
}
