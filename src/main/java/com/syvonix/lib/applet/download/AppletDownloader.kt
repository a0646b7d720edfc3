/*
 * Downloads applet archives and their subpackages over HTTP, saves each under a directory keyed by
 * store, app id, type, version and applet md5, and checks the file's MD5 before reporting it.
 * Every download is wrapped in a FinRequest and handed to finRequestManager through enqueue. The
 * manager later gets notifySuccess with the file, or notifyFailure with a block that re-runs the
 * same attempt. The asynchronous paths write the body on OkHttp's callback thread, then post the
 * MD5 check and the notification to the main thread. The blocking path does all of this on the
 * calling thread and also returns a LoadResult, while the lookup helpers compare stored applet
 * records with the files on disk.
 */
package com.syvonix.lib.applet.download

import android.app.Application
import android.os.Handler
import android.os.Looper
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.db.entity.FinApplet
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.db.filestore.AppletManager
import com.syvonix.lib.applet.store.AppletStorage
import com.syvonix.lib.applet.main.load.LoadResult
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.rest.model.getResponseError
import com.syvonix.lib.applet.request.FinRequest
import com.syvonix.lib.applet.request.FinRequestManager
import com.syvonix.lib.applet.ui.util.FileUtil
import com.syvonix.lib.applet.ui.util.addCommonHeaders
import com.syvonix.lib.applet.ui.util.addHttpLoggingInterceptor
import com.syvonix.lib.applet.ui.util.orDefault
import com.syvonix.lib.applet.ui.util.setCookieJar
import com.syvonix.lib.applet.ui.util.sslSocketCompat
import com.syvonix.lib.applet.utils.ArchiveUtils
import com.syvonix.lib.applet.utils.FileUtils
import com.syvonix.lib.applet.utils.IOUtils
import com.syvonix.lib.applet.utils.StorageUtil
import com.syvonix.xlog.XLogger
import java.io.File
import java.io.FileFilter
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.TimeUnit

/**
 * App下载器
 */
class AppletDownloader(
        private val application: Application,
        private val appConfig: FinAppConfig,
        private val storeConfig: FinStoreConfig
) {

    /**
     * Main-thread handler used by the asynchronous downloads, so the MD5 check and the success or
     * retry notification run on the main looper rather than on OkHttp's callback thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Built once on first use and shared by every download call. Connect, read and write each
     * allow 100 seconds, and request logging is added according to appConfig.isDebugMode.
     */
    private val client: OkHttpClient
            by lazy {
                val builder = OkHttpClient.Builder()
                        .connectTimeout(100, TimeUnit.SECONDS)
                        .readTimeout(100, TimeUnit.SECONDS)
                        .writeTimeout(100, TimeUnit.SECONDS)
                        .addHttpLoggingInterceptor(appConfig.isDebugMode)
                        .sslSocketCompat()
                        .setCookieJar()
                builder.build()
            }

    /**
     * Single manager for both applet and subpackage downloads. Each download enters through
     * enqueue and ends through notifySuccess or notifyFailure, so those calls must stay paired for
     * every request.
     */
    private val finRequestManager: FinRequestManager<File> by lazy { FinRequestManager<File>() }

    /**
     * Returns null when the applet is null, its id is blank, or the archive directory for this
     * store and app is missing. Once that directory exists, a blank type, version or fileMd5 also
     * gives null, so nothing is listed for deletion without a full current path to compare
     * against.
     */
    private fun findOldAppletArchives(applet: FinApplet?): List<File>? {
        if (applet == null) {
            return null
        }
        val apiServer = storeConfig.storeName
        val appId = applet.id
        if (appId.isNullOrBlank()) {
            return null
        }
        // Parent directory for all archives of this app in this store, keyed by
        // storeConfig.storeName and the app id.
        val archiveParentDir = ArchiveUtils.getAppArchiveDir(application, apiServer, appId)
        if (archiveParentDir.exists() && archiveParentDir.isDirectory) {
            val appletType = applet.appletType
            if (appletType.isNullOrBlank()) {
                return null
            }
            val version = applet.version
            if (version.isNullOrBlank()) {
                return null
            }
            val fileMd5 = applet.fileMd5
            if (fileMd5.isNullOrBlank()) {
                return null
            }
            // Only direct children whose name equals the applet type exactly are scanned. For type
            // "release", a sibling named "trial" is left untouched.
            val appArchiveDirs = archiveParentDir.listFiles { _, name ->
                appletType == name
            }
            if (!appArchiveDirs.isNullOrEmpty()) {
                val packages = applet.packages
                // Walks every directory whose name equals the applet type and collects files that
                // match none of the current archive paths. With packages present, every
                // "<version>/<fileMd5>/<pkg filename>" (or "<pkg>.zip" without a filename) is kept;
                // otherwise only
                // "<version>/<fileMd5>/<appId>.zip" is.
                val list = appArchiveDirs.flatMap { appArchiveDir ->
                    // Files that do not belong to the current version's archive are treated as old
                    FileUtil.filterFiles(appArchiveDir, FileFilter { file ->
                        var keep = true
                        // Example with version "1.2.0", fileMd5 "abc" and a package named "main"
                        // with a blank filename: the tested path is "1.2.0/abc/main.zip". A
                        // package whose filename is "main.pkg" is tested as "1.2.0/abc/main.pkg".
                        if (!packages.isNullOrEmpty()) {
                            if (packages.any {
                                        // Matching is a substring test on the absolute path, not
                                        // an equality test, so any file whose path contains the
                                        // segment counts as current.
                                        val subpackageArchiveFilePath = "$version/$fileMd5/${if (it.filename.isNullOrBlank()) "${it.name}.zip" else it.filename}"
                                        return@any file?.absolutePath?.contains(subpackageArchiveFilePath) == true
                                    }) {
                                keep = false
                            }
                        } else {
                            // Example with appId "app1": a file at
                            // ".../release/1.2.0/abc/app1.zip" contains "1.2.0/abc/app1.zip" and
                            // is therefore not returned as old.
                            val archiveFilePath = "$version/$fileMd5/$appId.zip"
                            if (file?.absolutePath?.contains(archiveFilePath) == true) {
                                keep = false
                            }
                        }
                        // True means the file matched no current path and is reported as old.
                        keep
                    })
                }
                FinAppTrace.d("FinAppDownloader", "getOldAppletArchiveFiles ${list.map { it.absolutePath }}")
                return list
            }
        }
        return null
    }

    /**
     * Every DAO lookup goes through AppletManager.getOrCreate with the application context.
     */
    private fun getAppletDatabase(): AppletManager = AppletManager.getOrCreate(application)

    private fun getAppletDao(): AppletStorage = getAppletDatabase().appletStore

    /**
     * Returns false when no downloaded applet is found for the id and type. Otherwise it returns
     * true when no unzipped info exists, or when the unzipped version, type or md5 differs from
     * the stored record. Example: stored version "1.2.0" with unzipped version "1.1.0" gives true.
     */
    fun isAppletUpdateRequired(finAppInfo: FinAppInfo): Boolean {
        val appId = finAppInfo.appId
        val applet = findDownloadedApplet(appId, finAppInfo.appType)
        if (applet != null) {
            // A null store name or framework version becomes "" for the unzipped-info lookup
            // instead of stopping the check.
            val apiServer = applet.finStoreName ?: ""
            val unzippedInfo =
                    StorageUtil.getUnzippedInfo(application, apiServer, applet.frameworkVersion
                            ?: "", appId)
            return unzippedInfo == null ||
                    unzippedInfo.appVersion != applet.version
                    || unzippedInfo.appType != applet.appletType
                    || unzippedInfo.appMd5 != applet.fileMd5
        }
        return false
    }

    /**
     * Blocking form of downloadApplet. It must run off the main thread because the download inside
     * uses OkHttp's synchronous execute.
     */
    fun downloadAppletSync(finApplet: FinApplet): LoadResult<File, ApiError> {
        // A blank URL returns an error at once, without creating a request or touching the
        // manager.
        val url = finApplet.url ?: ""
        if (url.isBlank()) {
            return LoadResult(null, ApiError.withError("Url is blank"))
        }
        val appId = finApplet.id ?: ""
        val appVersion = finApplet.version ?: ""
        // Missing fields fall back to "" and the sequence to -1 through orDefault, so the later
        // steps always get non-null arguments.
        val sequence = finApplet.sequence.orDefault(-1)
        val appType = finApplet.appletType ?: ""
        val md5 = finApplet.fileMd5 ?: ""
        val gray = finApplet.inGrayRelease
        val frameworkVersion = finApplet.frameworkVersion ?: ""
        val groupId = finApplet.groupId ?: ""
        // Carries the store's sdkKey, fingerprint and cryptType through addCommonHeaders, plus an
        // organId header holding the group id, which may be "". No callback is attached here,
        // unlike downloadApplet, so the outcome reaches the caller only through the returned
        // LoadResult.
        val finRequest = FinRequest<File>(url, Request.Builder()
                .addCommonHeaders(
                        storeConfig.sdkKey,
                        storeConfig.fingerprint,
                        storeConfig.cryptType
                )
                .addHeader("organId", groupId)
                .url(url)
                .build())
        // Written only inside the enqueue block. If enqueue does not run that block before
        // returning, this stays null and the fallback error below is returned.
        var result: LoadResult<File, ApiError>? = null
        finRequestManager.enqueue(finRequest) {
            result = downloadAppletArchive(
                    appId,
                    appVersion,
                    sequence,
                    appType,
                    md5,
                    gray,
                    frameworkVersion,
                    groupId,
                    url,
                    finRequest
            )
        }
        // Fallback used when the block did not set a result during enqueue.
        return result ?: LoadResult(null, ApiError.withError("Null file of downloadAppletSync"))
    }

    /**
     * Asynchronous download of the applet's main archive. A blank URL is reported as code -1
     * through the callback at once, and nothing is enqueued.
     */
    fun downloadApplet(finApplet: FinApplet, callback: FinCallback<File>) {
        val url = finApplet.url ?: ""
        if (url.isBlank()) {
            callback.onError(-1, "Url is blank")
            return
        }
        val appId = finApplet.id ?: ""
        val appVersion = finApplet.version ?: ""
        val sequence = finApplet.sequence.orDefault(-1)
        val appType = finApplet.appletType ?: ""
        val md5 = finApplet.fileMd5 ?: ""
        val gray = finApplet.inGrayRelease
        val frameworkVersion = finApplet.frameworkVersion ?: ""
        val groupId = finApplet.groupId ?: ""
        // The callback travels inside the FinRequest. The later notifySuccess and notifyFailure
        // calls reach it only through the manager, never directly from this class.
        val finRequest = FinRequest(url, Request.Builder()
                .addCommonHeaders(
                        storeConfig.sdkKey,
                        storeConfig.fingerprint,
                        storeConfig.cryptType
                )
                .addHeader("organId", groupId)
                .url(url)
                .build(), callback)
        // The network call starts inside the block given to enqueue, so the manager decides when
        // the attempt begins.
        finRequestManager.enqueue(finRequest) {
            performAppletDownload(
                    appId,
                    appVersion,
                    sequence,
                    appType,
                    md5,
                    gray,
                    frameworkVersion,
                    groupId,
                    url,
                    finRequest
            )
        }
    }

    /**
     * Runs one asynchronous attempt. Every failure goes through retryAppletDownload with a code:
     * -2 for a network failure, -3 when the file could not be written, -4 for an MD5 mismatch and
     * -5 for a non-200 status. Only -2 and -5 are also sent to reportEvent.
     */
    private fun performAppletDownload(
            appId: String,
            appVersion: String,
            sequence: Int,
            appType: String,
            md5: String,
            gray: Boolean,
            frameworkVersion: String,
            groupId: String,
            url: String,
            finRequest: FinRequest<File>
    ) {
        FinAppTrace.d("FinAppDownloader", "downloadApplet finRequest : $finRequest")
        XLogger.logDownloadStart(appId, url)
        // A new Call is created for each attempt, because an OkHttp Call can be executed only once
        // while the same request object is reused on retry.
        val call = client.newCall(finRequest.request)
        call.enqueue(object : Callback {
            // Runs on OkHttp's thread and retries straight away, without posting to mainHandler as
            // the 200 path does.
            override fun onFailure(call: Call, e: IOException) {
                val errorMessage = e.message ?: ""
                XLogger.logDownloadResult(false, appId, url, null, errorMessage)
                retryAppletDownload(
                        -2,
                        errorMessage,
                        appId,
                        appVersion,
                        sequence,
                        appType,
                        md5,
                        gray,
                        frameworkVersion,
                        groupId,
                        url,
                        finRequest
                )
                //上报错误日志
                reportEvent(
                        appId,
                        appVersion,
                        sequence,
                        appType,
                        gray,
                        frameworkVersion,
                        groupId,
                        url,
                        errorMessage
                )
            }

            override fun onResponse(call: Call, response: Response) {
                val statusCode = response.code()
                FinAppTrace.d("FinAppDownloader", "statusCode : $statusCode")
                // Only exactly 200 counts as success, so any other status, including other 2xx
                // codes, takes the error branch.
                if (statusCode == 200) {
                    var file: File? = null

                    //验证地址完整性
                    val archivePath = ArchiveUtils.getArchivePath(
                            application,
                            storeConfig.storeName,
                            appId,
                            appType,
                            appVersion,
                            md5)
                    // Each version and md5 gets its own directory, so a new download never
                    // overwrites the archive of another version.
                    val archiveParentDir = File(archivePath)
                    if (!archiveParentDir.exists()) {
                        try {
                            // The result of mkdirs is not checked. If the directory is still
                            // missing, opening the output stream throws an IOException, which
                            // leads to the -3 retry.
                            archiveParentDir.mkdirs()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    // The archive is always named "<appId>.zip". For example, ".../abc/" joined
                    // with "app1.zip" gives ".../abc/app1.zip".
                    val archiveFilePath = joinArchivePath(archivePath, getAppletArchiveFileName(appId))
                    var input: InputStream? = null
                    var os: FileOutputStream? = null
                    try {
                        input = response.body()!!.byteStream()
                        file = File(archiveFilePath)
                        os = FileOutputStream(file)
                        // Copies the body through a 4096-byte buffer until read returns -1, so a
                        // body of 0 bytes produces an empty file.
                        val buf = ByteArray(4096)
                        var len = input.read(buf)
                        while (len >= 0) {
                            os.write(buf, 0, len)
                            len = input.read(buf)
                        }
                        os.flush()
                    } catch (e: IOException) {
                        e.printStackTrace()
                        XLogger.logDownloadResult(false, appId, url, file?.name, e.localizedMessage)
                        file?.delete()
                        file = null
                    } finally {
                        // Both streams are closed after success or failure, before the result is
                        // posted.
                        IOUtils.closeQuietly(input, os)
                    }
                    // The MD5 hash and the notification run on the main thread, where file is read
                    // after the copy has finished.
                    mainHandler.post {
                        if (file == null) {
                            retryAppletDownload(
                                    -3,
                                    "Applet file is null",
                                    appId,
                                    appVersion,
                                    sequence,
                                    appType,
                                    md5,
                                    gray,
                                    frameworkVersion,
                                    groupId,
                                    url,
                                    finRequest
                            )
                        } else if (md5.isNotEmpty() && FileUtils.getFileMd5(file) != md5) {
                            // An empty expected md5 skips this check, so the file is accepted
                            // unverified.
                            XLogger.logDownloadResult(false, appId, url, file?.name, "md5 check failed")
                            retryAppletDownload(
                                    -4,
                                    "md5 check failed",
                                    appId,
                                    appVersion,
                                    sequence,
                                    appType,
                                    md5,
                                    gray,
                                    frameworkVersion,
                                    groupId,
                                    url,
                                    finRequest
                            )
                        } else {
                            XLogger.logDownloadResult(true, appId, url, file?.name, null)
                            // The file passed on stays in the archive directory; the success goes
                            // to the manager, not to the callback directly.
                            cacheDownloadedFile(finRequest, file!!)
                        }
                    }
                } else {
                    // Uses the error text parsed from the response body when there is one, then
                    // the HTTP reason phrase, then "".
                    val errorMessage = (response.body()?.string().getResponseError()?.error
                            ?: response.message()).orEmpty()
                    XLogger.logDownloadResult(false, appId, url, null, errorMessage)
                    retryAppletDownload(
                            -5,
                            errorMessage,
                            appId,
                            appVersion,
                            sequence,
                            appType,
                            md5,
                            gray,
                            frameworkVersion,
                            groupId,
                            url,
                            finRequest
                    )
                    //上报错误日志
                    reportEvent(
                            appId,
                            appVersion,
                            sequence,
                            appType,
                            gray,
                            frameworkVersion,
                            groupId,
                            url,
                            errorMessage
                    )
                }
            }
        }
        )
    }

    /**
     * Nothing is copied or moved here: the file already written under the archive directory goes
     * to the manager, and 10 is the pause in milliseconds between the callbacks of waiting
     * requests.
     */
    private fun cacheDownloadedFile(
            finRequest: FinRequest<File>,
            file: File
    ) {
        // Hands the file to the request manager, which completes the request and its callbacks.
        // 10 is the pause in ms between the waiting requests' callbacks.
        finRequestManager.notifySuccess(
                finRequest,
                file,
                10
        )
    }

    /**
     * Returns null for a blank id or type. The record is looked up by app id only, and appType is
     * used only to check the archive path. When packages exist, a non-null frameworkVersion is
     * enough and no file is checked. Otherwise the path must contain "<appId>/<appType>", end in
     * "<appId>.zip" and exist on disk. Example: appId "app1" and type "release" accept
     * ".../app1/release/1.2.0/abc/app1.zip".
     */
    fun findDownloadedApplet(appId: String?, appType: String?): FinApplet? {
        if (appId.isNullOrBlank() || appType.isNullOrBlank()) {
            return null
        }
        val applet = getAppletDao().get(appId)
        if (applet != null) {
            val packages = applet.packages
            if (!packages.isNullOrEmpty()) {
                return if (applet.frameworkVersion != null) {
                    applet
                } else null
            } else {
                // A null path skips this block and ends in the final return null.
                applet.path?.let { archiveFilePath ->
                    if (archiveFilePath.isEmpty() || applet.frameworkVersion == null || !archiveFilePath.contains("$appId/$appType")
                            || !archiveFilePath.endsWith("$appId.zip")) {
                        return null
                    }
                    val file = File(archiveFilePath)
                    if (file.exists()) {
                        return applet
                    }
                }
            }
        }
        return null
    }

    /**
     * Sends the failure to the manager with a block that reruns performAppletDownload. The block
     * receives the request from the manager as it, so whether and how often a retry happens is
     * left to the manager.
     */
    private fun retryAppletDownload(
            errCode: Int,
            errMsg: String,
            appId: String,
            appVersion: String,
            sequence: Int,
            appType: String,
            md5: String,
            gray: Boolean,
            frameworkVersion: String,
            groupId: String,
            url: String,
            finRequest: FinRequest<File>
    ) {
        finRequestManager.notifyFailure(
                errCode,
                errMsg,
                finRequest
        ) {
            performAppletDownload(
                    appId,
                    appVersion,
                    sequence,
                    appType,
                    md5,
                    gray,
                    frameworkVersion,
                    groupId,
                    url,
                    it
            )
        }
    }

    //小程序压缩包文件名
    fun getAppletArchiveFileName(appId: String): String {
        // The name both downloaders write and the one findDownloadedApplet expects at the end of
        // the stored path.
        return "$appId.zip"
    }

    /**
     * Blocking version of performAppletDownload with the same error codes, which also returns a
     * LoadResult. Its retries go through retryAppletDownload, so a retry started by the manager
     * runs through the asynchronous performAppletDownload, not through this method.
     */
    private fun downloadAppletArchive(
            appId: String,
            appVersion: String,
            sequence: Int,
            appType: String,
            md5: String,
            gray: Boolean,
            frameworkVersion: String,
            groupId: String,
            url: String,
            finRequest: FinRequest<File>
    ): LoadResult<File, ApiError> {
        FinAppTrace.d("FinAppDownloader", "downloadApplet finRequest : $finRequest")
        try {
            XLogger.logDownloadStart(appId, url)
            val call = client.newCall(finRequest.request)
            // Blocking execute on the caller's thread, so downloadAppletSync must not be called on
            // the main thread. Any throwable from here on is caught below and retried.
            val response = call.execute()
            val statusCode = response.code()
            if (statusCode == 200) {
                // This path checks the MD5 on the calling thread; it never posts to mainHandler.
                var file: File? = null
                //验证地址完整性
                val archivePath = ArchiveUtils.getArchivePath(
                        application,
                        storeConfig.storeName,
                        appId,
                        appType,
                        appVersion,
                        md5)
                val archiveParentDir = File(archivePath)
                if (!archiveParentDir.exists()) {
                    try {
                        archiveParentDir.mkdirs()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                val archiveFilePath = joinArchivePath(archivePath, getAppletArchiveFileName(appId))
                var input: InputStream? = null
                var os: FileOutputStream? = null
                try {
                    input = response.body()!!.byteStream()
                    file = File(archiveFilePath)
                    os = FileOutputStream(file)
                    val buf = ByteArray(4096)
                    var len = input.read(buf)
                    while (len >= 0) {
                        os.write(buf, 0, len)
                        len = input.read(buf)
                    }
                    os.flush()
                } catch (e: IOException) {
                    e.printStackTrace()
                    XLogger.logDownloadResult(false, appId, url, file?.name, e.localizedMessage)
                    file?.delete()
                    file = null
                } finally {
                    // Both streams are closed before the MD5 is hashed and before the result is
                    // returned.
                    IOUtils.closeQuietly(input, os)
                }
                if (file == null) {
                    retryAppletDownload(
                            -3,
                            "Applet file is null",
                            appId,
                            appVersion,
                            sequence,
                            appType,
                            md5,
                            gray,
                            frameworkVersion,
                            groupId,
                            url,
                            finRequest
                    )
                    // Returned right after the retry is requested; a later retry that succeeds
                    // does not change this return value.
                    return LoadResult(null, ApiError.withError("Applet file is null"))
                } else if (md5.isNotEmpty() && FileUtils.getFileMd5(file) != md5) {
                    XLogger.logDownloadResult(false, appId, url, file.name, "md5 check failed")
                    retryAppletDownload(
                            -4,
                            "md5 check failed",
                            appId,
                            appVersion,
                            sequence,
                            appType,
                            md5,
                            gray,
                            frameworkVersion,
                            groupId,
                            url,
                            finRequest
                    )
                    return LoadResult(null, ApiError.withError("md5 check failed"))
                } else {
                    XLogger.logDownloadResult(true, appId, url, file.name, null)
                    // The manager is notified before the file is returned, so both the waiting
                    // requests and this caller get the same file.
                    cacheDownloadedFile(finRequest, file)
                    return LoadResult(file, null)
                }
            } else {
                // The message comes from the same sources as in the asynchronous path: the parsed
                // body error, then the reason phrase, then "".
                val errorMessage = (response.body()?.string().getResponseError()?.error
                        ?: response.message()).orEmpty()
                // The extracted message is wrapped in an ApiError together with the status code.
                val error = ApiError.withError(errorMessage).apply {
                            httpStatusCode = statusCode
                        }
                XLogger.logDownloadResult(false, appId, url, null, errorMessage)
                retryAppletDownload(
                        -5,
                        errorMessage,
                        appId,
                        appVersion,
                        sequence,
                        appType,
                        md5,
                        gray,
                        frameworkVersion,
                        groupId,
                        url,
                        finRequest
                )
                //上报错误日志
                reportEvent(
                        appId,
                        appVersion,
                        sequence,
                        appType,
                        gray,
                        frameworkVersion,
                        groupId,
                        url,
                        errorMessage
                )
                // This is the only failure result here that carries the HTTP status code.
                return LoadResult(null, error)
            }
        } catch (e: Throwable) {
            val errorMessage = e.message.orEmpty()
            XLogger.logDownloadResult(false, appId, url, null, errorMessage)
            retryAppletDownload(
                    -2,
                    errorMessage,
                    appId,
                    appVersion,
                    sequence,
                    appType,
                    md5,
                    gray,
                    frameworkVersion,
                    groupId,
                    url,
                    finRequest
            )
            //上报错误日志
            reportEvent(
                    appId,
                    appVersion,
                    sequence,
                    appType,
                    gray,
                    frameworkVersion,
                    groupId,
                    url,
                    errorMessage
            )
            return LoadResult(null, ApiError.withError(errorMessage))
        }
    }

    /**
     * Same notification as cacheDownloadedFile, with the same 10 ms pause, used by the subpackage
     * path.
     */
    private fun cacheDownloadedFile2(
            finRequest: FinRequest<File>,
            file: File
    ) {
        finRequestManager.notifySuccess(
                finRequest,
                file,
                10
        )
    }

    /**
     * Removes at most one trailing "/". For example, "a/b/" and "x.zip" give "a/b/x.zip", while
     * "a/b//" gives "a/b//x.zip".
     */
    fun joinArchivePath(archivePath: String, archiveFileName: String): String {
        return "${archivePath.removeSuffix("/")}/$archiveFileName"
    }

    /**
     * Canonical paths resolve "." and ".." segments. The separator is appended so that a directory
     * "/d/abc" does not match "/d/abcd/x". Example: filename "../x.zip" resolves outside the
     * directory and returns false.
     */
    private fun isFileInsideDir(dir: File, file: File): Boolean {
        val dirPath = dir.canonicalPath.removeSuffix(File.separator)
        return file.canonicalPath.startsWith(dirPath + File.separator)
    }

    /**
     * Deletes whatever findOldAppletArchives returns. That list is null when the applet is
     * incomplete or its directory is missing.
     */
    fun cleanOldAppletArchives(applet: FinApplet?) {
        val oldAppletArchiveFiles = findOldAppletArchives(applet)
        FinAppTrace.d("FinAppDownloader", "oldAppletArchiveFile : ${oldAppletArchiveFiles?.map { it.absolutePath }}")
        FileUtil.deleteFiles(oldAppletArchiveFiles)
    }

    /**
     * Fills the same parameter list from a FinAppInfo. The applet's md5 sets the target directory
     * only; the subpackage is verified against its own fileMd5.
     */
    fun downloadSubpackage(finAppInfo: FinAppInfo, pack: Package, callback: FinCallback<File>) {
        val appId = finAppInfo.appId ?: ""
        val appVersion = finAppInfo.appVersion ?: ""
        val sequence = finAppInfo.sequence.orDefault(-1)
        val appType = finAppInfo.appType ?: ""
        val md5 = finAppInfo.md5 ?: ""
        val gray = finAppInfo.isGrayVersion
        val frameworkVersion = finAppInfo.frameworkVersion ?: ""
        val groupId = finAppInfo.groupId ?: ""
        downloadSubpackageFile(appId, appVersion, sequence, appType, md5, gray, frameworkVersion, groupId, pack, callback)
    }

    /**
     * Same as the FinAppInfo overload, but reads the fields from a stored FinApplet record.
     */
    fun downloadSubpackage(finApplet: FinApplet, pack: Package, callback: FinCallback<File>) {
        val appId = finApplet.id ?: ""
        val appVersion = finApplet.version ?: ""
        val sequence = finApplet.sequence.orDefault(-1)
        val appType = finApplet.appletType ?: ""
        val md5 = finApplet.fileMd5 ?: ""
        val gray = finApplet.inGrayRelease
        val frameworkVersion = finApplet.frameworkVersion ?: ""
        val groupId = finApplet.groupId ?: ""
        downloadSubpackageFile(appId, appVersion, sequence, appType, md5, gray, frameworkVersion, groupId, pack, callback)
    }

    /**
     * Reports -1 for a blank URL, and -2 when both filename and name are blank. A non-blank
     * filename is used as given; otherwise the name plus ".zip" is used. Both branches enqueue the
     * same kind of request and differ only in the target file name.
     */
    private fun downloadSubpackageFile(
        appId: String,
        appVersion: String,
        sequence: Int,
        appType: String,
        md5: String,
        gray: Boolean,
        frameworkVersion: String,
        groupId: String,
        targetPkg: Package,
        callback: FinCallback<File>
    ) {
        val url = targetPkg.fileUrl ?: ""
        if (url.isBlank()) {
            callback.onError(-1, "File url is blank")
            return
        }
        val filename = targetPkg.filename
        if (filename.isNullOrBlank()) {
            val pkgName = targetPkg.name
            if (pkgName.isNullOrBlank()) {
                callback.onError(-2, "Filename is blank")
                return
            }
            // Example: a package named "sub1" with no filename is saved as "sub1.zip".
            val archiveFileName = pkgName +
                    ".zip"
            val finRequest = FinRequest(url, Request.Builder()
                    .addCommonHeaders(
                            storeConfig.sdkKey,
                            storeConfig.fingerprint,
                            storeConfig.cryptType
                    ).addHeader("organId", groupId)
                    .url(url)
                    .build(), callback)
            finRequestManager.enqueue(finRequest) {
                performSubpackageDownload(
                        appId,
                        appVersion,
                        sequence,
                        appType,
                        md5,
                        gray,
                        frameworkVersion,
                        groupId,
                        targetPkg,
                        url,
                        archiveFileName,
                        finRequest
                )
            }
            // Returns here so the filename branch below does not enqueue a second request.
            return
        }
        val archiveFileName = filename
        val finRequest = FinRequest(url, Request.Builder()
                .addCommonHeaders(
                        storeConfig.sdkKey,
                        storeConfig.fingerprint,
                        storeConfig.cryptType
                ).addHeader("organId", groupId)
                .url(url)
                .build(), callback)
        finRequestManager.enqueue(finRequest) {
            performSubpackageDownload(
                    appId,
                    appVersion,
                    sequence,
                    appType,
                    md5,
                    gray,
                    frameworkVersion,
                    groupId,
                    targetPkg,
                    url,
                    archiveFileName,
                    finRequest
            )
        }
    }

    /**
     * Runs one subpackage attempt. Its codes are shifted from the applet path: -3 for a network
     * failure, -4 for a write failure, -5 for an MD5 mismatch and -6 for a non-200 status.
     */
    private fun performSubpackageDownload(
            appId: String,
            appVersion: String,
            sequence: Int,
            appType: String,
            md5: String,
            gray: Boolean,
            frameworkVersion: String,
            groupId: String,
            targetPkg: Package,
            url: String,
            filename: String,
            finRequest: FinRequest<File>
    ) {
        FinAppTrace.d("FinAppDownloader", "downloadSubpackage finRequest : $finRequest")
        XLogger.logDownloadStart(appId, url)
        val call = client.newCall(finRequest.request)
        call.enqueue(object : Callback {
            // As in the applet path, this failure is retried right away on OkHttp's thread.
            override fun onFailure(call: Call, e: IOException) {
                val errorMessage = e.message ?: ""
                XLogger.logDownloadResult(false, appId, url, null, errorMessage)
                retrySubpackageDownload(
                        -3,
                        errorMessage,
                        appId,
                        appVersion,
                        sequence,
                        appType,
                        md5,
                        gray,
                        frameworkVersion,
                        groupId,
                        targetPkg,
                        url,
                        filename,
                        finRequest
                )
                //上报错误日志
                reportEvent(
                        appId,
                        appVersion,
                        sequence,
                        appType,
                        gray,
                        frameworkVersion,
                        groupId,
                        url,
                        errorMessage
                )
            }

            override fun onResponse(call: Call, response: Response) {
                val statusCode = response.code()
                FinAppTrace.d("FinAppDownloader", "statusCode : $statusCode")
                if (statusCode == 200) {
                    var file: File? = null

                    //验证地址完整性
                    val archivePath = ArchiveUtils.getArchivePath(
                            application,
                            storeConfig.storeName,
                            appId,
                            appType,
                            appVersion,
                            md5)
                    // Uses the same directory as the main archive, because the path is keyed on
                    // the applet's md5, so subpackages sit beside "<appId>.zip".
                    val archiveParentDir = File(archivePath)
                    if (!archiveParentDir.exists()) {
                        try {
                            archiveParentDir.mkdirs()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    // Unlike the main archive, the name here comes from the package data, so it is
                    // checked against the directory below.
                    val archiveFilePath = joinArchivePath(archivePath, filename)
                    var input: InputStream? = null
                    var os: FileOutputStream? = null
                    try {
                        val targetFile = File(archiveFilePath)
                        // The check runs before the body is opened. A name that resolves outside
                        // the archive directory, or a failure while resolving canonical paths,
                        // ends in the -4 retry with nothing written.
                        if (!isFileInsideDir(archiveParentDir, targetFile)) {
                            throw IOException("Invalid subpackage filename: $filename")
                        }
                        input = response.body()!!.byteStream()
                        file = targetFile
                        os = FileOutputStream(file)
                        val buf = ByteArray(4096)
                        var len = input.read(buf)
                        while (len >= 0) {
                            os.write(buf, 0, len)
                            len = input.read(buf)
                        }
                        os.flush()
                    } catch (e: IOException) {
                        e.printStackTrace()
                        XLogger.logDownloadResult(false, appId, url, file?.name, e.localizedMessage)
                        file?.delete()
                        file = null
                    } finally {
                        IOUtils.closeQuietly(input, os)
                    }
                    // Read before posting; an empty package md5 skips verification.
                    val checkMd5 = targetPkg.fileMd5.orEmpty()
                    mainHandler.post {
                        if (file == null) {
                            retrySubpackageDownload(
                                    -4,
                                    "Subpackage file is null",
                                    appId,
                                    appVersion,
                                    sequence,
                                    appType,
                                    md5,
                                    gray,
                                    frameworkVersion,
                                    groupId,
                                    targetPkg,
                                    url,
                                    filename,
                                    finRequest
                            )
                        } else if (checkMd5.isNotEmpty() && FileUtils.getFileMd5(file) != checkMd5) {
                            XLogger.logDownloadResult(false, appId, url, file?.name, "Subpackage file md5 check failed")
                            retrySubpackageDownload(
                                    -5,
                                    "Subpackage file md5 check failed",
                                    appId,
                                    appVersion,
                                    sequence,
                                    appType,
                                    md5,
                                    gray,
                                    frameworkVersion,
                                    groupId,
                                    targetPkg,
                                    url,
                                    filename,
                                    finRequest
                            )
                        } else {
                            XLogger.logDownloadResult(true, appId, url, file?.name, null)
                            // Hands the subpackage file to the manager through the subpackage
                            // variant of the notify helper.
                            cacheDownloadedFile2(finRequest, file!!)
                        }
                    }
                } else {
                    // The message comes from the parsed body error, then the reason phrase, then
                    // "".
                    val errorMessage = (response.body()?.string().getResponseError()?.error
                            ?: response.message()).orEmpty()
                    XLogger.logDownloadResult(false, appId, url, null, errorMessage)
                    retrySubpackageDownload(
                            -6,
                            errorMessage,
                            appId,
                            appVersion,
                            sequence,
                            appType,
                            md5,
                            gray,
                            frameworkVersion,
                            groupId,
                            targetPkg,
                            url,
                            filename,
                            finRequest
                    )
                    //上报错误日志
                    reportEvent(
                            appId,
                            appVersion,
                            sequence,
                            appType,
                            gray,
                            frameworkVersion,
                            groupId,
                            url,
                            errorMessage
                    )
                }
            }
        }
        )
    }

    /**
     * Same scheme as retryAppletDownload: the manager gets the error and a block that reruns
     * performSubpackageDownload with the same package and file name and the request it supplies.
     */
    private fun retrySubpackageDownload(
            errCode: Int,
            errMsg: String,
            appId: String,
            appVersion: String,
            sequence: Int,
            appType: String,
            md5: String,
            gray: Boolean,
            frameworkVersion: String,
            groupId: String,
            targetPkg: Package,
            url: String,
            filename: String,
            finRequest: FinRequest<File>
    ) {
        finRequestManager.notifyFailure(
                errCode,
                errMsg,
                finRequest
        ) {
            performSubpackageDownload(
                    appId,
                    appVersion,
                    sequence,
                    appType,
                    md5,
                    gray,
                    frameworkVersion,
                    groupId,
                    targetPkg,
                    url,
                    filename,
                    it
            )
        }
    }

    /**
     * Sends nothing unless appType is exactly "release", so failures of other types are only
     * logged. The report also carries storeConfig.apiServer and the current time in milliseconds.
     */
    private fun reportEvent(
            appId: String,
            appVersion: String,
            sequence: Int,
            appType: String,
            gray: Boolean,
            frameworkVersion: String,
            groupId: String,
            url: String,
            errorMessage: String
    ) {
        if (appType == "release") {
            eventRecorder.reportAccessException(
                    appId,
                    appVersion,
                    sequence,
                    gray,
                    frameworkVersion,
                    groupId,
                    storeConfig.apiServer,
                    url,
                    errorMessage,
                    System.currentTimeMillis()
            )
        }
    }

}
