/*
 * Checks the store for the latest framework package, downloads its zip archive when no matching
 * archive is kept locally or the kept one's MD5 differs, then unpacks it into a per-version
 * directory. fetchFrameworkInfo is the entry point: it turns the FinApplet into plain values,
 * requestFrameworkInfo calls the plain or encrypted API, and an inner handler decides whether to
 * download. Downloads go through one lazily created FinRequestManager, which receives failures
 * together with a retry callback and receives successful files. Progress goes to the optional
 * listener as named state strings, and failures of release applets go to the event recorder.
 * Network calls here block the calling thread through execute().
 */
package com.syvonix.lib.applet.framework

import android.app.Application
import android.content.Context
import android.webkit.URLUtil
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.db.entity.FinApplet
import okhttp3.OkHttpClient
import okhttp3.Request
import com.syvonix.lib.applet.main.event.AppletEventCallback
import com.syvonix.lib.applet.main.load.LoadResult
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.api.store.AppletApiProvider
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.request.FinRequest
import com.syvonix.lib.applet.request.FinRequestManager
import com.syvonix.lib.applet.ui.util.addCommonHeaders
import com.syvonix.lib.applet.ui.util.addHttpLoggingInterceptor
import com.syvonix.lib.applet.ui.util.setCookieJar
import com.syvonix.lib.applet.ui.util.sslSocketCompat
import com.syvonix.lib.applet.utils.FileUtils
import com.syvonix.lib.applet.utils.IOUtils
import com.syvonix.lib.applet.utils.HashUtils
import com.syvonix.lib.applet.utils.StorageUtil
import com.syvonix.lib.applet.utils.UnzipListener
import com.syvonix.lib.applet.utils.ZipUtils
import com.syvonix.xlog.XLogger.logDownloadResult
import com.syvonix.xlog.XLogger.logDownloadStart
import com.syvonix.xlog.logXId
import com.syvonix.xlog.logXIdAndCurl
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Holds the application, app and store configuration and an optional event listener. The HTTP
 * client and request manager are created on first use and kept for the life of this instance.
 */
internal class FrameworkManager2(
    private val application: Application,
    private val appConfig: FinAppConfig,
    private val storeConfig: FinStoreConfig,
    private val listener: AppletEventCallback?
) {

    /**
     * Built on first access through the client getter, so a manager that never downloads never
     * creates a client. Every archive download made by this instance shares it.
     */
    private val clientLazy = lazy {
        // 100-second timeouts
        val builder = OkHttpClient.Builder()
            .connectTimeout(100, TimeUnit.SECONDS)
            .readTimeout(100, TimeUnit.SECONDS)
            .writeTimeout(100, TimeUnit.SECONDS)
        // Logging depends on the app's debug mode; SSL compatibility and a cookie jar are added
        // before building.
        builder.addHttpLoggingInterceptor(appConfig.isDebugMode).sslSocketCompat().setCookieJar().build()
    }


    /**
     * Typed for File results: each request it tracks ends in a downloaded archive file or a
     * failure.
     */
    private val requestManagerLazy = lazy { FinRequestManager<File>() }

    /**
     * Returns framework info once the framework is known to be usable locally, which may mean
     * downloading and unzipping first; otherwise it returns an ApiError. preDownload is only
     * forwarded to the listener's state callbacks.
     */
    fun fetchFrameworkInfo(finApplet: FinApplet, preDownload: Boolean): LoadResult<FrameworkInfo, ApiError> {
        // Null applet fields become empty strings, so the request and event-reporting code below
        // never receives null text.
        val appId = finApplet.id ?: ""
        val version = finApplet.version ?: ""
        val sequence = finApplet.sequence
        val appletType = finApplet.appletType ?: ""
        val inGrayRelease = finApplet.inGrayRelease
        val groupId = finApplet.groupId ?: ""
        val frameworkVersion = finApplet.frameworkVersion ?: ""
        return requestFrameworkInfo(appId, version, sequence, appletType, inGrayRelease, groupId, frameworkVersion, preDownload)
    }

    /**
     * Fetches the latest framework description, then hands it to the local handler, which decides
     * whether to download. Any throw from the call, the response parsing or the handler is caught
     * and turned into an error result.
     */
    private fun requestFrameworkInfo(
        appId: String,
        appVersion: String,
        appletSequence: Int,
        appletType: String,
        inGrayRelease: Boolean,
        groupId: String,
        frameworkVersion: String,
        preDownload: Boolean
    ): LoadResult<FrameworkInfo, ApiError> {
        // Sent with the encrypted request and compared with the uuid inside the decrypted reply,
        // which ties the reply to this call.
        val uuid = UUID.randomUUID().toString()
        val downUrlErrorStr = "基础库下载地址无效"
        val versionErrorStr = "基础库版本号无效"

        // Checks in order: a missing info or blank version gives the version error; a blank
        // downUrl gives the URL error; an archive that is already current returns the info without
        // downloading. Only after all three checks pass does it download and unzip.
        fun handleFrameworkInfo(frameworkInfo: FrameworkInfo?): LoadResult<FrameworkInfo, ApiError> {
            val downUrl = frameworkInfo?.downUrl
            if (frameworkInfo == null || frameworkInfo.version.isNullOrBlank()) {
                return LoadResult(null, ApiError(versionErrorStr, versionErrorStr))
            } else {
                if (downUrl.isNullOrBlank()) {
                    return LoadResult(null, ApiError(downUrlErrorStr, downUrlErrorStr))
                } else {
                    val version = frameworkInfo.version
                    // Outdated means no archive in the store directory matches this version, or
                    // the matching one's MD5 differs from downMd5.
                    if (isFrameworkOutdated(version, frameworkInfo.downMd5)) {
                        // relative download paths are resolved against the api server
                        val url = if (!URLUtil.isNetworkUrl(downUrl)) {
                            "${storeConfig.apiServer}$downUrl"
                        } else {
                            downUrl
                        }
                        val frameworkPath = StorageUtil.getFrameworkArchivesPath(application, storeConfig.storeName)
                        listener?.onStateChanged("download_framework_start", preDownload)
                        // Blocks until the archive is downloaded and checked, or a failure result
                        // is returned.
                        val downloadFrameworkResult = downloadFrameworkSync(
                            url,
                            frameworkInfo.downMd5, version, frameworkInfo.sequence, frameworkPath,
                            appId, appVersion, appletSequence, appletType, inGrayRelease, groupId
                        )
                        // A failed download returns its own ApiError without unzipping. After
                        // success the listener sees download_framework_done, then
                        // unzip_framework_start.
                        return if (downloadFrameworkResult.isFailure) {
                            LoadResult(null, downloadFrameworkResult.error)
                        } else {
                            listener?.onStateChanged("download_framework_done", preDownload)
                            listener?.onStateChanged("unzip_framework_start", preDownload)
                            // Extracts from the store directory as a whole, not from the returned
                            // file, so the unzipper picks the archive by name again.
                            val unzipSuccess = unzipFramework(frameworkInfo)
                            if (unzipSuccess) {
                                listener?.onStateChanged("unzip_framework_done", preDownload)
                                LoadResult(frameworkInfo, null)
                            } else {
                                LoadResult(null, ApiError("基础库解压失败", "基础库解压失败"))
                            }
                        }
                    } else {
                        return LoadResult(frameworkInfo, null)
                    }
                }
            }
        }

        // Fired before either API branch, so the listener sees this start event even when the call
        // later throws.
        listener?.onStateChanged("get_framework_info_start", preDownload)
        return try {
            // The encrypted endpoint returns a payload that must be decrypted with sdkSecret; the
            // plain one returns FrameworkInfo directly.
            if (storeConfig.encryptServerData) {
                val call = AppletApiProvider.getAltApi().getLatestFrameworkInfoV2(
                    gSon.toJson(storeConfig),
                    "",
                    groupId,
                    sdkVersion = "2.38.3",
                    uuid = uuid
                )
                // The call is logged as a curl command before it runs and its request id after,
                // both keyed by appId.
                call.logXIdAndCurl(appId)
                val response = call.execute()
                response.logXId(appId, call.request().url().toString())
                val body = response.body()
                if (response.isSuccessful && body != null) {
                    // In this branch get_framework_info_done fires before decryption, so the
                    // listener can see it even when decryption then fails.
                    listener?.onStateChanged("get_framework_info_done", preDownload)
                    // A missing body payload or a failed decryption both give null and end in the
                    // decryption error below.
                    val data = body.data?.decryptInfo(storeConfig.sdkSecret, FrameworkInfo::class.java)
                    // A reply carrying another request's uuid is treated the same as a failed
                    // decryption.
                    if (data != null && data.uuid == uuid) {
                        handleFrameworkInfo(data.data)
                    } else {
                        LoadResult(null, ApiError("数据解密失败", "数据解密失败"))
                    }
                } else {
                    // The error body is parsed as an ApiError and tagged with the HTTP status. The
                    // failure is reported against the latest-basic-pack endpoint URL, not the
                    // framework download URL.
                    val apiError = gSon.fromJson(response.errorBody()?.string(), ApiError::class.java)
                    apiError.httpStatusCode = response.code()
                    reportDownloadEvent(
                        appId,
                        appVersion,
                        appletSequence,
                        appletType,
                        inGrayRelease,
                        frameworkVersion,
                        groupId,
                        "${storeConfig.apiServer}runtime/latest-basic-pack",
                        apiError.error
                    )
                    LoadResult(null, apiError)
                }

            } else {


                // Same request as the encrypted branch but without the uuid.
                val call = AppletApiProvider.getApi().getLatestFrameworkInfo(
                    gSon.toJson(storeConfig),
                    "",
                    groupId,
                    sdkVersion = "2.38.3"
                )

                call.logXIdAndCurl(appId)
                val response = call.execute()
                response.logXId(appId, call.request().url().toString())
                // A successful status with no data gives the info-request error, and
                // get_framework_info_done is not fired.
                if (response.isSuccessful) {
                    val data = response.body()?.data
                    if (data != null) {
                        listener?.onStateChanged("get_framework_info_done", preDownload)
                        handleFrameworkInfo(data)
                    } else {
                        LoadResult(null, ApiError("基础库详情接口请求失败", "基础库详情接口请求失败"))
                    }
                } else {
                    val apiError = gSon.fromJson(response.errorBody()?.string(), ApiError::class.java)
                    apiError.httpStatusCode = response.code()
                    reportDownloadEvent(
                        appId,
                        appVersion,
                        appletSequence,
                        appletType,
                        inGrayRelease,
                        frameworkVersion,
                        groupId,
                        "${storeConfig.apiServer}runtime/latest-basic-pack",
                        apiError.error
                    )
                    LoadResult(null, apiError)
                }
            }
        } catch (e1: Throwable) {
            // Uses the throwable's message for the report and its localized message for the
            // returned error, with empty strings when either is null.
            reportDownloadEvent(
                appId,
                appVersion,
                appletSequence,
                appletType,
                inGrayRelease,
                frameworkVersion,
                groupId,
                "${storeConfig.apiServer}runtime/latest-basic-pack",
                e1.message ?: ""
            )
            LoadResult(null, ApiError(e1.localizedMessage ?: "", e1.localizedMessage ?: ""))
        }
    }


    /**
     * Builds an authenticated request for the archive and lets the request manager run it. The
     * download and checks happen in the enqueue callback.
     */
    private fun downloadFrameworkSync(
        downloadUrl: String,
        downMd5: String,
        frameworkVersion: String,
        sequence: Int,
        archivesPath: String,
        appId: String,
        appVersion: String,
        appletSequence: Int,
        appletType: String,
        inGrayRelease: Boolean,
        groupId: String
    ): LoadResult<File, ApiError> {
        FinAppTrace.d(TAG_SYNC, "downloadFrameworkSync")
        // A blank URL fails at once without touching the request manager.
        if (downloadUrl.isBlank()) {
            return LoadResult(null, ApiError("基础库下载地址无效", "基础库下载地址无效"))
        } else {
            // Adds the common SDK headers from the store config plus the group id as organId.
            val request = Request.Builder().addCommonHeaders(
                storeConfig.sdkKey,
                storeConfig.fingerprint,
                storeConfig.cryptType
            )
                .addHeader("organId", groupId)
                .url(downloadUrl)
                .build()

            // Keyed by the download URL, so the manager can match the request to this URL.
            val finRequest = FinRequest<File>(downloadUrl, request)
            var frameworkFile: LoadResult<File, ApiError>? = null
            // The callback stores its result in frameworkFile; the value is read right after
            // enqueue returns.
            finRequestManager.enqueue(finRequest) {
                frameworkFile = downloadFrameworkArchive(
                    downloadUrl,
                    downMd5,
                    frameworkVersion,
                    sequence,
                    archivesPath,
                    appId,
                    appVersion,
                    appletSequence,
                    appletType,
                    inGrayRelease,
                    groupId,
                    finRequest
                )
            }
            // If the callback has not set a result by the time enqueue returns, a fallback error
            // with an empty detail is returned.
            return frameworkFile ?: LoadResult(null, ApiError("Null file of downloadFrameworkSync", ""))
        }
    }

    /**
     * Downloads the archive, writes it to the store directory and checks its MD5. Each failure
     * path gives the request manager its own code: -3 write failure, -4 MD5 mismatch, -5 non-200
     * status, -6 any exception. It also passes a retry that calls this method again.
     */
    private fun downloadFrameworkArchive(
        downloadUrl: String,
        downMd5: String,
        frameworkVersion: String,
        sequence: Int,
        archivesPath: String,
        appId: String,
        appVersion: String,
        appletSequence: Int,
        appletType: String,
        inGrayRelease: Boolean,
        groupId: String,
        request: FinRequest<File>
    ): LoadResult<File, ApiError> {
        try {
            logDownloadStart(appId, downloadUrl)
            // Only status 200 counts as success; any other code, including other 2xx codes, takes
            // the -5 branch.
            val response = client.newCall(request.request).execute()
            if (response.code() == 200) {
                // Built from the same store archive path the caller passes as archivesPath, so the
                // directory exists before the file is written.
                val savePath = File(StorageUtil.getFrameworkArchivesPath(application, storeConfig.storeName))
                if (!savePath.exists()) {
                    try {
                        savePath.mkdirs()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                // For example version 1.2.0 and sequence 5 give
                // archivesPath/framework-1.2.0-5.zip, replacing any earlier file of that name.
                val archivePath = buildArchivePath(archivesPath, buildArchiveFileName(frameworkVersion, sequence))
                var input: InputStream? = null
                var fos: FileOutputStream? = null
                var file: File? = null
                try {
                    // Copies the body in 4 KB chunks until read returns a negative value at end of
                    // stream.
                    input = response.body()!!.byteStream()
                    file = File(archivePath)
                    fos = FileOutputStream(file)
                    val buf = ByteArray(4096)
                    var sum: Int
                    var temp = input.read(buf)
                    while (temp >= 0) {
                        sum = temp
                        fos?.write(buf, 0, sum)
                        temp = input.read(buf)
                    }
                    fos?.flush()
                    IOUtils.closeQuietly(input, fos)
                } catch (e: IOException) {
                    // On an IO failure the partly written file is deleted and file set to null, so
                    // the code below takes the -3 path.
                    e.printStackTrace()
                    logDownloadResult(false, appId, downloadUrl, file?.name, e.localizedMessage)
                    file?.delete()
                    IOUtils.closeQuietly(input, fos)
                    file = null
                } catch (t: Throwable) {
                    // Other throwables close the streams and are rethrown. Exceptions reach the
                    // outer catch and the -6 path; errors leave the method.
                    IOUtils.closeQuietly(input, fos)
                    throw t
                }

                // Null only after the IO failure above, since a successful copy always leaves file
                // set.
                if (file == null) {
                    val errorStr = "基础库下载失败，基础库文件不存在"
                    retryDownloadRequest(
                        -3,
                        errorStr,
                        downloadUrl,
                        downMd5,
                        frameworkVersion,
                        sequence,
                        archivesPath,
                        appId,
                        appVersion,
                        appletSequence,
                        appletType,
                        inGrayRelease,
                        groupId,
                        request
                    )
                    return LoadResult(null, ApiError(errorStr, errorStr))
                } else {
                    //MD5校验
                    if (downMd5.isNotEmpty() && FileUtils.getFileMd5(file) != downMd5) {
                        // An empty downMd5 skips the check and the file is accepted as written. A
                        // mismatch keeps the file on disk and reports -4.
                        logDownloadResult(false, appId, downloadUrl, file.name, "基础库下载失败，MD5校验失败")
                        val errorStr = "基础库下载失败，MD5校验失败"
                        retryDownloadRequest(
                            -4,
                            errorStr,
                            downloadUrl,
                            downMd5,
                            frameworkVersion,
                            sequence,
                            archivesPath,
                            appId,
                            appVersion,
                            appletSequence,
                            appletType,
                            inGrayRelease,
                            groupId,
                            request
                        )
                        return LoadResult(null, ApiError(errorStr, errorStr))
                    } else {
                        logDownloadResult(true, appId, downloadUrl, file.name, null)
                        // Only a verified file is submitted to the request manager, so failure
                        // codes and success never both go out for one attempt.
                        submitDownloadedFile(request, file)
                        return LoadResult(file, null)
                    }
                }
            } else {
                // Uses the HTTP status message, not the body, as the error detail.
                val body = response.message() ?: ""
                logDownloadResult(false, appId, downloadUrl, null, body)
                FinAppTrace.d(TAG_SYNC, body)
                // The retry is registered before the failure is reported to the event recorder.
                // The returned error carries the HTTP status code.
                retryDownloadRequest(
                    -5,
                    "基础库下载失败，$body",
                    downloadUrl,
                    downMd5,
                    frameworkVersion,
                    sequence,
                    archivesPath,
                    appId,
                    appVersion,
                    appletSequence,
                    appletType,
                    inGrayRelease,
                    groupId,
                    request
                )
                reportDownloadEvent(
                    appId,
                    appVersion,
                    appletSequence,
                    appletType,
                    inGrayRelease,
                    frameworkVersion,
                    groupId,
                    downloadUrl,
                    body
                )
                return LoadResult<File, ApiError>(null, ApiError("基础库下载失败，$body", "基础库下载失败，$body").apply {
                    httpStatusCode = response.code()
                })
            }
        } catch (exception: Exception) {
            // Covers network errors from execute() and exceptions rethrown above. The caller gets
            // a localized network error string, while the manager and logs get the exception's own
            // message.
            exception.printStackTrace()
            val localizedMessage = exception.localizedMessage
            logDownloadResult(false, appId, downloadUrl, null, localizedMessage)
            FinAppTrace.d(TAG_SYNC, localizedMessage)
            retryDownloadRequest(
                -6,
                "基础库下载失败，$localizedMessage",
                downloadUrl,
                downMd5,
                frameworkVersion,
                sequence,
                archivesPath,
                appId,
                appVersion,
                appletSequence,
                appletType,
                inGrayRelease,
                groupId,
                request
            )
            val errorStr = application.getString(R.string.fin_applet_launch_title_net_exception)
            return LoadResult(null, ApiError.withError(errorStr))
        }
    }

    /**
     * Passes the file to the request manager as the successful result of this request, with a
     * fixed value of 10.
     */
    private fun submitDownloadedFile(request: FinRequest<File>, file: File) {
        finRequestManager.notifySuccess(request, file, 10L)
    }

    /**
     * Passes the failure to the request manager along with a retry that downloads again using the
     * same arguments. The manager decides whether and when to call it, giving back a request.
     */
    private fun retryDownloadRequest(
        errorCode: Int,
        errorMsg: String,
        downloadUrl: String,
        downMd5: String,
        frameworkVersion: String,
        sequence: Int,
        basePath: String,
        appId: String,
        appVersion: String,
        appletSequence: Int,
        appletType: String,
        inGrayRelease: Boolean,
        groupId: String,
        request: FinRequest<File>
    ) {
        val retry: (FinRequest<File>) -> Unit = {
            downloadFrameworkArchive(
                downloadUrl,
                downMd5,
                frameworkVersion,
                sequence,
                basePath,
                appId,
                appVersion,
                appletSequence,
                appletType,
                inGrayRelease,
                groupId,
                it
            )
        }
        finRequestManager.notifyFailure(errorCode, errorMsg, request, retry)
    }


    /**
     * A null sequence gives "framework-<version>.zip"; a negative one is clamped to 0, so version
     * 1.2.0 and sequence -1 give "framework-1.2.0-0.zip".
     */
    fun buildArchiveFileName(frameworkVersion: String, sequence: Int?): String {
        return if (sequence == null) {
            "framework-$frameworkVersion.zip"
        } else {
            "framework-$frameworkVersion-${Integer.max(sequence, 0)}.zip"
        }
    }

    /**
     * Joins with a slash, so basePath is expected without a trailing slash.
     */
    fun buildArchivePath(basePath: String, fileName: String): String {
        return "$basePath/$fileName"
    }

    /**
     * A missing or empty store directory counts as outdated. Otherwise the first file whose name
     * matches the version decides alone: outdated when its MD5 differs from downMd5.
     */
    fun isFrameworkOutdated(frameworkVersion: String, downMd5: String): Boolean {
        val storePath = StorageUtil.getFrameworkArchivesPath(application, storeConfig.storeName)
        val frameworkBasePath = File(storePath)
        val frameworkArchiveList = frameworkBasePath.listFiles()
        // framework not exist
        if (frameworkArchiveList.isNullOrEmpty()) return true
        // Only the first match is checked; if several archives of one version exist, listFiles
        // order decides which is compared.
        frameworkArchiveList.forEach {
            if (matchesFrameworkVersion(it.name, frameworkVersion)) {
                return FileUtils.getFileMd5(it) != downMd5
            }
        }
        // no archive matches this version
        return true
    }


    /**
     * Creates a new unzipper for each call with no callback, so the result is only the returned
     * Boolean.
     */
    fun unzipFramework(frameworkInfo: FrameworkInfo): Boolean {
        return FrameworkUnzipper(application, storeConfig, frameworkInfo).extractFramework()
    }

    /**
     * Unpacks one framework archive from the store directory into the directory for
     * frameworkInfo.version. Both paths are resolved when the object is created.
     */
    private class FrameworkUnzipper(
        context: Context,
        storeConfig: FinStoreConfig,
        private val frameworkInfo: FrameworkInfo,
        private val callback: FrameworkCallback? = null
    ) {

        private val unzipDestination = StorageUtil.getFrameworkDir(context, storeConfig.storeName, frameworkInfo.version).absolutePath
        private val storeDirectory = StorageUtil.getFrameworkArchivesPath(context, storeConfig.storeName)

        /**
         * Returns false when the store directory is missing or empty. Otherwise it returns whether
         * unzip finished without throwing; failures reported only through the listener are logged
         * but do not change the result.
         */
        fun extractFramework(): Boolean {
            val storeDir = File(storeDirectory)
            // Prefers an archive matching the version. If none matches, or the version is blank,
            // it falls back to the first file listed, whatever its name.
            val frameworkFile = storeDir.takeIf { it.exists() }?.listFiles()?.let { files ->
                files.firstOrNull { file ->
                    val version = frameworkInfo.version
                    version.isNotBlank() && matchesFrameworkVersion(file.name, version)
                } ?: files.firstOrNull()
            } ?: return false

            FinAppTrace.d(TAG_SYNC, "unzip start")
            return runCatching {
                // The third argument is a hash of "miniprogram" joined with the version, so each
                // version gets a different value.
                ZipUtils.unzip(frameworkFile.absolutePath, unzipDestination, HashUtils.hash("miniprogram" + frameworkInfo.version), null, object : UnzipListener {
                    override fun onFailure(errorMsg: String) {
                        FinAppTrace.d(TAG_SYNC, "onFailure : $errorMsg")
                        callback?.onFailure()
                    }

                    override fun onStarted() {
                        FinAppTrace.d(TAG_SYNC, "onStarted")
                    }

                    override fun onSuccess() {
                        FinAppTrace.d(TAG_SYNC, "onSuccess")
                        callback?.onSuccess()
                    }
                })
            }.isSuccess
        }

    }

    /**
     * Skips any applet whose type is not exactly "release". Otherwise it records an access
     * exception with the store's apiServer, the failing URL and the current time.
     */
    private fun reportDownloadEvent(
        appId: String,
        appVersion: String,
        appletSequence: Int,
        appletType: String,
        inGrayRelease: Boolean,
        frameworkVersion: String,
        groupId: String,
        fileUrl: String,
        errorMsg: String
    ) {
        if (appletType != "release") {
            return
        }
        eventRecorder.reportAccessException(
            appId,
            appVersion,
            appletSequence,
            inGrayRelease,
            frameworkVersion,
            groupId,
            storeConfig.apiServer,
            fileUrl,
            errorMsg,
            System.currentTimeMillis()
        )
    }

    /**
     * Each access goes through the lazy, so the client is built once, on first use.
     */
    private val client
        get() = clientLazy.value

    private val finRequestManager
        get() = requestManagerLazy.value

    /**
     * Receives the unzip outcome from FrameworkUnzipper's listener; onFailure and onSuccess are
     * forwarded from it.
     */
    interface FrameworkCallback {
        fun onSuccess()
        fun onFailure()
    }

    private companion object {
        const val TAG_SYNC = "FrameworkManagerSync"

        /**
         * Accepts "framework-<version>.zip", or any name whose part before the last hyphen is
         * "framework-<version>". For version 1.2.0 both "framework-1.2.0.zip" and
         * "framework-1.2.0-5.zip" match, but "framework-1.2.0-beta-5.zip" does not.
         */
        fun matchesFrameworkVersion(fileName: String, frameworkVersion: String): Boolean {
            return fileName == "framework-$frameworkVersion.zip"
                    || fileName.substringBeforeLast("-") == "framework-$frameworkVersion"
        }
    }
}
