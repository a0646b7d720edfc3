/*
 * Fetches the latest framework package description for a store, downloads the zip unless a local
 * archive with the same version and MD5 already exists, and extracts it into a per-version
 * directory. Control runs getFramework → requestFrameworkInfo (plain or encrypted endpoint) →
 * checkFrameworkUpdate → enqueueDownload → downloadFramework, where retryDownload can re-enter
 * downloadFramework, and then unzipFramework → UnzipTask. Every download made through one instance
 * shares the lazy OkHttp client and the lazy FinRequestManager. Progress is reported as named
 * states to the optional tracker. Failed info requests and failed network downloads are reported
 * as access exceptions for release applets only. The caller hears the outcome through the success
 * and failure lambdas, which run from network, doAsync or unzip callbacks rather than the calling
 * thread.
 */
package com.syvonix.lib.applet.framework

import android.app.Application
import android.content.Context
import android.os.AsyncTask
import android.webkit.URLUtil
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.db.entity.FinApplet
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import retrofit2.Call as RetrofitCall
import retrofit2.Callback as RetrofitCallback
import retrofit2.Response as RetrofitResponse
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.main.event.AppletEventCallback
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.api.store.AppletApiProvider
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.EncryptInfo
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.rest.model.getResponseError
import com.syvonix.lib.applet.request.FinRequest
import com.syvonix.lib.applet.request.FinRequestManager
import com.syvonix.lib.applet.ui.util.addCommonHeaders
import com.syvonix.lib.applet.ui.util.addHttpLoggingInterceptor
import com.syvonix.lib.applet.ui.util.doAsync
import com.syvonix.lib.applet.ui.util.setCookieJar
import com.syvonix.lib.applet.ui.util.sslSocketCompat
import com.syvonix.lib.applet.utils.FileUtils
import com.syvonix.lib.applet.utils.HashUtils
import com.syvonix.lib.applet.utils.IOUtils
import com.syvonix.lib.applet.utils.StorageUtil
import com.syvonix.lib.applet.utils.UnzipListener
import com.syvonix.lib.applet.utils.ZipUtils

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * application resolves storage paths, finAppConfig supplies only the debug flag, and
 * finStoreConfig supplies server, keys, store name and the encryption choice. A null tracker skips
 * every state report without affecting the flow.
 */
internal class FrameworkManager(
    private val application: Application,
    private val finAppConfig: FinAppConfig,
    private val finStoreConfig: FinStoreConfig,
    private val tracker: AppletEventCallback? = null
) {

    /**
     * Built on the first download with 100-second connect, read and write timeouts; the debug flag
     * from finAppConfig is handed to the logging interceptor setup.
     */
    private val client by lazy {
        OkHttpClient.Builder()
            .connectTimeout(100, TimeUnit.SECONDS)
            .readTimeout(100, TimeUnit.SECONDS)
            .writeTimeout(100, TimeUnit.SECONDS)
            .addHttpLoggingInterceptor(finAppConfig.isDebugMode)
            .sslSocketCompat()
            .setCookieJar()
            .build()
    }

    /**
     * Created on first use and shared by enqueueDownload, dispatchFileRequest and retryDownload,
     * so all downloads of this instance go through one manager.
     */
    private val finRequestManager by lazy(DownloaderFactory)

    /**
     * Null String fields of the applet become empty strings before the request, while sequence and
     * inGrayRelease pass through unchanged; stateFlag only travels to tracker reports.
     */
    fun getFramework(
        finApplet: FinApplet,
        stateFlag: Boolean,
        onSuccess: (frameworkInfo: FrameworkInfo) -> Unit,
        onFailure: (statusCode: String?) -> Unit
    ) {
        requestFrameworkInfo(
            finApplet.id.orEmpty(),
            finApplet.version.orEmpty(),
            finApplet.sequence,
            finApplet.appletType.orEmpty(),
            finApplet.inGrayRelease,
            finApplet.groupId.orEmpty(),
            finApplet.frameworkVersion.orEmpty(),
            stateFlag,
            onSuccess,
            onFailure
        )
    }

    /**
     * Most applet fields are carried only for reportFrameworkEvent. groupId also goes into the
     * info request and the download header. frameworkVersion is the applet's current one and is
     * used only in reports, while the version to fetch comes from the server response.
     */
    private fun requestFrameworkInfo(
        appletId: String,
        appletVersion: String,
        sequence: Int,
        appletType: String,
        inGrayRelease: Boolean,
        groupId: String,
        frameworkVersion: String,
        stateFlag: Boolean,
        successCallback: (frameworkInfo: FrameworkInfo) -> Unit,
        failureCallback: (statusCode: String?) -> Unit
    ) {
        // Shared by both API branches: it validates the returned info, then either downloads and
        // unzips, or reports success at once when the local archive is already current.
        val frameworkInfoHandler: (frameworkInfo: FrameworkInfo?) -> Unit = { frameworkInfo ->
            if (frameworkInfo == null || frameworkInfo.version.isNullOrBlank()) {
                // A null info or a blank version ends the flow with fixed failure text before any
                // file work.
                failureCallback("基础库版本号无效")
            } else {
                // The force-unwrap holds because the branch above already rejected a null or blank
                // version.
                val version = frameworkInfo.version!!
                var downUrl = frameworkInfo.downUrl

                // A blank download URL also fails here; enqueueDownload repeats the check,
                // reporting code -1.
                if (downUrl.isBlank()) {
                    failureCallback("基础库下载地址无效")
                } else {

                    // The directory scan runs inside doAsync, so everything below continues inside
                    // the completion lambda. isUpdate is false only when a file for this version
                    // exists and its MD5 equals downMd5.
                    checkFrameworkUpdate(version, frameworkInfo.downMd5) { isUpdate ->
                        if (isUpdate) {
                            //非网络地址时拼接服务器地址前缀
                            if (!URLUtil.isNetworkUrl(downUrl)) {
                                // The server prefix is concatenated directly with no separator
                                // added, the same way the report URL below is built; absolute http
                                // or https URLs are kept as they are.
                                downUrl = finStoreConfig.getApiServer() + downUrl
                            }

                            val frameworkArchivesPath =
                                StorageUtil.getFrameworkArchivesPath(application, finStoreConfig.getStoreName())

                            tracker?.onStateChanged("download_framework_start", stateFlag)

                            // The zip is written to the store's archives directory under a name
                            // built from the server's version and framework sequence; the applet
                            // fields ride along only for failure reports.
                            enqueueDownload(
                                downUrl,
                                frameworkInfo.downMd5,
                                version,
                                frameworkInfo.sequence,
                                frameworkArchivesPath,
                                appletId,
                                appletVersion,
                                sequence,
                                appletType,
                                inGrayRelease,
                                groupId,
                                object : FinCallback<File> {
                                    // Runs after a download was written and passed the MD5 check,
                                    // or skipped it when downMd5 was empty; the caller hears of
                                    // success only after extraction.
                                    override fun onSuccess(result: File) {
                                        FinAppTrace.d(TAG, "downloadFramework onSuccess")
                                        tracker?.onStateChanged("download_framework_done", stateFlag)
                                        tracker?.onStateChanged("unzip_framework_start", stateFlag)

                                        // UnzipTask looks the archive up again by version in the
                                        // store directory rather than using result. The names from
                                        // buildArchiveFileName and matchesFrameworkFile must
                                        // therefore stay in step.
                                        unzipFramework(frameworkInfo, object : UnzipCallback {
                                            override fun onFailure() {
                                                failureCallback("基础库解压失败")
                                            }

                                            override fun onSuccess() {
                                                tracker?.onStateChanged("unzip_framework_done", stateFlag)

                                                successCallback.invoke(frameworkInfo)
                                            }
                                        })
                                    }

                                    // Reached for a blank URL and for download failures that
                                    // finRequestManager passes on; the code is only logged, and
                                    // only the message reaches the caller.
                                    override fun onError(code: Int, error: String) {
                                        FinAppTrace.e(TAG, "downloadFramework : $code, $error")
                                        failureCallback.invoke(error)
                                    }

                                    // Progress updates are ignored.
                                    override fun onProgress(status: Int, info: String) {
                                    }

                                }
                            )

                        } else {
                            // The existing archive is reused: no download and no unzip run, and
                            // the caller receives the info directly.
                            successCallback.invoke(frameworkInfo)
                        }
                    }
                }
            }
        }

        // encryptServerData selects the encrypted V2 endpoint. Both branches feed the same handler
        // and report failures the same way.
        val useV2 = finStoreConfig.encryptServerData
        // A fresh random id is created for each request. The V2 branch accepts only a decrypted
        // payload that echoes this id back, which ties the response to this request.
        val uuid = UUID.randomUUID().toString()

        tracker?.onStateChanged("get_framework_info_start", stateFlag)

        if (useV2) {
            val api = AppletApiProvider.getAltApi()
            val storeConfig = gSon.toJson(finStoreConfig)
            // Both endpoints receive the whole store config serialized to JSON, an empty second
            // argument, the groupId and the same sdkVersion string.
            val call = api.getLatestFrameworkInfoV2(
                storeConfig,
                "",
                groupId,
                sdkVersion = "2.38.3",
                uuid = uuid
            )

            call.enqueue(object : RetrofitCallback<ApiResponse<EncryptInfo<FrameworkInfo>>> {

                override fun onResponse(
                    call: RetrofitCall<ApiResponse<EncryptInfo<FrameworkInfo>>>,
                    response: RetrofitResponse<ApiResponse<EncryptInfo<FrameworkInfo>>>
                ) {
                    if (response.isSuccessful) {
                        // A successful HTTP status is taken to carry a body. Its encrypted data is
                        // decrypted with the SDK secret into an envelope that holds a uuid and the
                        // FrameworkInfo.
                        val result = response.body() as ApiResponse<EncryptInfo<FrameworkInfo>>
                        tracker?.onStateChanged("get_framework_info_done", stateFlag)

                        val data = result.data?.decryptInfo<FrameworkInfo>(
                            finStoreConfig.getSdkSecret(),
                            FrameworkInfo::class.java
                        )

                        // Fails when there is no data, decryption yields null, or the uuid is
                        // missing or different. For example, a payload that decrypts but carries
                        // another request's uuid is rejected.
                        if (data?.uuid == uuid) {

                            frameworkInfoHandler.invoke(data.data)
                        } else {
                            failureCallback("数据解密失败")
                        }
                    } else {
                        FinAppTrace.d("RestUtil", "response is not successful:$response")

                        // Builds the error text from the response: a non-blank error field parsed
                        // from the error body wins; otherwise the raw body string is used, which
                        // may be null.
                        val msg = response.errorBody()?.string()
                        val error = getResponseError(msg)?.error
                        val finalMessage =
                            error?.takeUnless { it.isBlank() }
                                ?: msg
                        val throwable = Throwable(finalMessage)
                        FinAppTrace.e(TAG, "getFramework : ${throwable.localizedMessage}")
                        // The caller gets fixed text, while the detailed server message goes only
                        // to the log and to the release-only report against the latest-basic-pack
                        // URL.
                        failureCallback.invoke("基础库详情接口请求失败")
                        reportFrameworkEvent(
                            appletId, appletVersion, sequence,
                            appletType, inGrayRelease, frameworkVersion, groupId,
                            "${finStoreConfig.getApiServer()}runtime/latest-basic-pack",
                            throwable.message.orEmpty()
                        )
                    }
                }

                // Transport failures such as timeouts or no connection fail the caller and are
                // reported with the exception message.
                override fun onFailure(call: RetrofitCall<ApiResponse<EncryptInfo<FrameworkInfo>>>, t: Throwable) {
                    FinAppTrace.d("RestUtil", "request onFailure:${t.localizedMessage}")

                    FinAppTrace.e(TAG, "getFramework : ${t.localizedMessage}")
                    failureCallback.invoke("基础库详情接口请求失败")
                    reportFrameworkEvent(
                        appletId, appletVersion, sequence,
                        appletType, inGrayRelease, frameworkVersion, groupId,
                        "${finStoreConfig.getApiServer()}runtime/latest-basic-pack",
                        t.message.orEmpty()
                    )
                }

            })

        } else {
            // In the plain branch the response data goes straight to the handler, so a missing
            // data field fails there as an invalid version.
            val api = AppletApiProvider.getApi()
            val storeConfig = gSon.toJson(finStoreConfig)
            val call = api.getLatestFrameworkInfo(
                storeConfig, "", groupId, sdkVersion = "2.38.3"
            )

            call.enqueue(object : RetrofitCallback<ApiResponse<FrameworkInfo>> {

                override fun onResponse(
                    call: RetrofitCall<ApiResponse<FrameworkInfo>>,
                    response: RetrofitResponse<ApiResponse<FrameworkInfo>>
                ) {
                    if (response.isSuccessful) {
                        val result = response.body() as ApiResponse<FrameworkInfo>

                        tracker?.onStateChanged("get_framework_info_done", stateFlag)

                        frameworkInfoHandler.invoke(result.data)

                    } else {
                        // The error text is built and reported the same way as in the V2 branch.
                        FinAppTrace.d("RestUtil", "response is not successful:$response")

                        val msg = response.errorBody()?.string()
                        val error = getResponseError(msg)?.error
                        val finalMessage =
                            error?.takeUnless { it.isBlank() }
                                ?: msg
                        val throwable = Throwable(finalMessage)
                        FinAppTrace.e(TAG, "getFramework : ${throwable.localizedMessage}")
                        failureCallback.invoke("基础库详情接口请求失败")
                        reportFrameworkEvent(
                            appletId, appletVersion, sequence,
                            appletType, inGrayRelease, frameworkVersion, groupId,
                            "${finStoreConfig.getApiServer()}runtime/latest-basic-pack",
                            throwable.message.orEmpty()
                        )
                    }
                }

                override fun onFailure(call: RetrofitCall<ApiResponse<FrameworkInfo>>, t: Throwable) {
                    FinAppTrace.d("RestUtil", "request onFailure:${t.localizedMessage}")

                    FinAppTrace.e(TAG, "getFramework : ${t.localizedMessage}")
                    failureCallback.invoke("基础库详情接口请求失败")
                    reportFrameworkEvent(
                        appletId, appletVersion, sequence,
                        appletType, inGrayRelease, frameworkVersion, groupId,
                        "${finStoreConfig.getApiServer()}runtime/latest-basic-pack",
                        t.message.orEmpty()
                    )
                }

            })

        }
    }

    /**
     * Scans the store's archives directory inside doAsync and answers through onComplete exactly
     * once. Only the first file that matches the version decides. The same MD5 gives false; a
     * different MD5 gives true, so framework-1.2.0-3.zip with a stale hash forces a fresh
     * download. A missing or empty directory, or no match, gives true.
     */
    fun checkFrameworkUpdate(frameworkVersion: String, downMd5: String, onComplete: (isUpdate: Boolean) -> Unit) {
        FinAppTrace.d(TAG, "checkFrameworkUpdate : $frameworkVersion")

        doAsync {
            val storeDirPath = StorageUtil.getFrameworkArchivesPath(application, finStoreConfig.getStoreName())
            val frameworkDir = File(storeDirPath)
            var isUpdate = true

            // listFiles returns null when the path is not an existing directory, which counts as
            // needing an update.
            val files = frameworkDir.listFiles()
            if (!files.isNullOrEmpty()) {
                for (file in files) {
                    if (matchesFrameworkFile(file.name, frameworkVersion)) {
                        if (FileUtils.getFileMd5(file) == downMd5) {
                            FinAppTrace.d(TAG, "A framework with the same version already exists!")
                            isUpdate = false
                            onComplete.invoke(isUpdate)
                        } else {
                            FinAppTrace.d(TAG, "A framework with the same version md5 check failed")
                            onComplete.invoke(isUpdate)
                        }
                        // Returning here keeps the final onComplete call below from firing a
                        // second time.
                        return@doAsync
                    }
                }
            }

            onComplete.invoke(isUpdate)
        }
    }

    /**
     * Builds the OkHttp request with the SDK's common headers plus an organId header, and wraps it
     * with its URL and callback in a FinRequest. finRequestManager decides when the supplied
     * lambda starts the actual download.
     */
    private fun enqueueDownload(
        url: String,
        downMd5: String,
        frameworkVersion: String,
        frameworkSequence: Int,
        archivePath: String,
        appletId: String,
        appletVersion: String,
        sequence: Int,
        appletType: String,
        inGrayRelease: Boolean,
        groupId: String,
        callback: FinCallback<File>
    ) {
        if (url.isBlank()) {
            callback.onError(-1, "基础库下载地址无效")
            return
        }
        val request = Request.Builder().addCommonHeaders(
            finStoreConfig.getSdkKey(),
            finStoreConfig.getFingerprint(),
            finStoreConfig.getCryptType()
        ).addHeader("organId", groupId)
            .url(url)
            .build()
        val finRequest =
            FinRequest<File>(
                url,
                request, callback
            )
        finRequestManager.enqueue(
            finRequest,
            { downloadFramework(url, downMd5, frameworkVersion, frameworkSequence, archivePath, appletId, appletVersion, sequence, appletType, inGrayRelease, groupId, finRequest) })
    }

    /**
     * Performs one HTTP attempt with the shared client and routes every outcome. A written and
     * checked file goes to dispatchFileRequest. Each failure goes to retryDownload with its own
     * code: -2 transport error, -3 file not written, -4 MD5 mismatch, -5 non-200 status, -6
     * exception while creating or enqueueing the call.
     */
    private fun downloadFramework(
        url: String,
        downMd5: String,
        frameworkVersion: String,
        frameworkSequence: Int,
        archivePath: String,
        appletId: String,
        appletVersion: String,
        sequence: Int,
        appletType: String,
        inGrayRelease: Boolean,
        groupId: String,
        finRequest: FinRequest<File>
    ) {
        try {
            val call = client.newCall(finRequest.request)
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    val errorMsg = e.message ?: ""
                    FinAppTrace.d(TAG, "onFailure message : $errorMsg")

                    // The retry is started first and the report second; only transport errors and
                    // non-200 statuses are reported as access exceptions.
                    retryDownload(
                        -2,
                        "基础库下载失败，$errorMsg",
                        url,
                        downMd5,
                        frameworkVersion,
                        frameworkSequence,
                        archivePath,
                        appletId,
                        appletVersion,
                        sequence,
                        appletType,
                        inGrayRelease,
                        groupId,
                        finRequest
                    )

                    reportFrameworkEvent(
                        appletId, appletVersion, sequence,
                        appletType, inGrayRelease, frameworkVersion, groupId,
                        url, errorMsg
                    )
                }

                override fun onResponse(call: Call, response: Response) {
                    val code = response.code()
                    FinAppTrace.d(TAG, code.toString())
                    // Only exactly 200 counts as success; any other status, including other 2xx
                    // codes, is retried as -5.
                    if (code == 200) {
                        val archivesDir = File(
                            StorageUtil
                                .getFrameworkArchivesPath(application, finStoreConfig.getStoreName())
                        )
                        // The archives directory must exist before FileOutputStream can create the
                        // file. If mkdirs does not create it, the failure surfaces as an
                        // IOException below and becomes a -3 retry.
                        if (!archivesDir.exists()) {
                            try {
                                archivesDir.mkdirs()
                            } catch (ex: Exception) {
                                ex.printStackTrace()
                            }

                        }
                        // The name always has the sequence form here because frameworkSequence is
                        // non-null: version 1.2.0 with sequence 3 gives
                        // archivePath/framework-1.2.0-3.zip. An existing file with that name is
                        // overwritten.
                        val filePath =
                            buildArchivePath(
                                archivePath,
                                buildArchiveFileName(frameworkVersion, frameworkSequence)
                            )
                        var baos: FileOutputStream? = null
                        var inputStream: InputStream? = null
                        var archiveFile: File? = null
                        try {
                            inputStream = response.body()!!.byteStream()
                            archiveFile = File(filePath)
                            baos = FileOutputStream(archiveFile)
                            // Copies in 4 KB chunks until read returns -1; a zero-length read just
                            // loops again.
                            val buf = ByteArray(4096)
                            var len: Int = inputStream.read(buf)
                            while (len >= 0) {
                                baos.write(buf, 0, len)
                                len = inputStream.read(buf)
                            }
                            baos.flush()
                        } catch (e: IOException) {
                            e.printStackTrace()
                            archiveFile?.delete()
                            archiveFile = null
                        } finally {
                            // Both streams are closed whether or not the copy finished.
                            IOUtils.closeQuietly(inputStream, baos)
                        }

                        if (archiveFile == null) {
                            retryDownload(
                                -3,
                                "基础库下载失败，基础库文件不存在",
                                url,
                                downMd5,
                                frameworkVersion,
                                frameworkSequence,
                                archivePath,
                                appletId,
                                appletVersion,
                                sequence,
                                appletType,
                                inGrayRelease,
                                groupId,
                                finRequest
                            )
                        } else {
                            // An empty expected MD5 skips verification, so the written file is
                            // accepted as it is.
                            if (downMd5.isNotEmpty() && FileUtils.getFileMd5(archiveFile) != downMd5) {
                                retryDownload(
                                    -4,
                                    "基础库下载失败，MD5校验失败",
                                    url,
                                    downMd5,
                                    frameworkVersion,
                                    frameworkSequence,
                                    archivePath,
                                    appletId,
                                    appletVersion,
                                    sequence,
                                    appletType,
                                    inGrayRelease,
                                    groupId,
                                    finRequest
                                )
                            } else {
                                dispatchFileRequest(finRequest, archiveFile)
                            }
                        }
                    } else {
                        // For non-200 statuses the HTTP reason phrase becomes the error text, or
                        // an empty string when there is none.
                        val errMsg = response.message().orEmpty()
                        FinAppTrace.d(TAG, errMsg)

                        retryDownload(
                            -5,
                            "基础库下载失败，$errMsg",
                            url,
                            downMd5,
                            frameworkVersion,
                            frameworkSequence,
                            archivePath,
                            appletId,
                            appletVersion,
                            sequence,
                            appletType,
                            inGrayRelease,
                            groupId,
                            finRequest
                        )

                        reportFrameworkEvent(
                            appletId, appletVersion, sequence,
                            appletType, inGrayRelease, frameworkVersion, groupId,
                            url, errMsg
                        )
                    }
                }

            })
        } catch (e: Exception) {
            // Catches exceptions thrown synchronously while creating or enqueueing the call. These
            // are retried as -6 but are not reported.
            e.printStackTrace()
            val errorMsg = e.localizedMessage
            FinAppTrace.d(TAG, errorMsg)

            retryDownload(
                -6,
                "基础库下载失败，$errorMsg",
                url,
                downMd5,
                frameworkVersion,
                frameworkSequence,
                archivePath,
                appletId,
                appletVersion,
                sequence,
                appletType,
                inGrayRelease,
                groupId,
                finRequest
            )
        }
    }

    /**
     * Hands the file to finRequestManager as the result of this request; the 10 is passed through
     * unchanged.
     */
    private fun dispatchFileRequest(
        finRequest: FinRequest<File>,
        file: File
    ) {
        finRequestManager.notifySuccess(finRequest, file, 10)
    }

    /**
     * Hands the failure to finRequestManager with a lambda that restarts downloadFramework for
     * whatever request the manager supplies next. Every retry therefore reuses the same URL, MD5,
     * file name and report fields.
     */
    private fun retryDownload(
        code: Int,
        msg: String,
        url: String,
        downMd5: String,
        frameworkVersion: String,
        frameworkSequence: Int,
        archivePath: String,
        appletId: String,
        appletVersion: String,
        sequence: Int,
        appletType: String,
        inGrayRelease: Boolean,
        groupId: String,
        finRequest: FinRequest<File>
    ) {
        finRequestManager.notifyFailure(
            code, msg, finRequest,
            { nextFinRequest ->
                downloadFramework(
                    url,
                    downMd5,
                    frameworkVersion,
                    frameworkSequence,
                    archivePath,
                    appletId,
                    appletVersion,
                    sequence,
                    appletType,
                    inGrayRelease,
                    groupId,
                    nextFinRequest
                )
            })
    }

    /**
     * Runs UnzipTask on AsyncTask's shared thread-pool executor rather than the default serial
     * queue, so extraction can run alongside other tasks. The callback may be null.
     */
    fun unzipFramework(frameworkInfo: FrameworkInfo, callback: UnzipCallback?) {
        UnzipTask(
            application,
            finStoreConfig,
            frameworkInfo,
            callback
        ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * A null sequence gives framework-{version}.zip; otherwise negative sequences are clamped to
     * 0. For example, ("1.2.0", 3) gives framework-1.2.0-3.zip and ("1.2.0", -1) gives
     * framework-1.2.0-0.zip, the same form UnzipTask tries first.
     */
    fun buildArchiveFileName(frameworkVersion: String, sequence: Int?): String {
        return if (sequence == null) {
            "framework-$frameworkVersion.zip"
        } else {
            "framework-$frameworkVersion-${Math.max(sequence, 0)}.zip"
        }
    }

    /**
     * Joins with a single slash and no normalization: ("/a", "f.zip") gives "/a/f.zip".
     */
    fun buildArchivePath(archivePath: String, archiveFileName: String): String {
        return "$archivePath/$archiveFileName"
    }

    // 仅正式版小程序上报
    private fun reportFrameworkEvent(
        appletId: String,
        appletVersion: String,
        sequence: Int,
        appletType: String,
        inGrayRelease: Boolean,
        frameworkVersion: String,
        groupId: String,
        url: String,
        errorMsg: String
    ) {
        // Any other type returns without reporting, including the empty string that getFramework
        // makes from a null appletType.
        if (appletType != "release") {
            return
        }
        // The report also carries the API server and the current time in milliseconds, so it
        // records when the report was made.
        eventRecorder.reportAccessException(
            appletId, appletVersion, sequence, inGrayRelease, frameworkVersion, groupId,
            finStoreConfig.getApiServer(), url, errorMsg, System.currentTimeMillis()
        )
    }

    /**
     * Extracts the archive on an AsyncTask background thread. archivePath is the per-version
     * extraction directory, and storeDirPath is the directory that holds the zip files.
     */
    private class UnzipTask constructor(
        context: Context,
        finStoreConfig: FinStoreConfig,
        private val frameworkInfo: FrameworkInfo,
        private val unzipCallback: UnzipCallback?
    ) : AsyncTask<String, Void, Boolean>() {

        private val archivePath: String
        private val storeDirPath: String

        /**
         * Both paths are resolved once, at construction, on the thread that creates the task.
         */
        init {
            archivePath = StorageUtil.getFrameworkDir(context, finStoreConfig.getStoreName(), frameworkInfo.version).absolutePath
            storeDirPath = StorageUtil.getFrameworkArchivesPath(context, finStoreConfig.getStoreName())
        }

        /**
         * Picks the archive in this order: the exact framework-{version}-{max(sequence,0)}.zip,
         * then any file matchesFrameworkFile accepts, or the first listed file when the version is
         * blank. Returns false without calling unzipCallback when the directory is missing or
         * empty or nothing matches; otherwise it returns true once ZipUtils.unzip returns.
         */
        override fun doInBackground(vararg params: String): Boolean {
            val frameworkDir = File(storeDirPath)
            val files = if (frameworkDir.exists()) frameworkDir.listFiles() else null

            val file =
                if (!files.isNullOrEmpty()) {
                    val frameworkFile = if (frameworkInfo.version.isNotBlank()) {
                        files.firstOrNull { it.name == "framework-${frameworkInfo.version}-${Math.max(frameworkInfo.sequence, 0)}.zip" }
                            ?: files.firstOrNull { matchesFrameworkFile(it.name, frameworkInfo.version) }
                    } else {
                        files[0]
                    }
                    frameworkFile
                } else null

            file ?: return false

            FinAppTrace.d(TAG, "unzip start")

            // The third argument is a hash of a fixed prefix plus the version. The listener, not
            // the return value, reports the outcome to unzipCallback.
            ZipUtils.unzip(
                file.absolutePath,
                archivePath, HashUtils.hash(
                    "miniprogram"
                            + frameworkInfo.version
                ),
                null,
                object : UnzipListener {
                    override fun onStarted() {
                        FinAppTrace.d(TAG, "onStarted")
                    }

                    override fun onFailure(msg: String?) {
                        FinAppTrace.d(TAG, "onFailure : $msg")
                        unzipCallback?.onFailure()
                    }

                    override fun onSuccess() {
                        FinAppTrace.d(TAG, "onSuccess")
                        unzipCallback?.onSuccess()
                    }
                })

            return true
        }

        /**
         * onPostExecute runs on the main thread after doInBackground and forwards the result to
         * onUnzipFinished.
         */
        override fun onPostExecute(result: Boolean) {
            onUnzipFinished(result)
        }

        protected fun onUnzipFinished(result: Boolean) {

        }
    }

    /**
     * Implemented in requestFrameworkInfo to continue the flow after extraction; UnzipTask calls
     * it from inside the ZipUtils listener.
     */
    interface UnzipCallback {
        fun onSuccess()
        fun onFailure()
    }

    /**
     * Holds static helpers shared by the manager and by the nested UnzipTask, which cannot reach
     * instance members.
     */
    companion object FrameworkFileMatcher {

        private const val TAG = "FrameworkManager"

        /**
         * Accepts framework-{version}.zip, or any name whose text before the last dash is
         * framework-{version}; version 1.2.0 matches framework-1.2.0-3.zip. A version that
         * contains a dash still works because only the last dash is cut. The second form does not
         * check the .zip ending.
         */
        fun matchesFrameworkFile(fileName: String, frameworkVersion: String): Boolean {
            return fileName == "framework-$frameworkVersion.zip" // framework-{version}.zip
                    || fileName.substringBeforeLast("-") == "framework-$frameworkVersion" // framework-{version}-{sequence}.zip
        }
    }

    /**
     * This Function0 is the initializer handed to lazy, so each FrameworkManager builds its own
     * FinRequestManager on first use.
     */
    private object DownloaderFactory : Function0<FinRequestManager<File>> {
        override fun invoke(): FinRequestManager<File> {
            return FinRequestManager()
        }

    }

}
