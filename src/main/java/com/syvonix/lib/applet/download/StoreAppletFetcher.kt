/*
 * Fetches applet metadata from the store server and turns it into FinApplet objects, using a plain
 * or an encrypted endpoint according to finStoreConfig.encryptServerData. fetchAppletVersion and
 * fetchAppletInfo enqueue Retrofit calls whose replies are handled by StoreAppletCallback or
 * EncryptedAppletCallback. loadAppletVersion builds the same requests but runs them on the calling
 * thread through handlePlainResponse or handleEncryptedResponse, then returns a LoadResult.
 * Successful replies reach onSuccess with a FinApplet, taken from the server payload or from
 * cacheApplet when the payload is empty. HTTP errors and transport failures go to onError and to
 * reportAppletEvent, which drops every applet type except "release".
 */
package com.syvonix.lib.applet.download

import android.app.Application
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.store.AppletApiProvider
import com.syvonix.lib.applet.db.filestore.AppletManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.main.load.LoadResult
import com.syvonix.lib.applet.modules.common.DeviceInfo
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.AppletInfoReq
import com.syvonix.lib.applet.rest.model.AppletInfoReqExt
import com.syvonix.lib.applet.rest.model.AppletInfoVersionReq
import com.syvonix.lib.applet.rest.model.EncryptInfo
import com.syvonix.lib.applet.rest.model.Exp
import com.syvonix.lib.applet.rest.model.FinStoreApp
import com.syvonix.lib.applet.rest.model.GrayAppletVersionConfig
import com.syvonix.lib.applet.rest.model.GrayAppletVersionReq
import com.syvonix.lib.applet.rest.model.getResponseError
import com.syvonix.lib.applet.ui.util.doAsync
import com.syvonix.lib.applet.ui.util.isNullOrLessThan
import com.syvonix.lib.applet.ui.util.orDefault
import com.syvonix.lib.applet.ui.util.MainHandler
import java.net.SocketTimeoutException
import java.util.UUID

/**
 * Holds the application, the SDK-wide FinAppConfig (read here only for userId) and the store
 * FinStoreConfig. The store config's apiServer, sdkSecret, cryptType and encryptServerData shape
 * every request, and the whole config is serialized with gSon and sent with each call.
 */
class StoreAppletFetcher(
    private val application: Application,
    private val finAppConfig: FinAppConfig,
    private val finStoreConfig: FinStoreConfig
) {
    /**
     * Computed from DeviceInfo on first access, then reused for every request made by this
     * instance.
     */
    private val deviceId: String by lazy {
        DeviceInfo(application).getDeviceId()
    }

    /**
     * Resolved through AppletManager.getOrCreate on each access rather than stored. Its
     * appletStore is handed to toFinApplet whenever a payload is converted.
     */
    private val storeManager: AppletManager
        get() = AppletManager.getOrCreate(application)

    /**
     * Asynchronous version lookup. The review endpoint runtime/app/{appId}/{sequence} is used only
     * when appType is exactly "review" and sequence passes the !isNullOrLessThan(0) check. Every
     * other case, including "release", goes to runtime/gray-release/app with grayAppletVersions,
     * where null becomes an empty list. Results arrive later through onSuccess or onError from the
     * Retrofit callback, not before this method returns.
     */
    fun fetchAppletVersion(
        appId: String, appType: String, sequence: Int?, cacheApplet: FinApplet?,
        grayAppletVersions: List<GrayAppletVersionConfig>?,
        onSuccess: (FinApplet) -> Unit, onError: (ApiError) -> Unit
    ) {
        // One UUID per call. Only the encrypted branches put it in the request, and
        // EncryptedAppletCallback compares it with the uuid inside the decrypted reply.
        val uuid = UUID.randomUUID().toString()
        if (appType == "review" && !sequence.isNullOrLessThan(0)) {
            if (finStoreConfig.encryptServerData) {
                val api = AppletApiProvider.getAltApi()
                // Used only to build the fallback report URL (apiServer + url) for failure events.
                // The request itself is built by getEncryptedAppletVersionInfo.
                val url = "runtime/app/$appId/$sequence"
                // The sequence!! relies on the branch condition. uuid is assigned before
                // generateSign is called, so the request already holds it when signing runs.
                val info = AppletInfoVersionReq(appId, sequence!!, finAppConfig.userId).also {
                    it.uuid = uuid
                    it.generateSign(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
                }
                // Sends the JSON form of FinStoreConfig and deviceId together with the signed
                // request body.
                val call = api.getEncryptedAppletVersionInfo(
                    gSon.toJson(finStoreConfig), deviceId, info
                )
                enqueueEncryptedRequest(
                    appId, appType, sequence, cacheApplet,
                    url, call, uuid, onSuccess, onError
                )
            } else {
                // The plain review path sends no signed body; appId and sequence are passed
                // directly as call arguments.
                val api = AppletApiProvider.getApi()
                val url = "runtime/app/$appId/$sequence"
                val call = api.getAppletInfo(
                    gSon.toJson(finStoreConfig), deviceId, appId, sequence!!
                )
                enqueuePlainRequest(
                    appId, appType, sequence, cacheApplet,
                    url, call, onSuccess, onError
                )
            }
        } else {
            if (finStoreConfig.encryptServerData) {
                val api = AppletApiProvider.getAltApi()
                // Gray-release request with an empty Exp(). The encrypted variant signs with
                // generateSignV2, while the plain branch below uses generateSign.
                val info = GrayAppletVersionReq(
                    appId, grayAppletVersions ?: emptyList(), Exp()
                ).also {
                    it.uuid = uuid
                    it.generateSignV2(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
                }
                // cacheApplet?.hashcode is null when there is no cached applet. When the reply has
                // no data, the callback falls back to cacheApplet and stamps it with the response
                // hashcode.
                val call = api.getEncryptedGrayAppletVersion(
                    gSon.toJson(finStoreConfig), deviceId, cacheApplet?.hashcode, info
                )
                val url = "runtime/gray-release/app"
                enqueueEncryptedRequest(
                    appId, appType, sequence, cacheApplet,
                    url, call, uuid, onSuccess, onError
                )
            } else {
                val api = AppletApiProvider.getApi()
                // No uuid is set here, because StoreAppletCallback never checks one.
                val info = GrayAppletVersionReq(appId, grayAppletVersions ?: emptyList(), Exp()).also {
                    it.generateSign(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
                }
                val call = api.getGrayAppletInfo(
                    gSon.toJson(finStoreConfig),
                    deviceId,
                    cacheApplet?.hashcode,
                    info
                )
                val url = "runtime/gray-release/app"
                enqueuePlainRequest(
                    appId, appType, sequence, cacheApplet,
                    url, call, onSuccess, onError
                )
            }
        }
    }

    /**
     * Asynchronous lookup by codeId plus mopQrCodeSign. codeId is also used as the applet id in
     * failure reports. sequence is always passed as null, so reports carry sequence.orDefault(-1),
     * and the report URL is always the gray-release path.
     */
    fun fetchAppletInfo(
        codeId: String, appType: String, mopQrCodeSign: String, cacheApplet: FinApplet?,
        onSuccess: (FinApplet) -> Unit, onError: (ApiError) -> Unit
    ) {
        val uuid = UUID.randomUUID().toString()
        if (finStoreConfig.encryptServerData) {
            val api = AppletApiProvider.getAltApi()
            // AppletInfoReq carries apiServer, codeId, an empty list, a single userId extension
            // and appType. It is built the same way in both branches, except that only this one
            // sets uuid.
            val info = AppletInfoReq(
                finStoreConfig.apiServer, codeId, emptyList(),
                listOf(AppletInfoReqExt("userId", finAppConfig.userId)), appType
            ).also {
                it.uuid = uuid
                it.generateSign(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
            }
            val call = api.getEncryptedAppletBuildInfo(
                gSon.toJson(finStoreConfig), deviceId, cacheApplet?.hashcode,
                mopQrCodeSign, info
            )
            val url = "runtime/gray-release/app"
            enqueueEncryptedRequest(
                codeId, appType, null, cacheApplet,
                url, call, uuid, onSuccess, onError
            )
        } else {
            val api = AppletApiProvider.getApi()
            val info = AppletInfoReq(
                finStoreConfig.apiServer, codeId, emptyList(),
                listOf(AppletInfoReqExt("userId", finAppConfig.userId)), appType
            ).also {
                it.generateSign(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
            }
            val call = api.getAppletBuildInfo(
                gSon.toJson(finStoreConfig), deviceId, cacheApplet?.hashcode,
                mopQrCodeSign, info
            )
            val url = "runtime/gray-release/app"
            enqueuePlainRequest(
                codeId, appType, null, cacheApplet,
                url, call, onSuccess, onError
            )
        }
    }

    /**
     * Synchronous twin of fetchAppletVersion with the same branch choice and requests. The
     * handle*Response methods call execute(), so this blocks the calling thread until a reply or a
     * failure arrives.
     */
    fun loadAppletVersion(
        appId: String, appType: String, sequence: Int?, cacheApplet: FinApplet?,
        grayAppletVersions: List<GrayAppletVersionConfig>?
    ): LoadResult<FinApplet, ApiError> {
        val uuid = UUID.randomUUID().toString()
        // The local callbacks only store into result and error. The handlers invoke them before
        // returning, so both values are final by the time LoadResult is built.
        var result: FinApplet? = null
        var error: ApiError? = null
        val onSuccess: (FinApplet) -> Unit = {
            result = it
        }
        val onError: (ApiError) -> Unit = {
            error = it
        }
        if (appType == "review" && !sequence.isNullOrLessThan(0)) {
            if (finStoreConfig.encryptServerData) {
                val api = AppletApiProvider.getAltApi()
                val url = "runtime/app/$appId/$sequence"
                val info = AppletInfoVersionReq(appId, sequence!!, finAppConfig.userId).also {
                    it.uuid = uuid
                    it.generateSign(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
                }
                val call = api.getEncryptedAppletVersionInfo(
                    gSon.toJson(finStoreConfig), deviceId, info
                )
                handleEncryptedResponse(
                    appId, appType, sequence, cacheApplet,
                    url, call, uuid, onSuccess, onError
                )
            } else {
                val api = AppletApiProvider.getApi()
                val url = "runtime/app/$appId/$sequence"
                val call = api.getAppletInfo(
                    gSon.toJson(finStoreConfig), deviceId, appId, sequence!!
                )
                handlePlainResponse(
                    appId, appType, sequence, cacheApplet,
                    url, call, onSuccess, onError
                )
            }
        } else {
            if (finStoreConfig.encryptServerData) {
                val api = AppletApiProvider.getAltApi()
                val info = GrayAppletVersionReq(
                    appId, grayAppletVersions ?: emptyList(), Exp()
                ).also {
                    it.uuid = uuid
                    it.generateSignV2(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
                }
                val call = api.getEncryptedGrayAppletVersion(
                    gSon.toJson(finStoreConfig), deviceId, cacheApplet?.hashcode, info
                )
                val url = "runtime/gray-release/app"
                handleEncryptedResponse(
                    appId, appType, sequence, cacheApplet,
                    url, call, uuid, onSuccess, onError
                )
            } else {
                val api = AppletApiProvider.getApi()
                val url = "runtime/gray-release/app"
                val info = GrayAppletVersionReq(appId, grayAppletVersions ?: emptyList(), Exp()).also {
                    it.generateSign(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
                }
                val call = api.getGrayAppletInfo(
                    gSon.toJson(finStoreConfig), deviceId, cacheApplet?.hashcode, info
                )
                handlePlainResponse(
                    appId, appType, sequence, cacheApplet,
                    url, call, onSuccess, onError
                )
            }
        }
        // Wraps whichever of result and error the handler set; the other stays null.
        return LoadResult(result, error)
    }

    /**
     * Runs call synchronously. On HTTP success the payload is converted with toFinApplet, falling
     * back to cacheApplet when data is null, and stamped with the response hashcode. On HTTP error
     * the body is parsed into an ApiError carrying the status code, passed to onError and
     * reported. Any throwable from execute or from processing ends in the catch block.
     */
    private fun handlePlainResponse(
        appId: String, appType: String, sequence: Int?, cacheApplet: FinApplet?,
        url: String, call: Call<ApiResponse<FinStoreApp>>,
        onSuccess: (FinApplet) -> Unit, onError: (ApiError) -> Unit
    ) {
        // Starts as the configured server plus the endpoint path. The HTTP-error branch replaces
        // it with the real request URL, while the catch block reports whatever value it holds at
        // that point.
        var reportUrl = finStoreConfig.apiServer + url
        var reportDesc = ""
        try {
            val response = call.execute()
            if (response.isSuccessful()) {
                val responseBody = response.body()!!
                val unboxed = responseBody.data?.toFinApplet(
                    storeManager.appletStore, appType,
                    finStoreConfig.apiServer, responseBody.hashcode
                ) ?: cacheApplet
                unboxed?.hashcode = responseBody.hashcode

                if (unboxed != null) {
                    onSuccess(unboxed)
                } else {
                    val apiError = gSon.fromJson(
                        response.errorBody()?.string(),
                        ApiError::class.java
                    )
                    apiError.httpStatusCode = response.code()
                    onError(apiError)
                }
            } else {
                val httpStatusCode = response.code()
                val errorBodyStr = response.errorBody()?.string()
                val apiError = gSon.fromJson(
                    errorBodyStr,
                    ApiError::class.java
                )
                apiError.httpStatusCode = httpStatusCode
                onError(apiError)
                // Falls back to an empty string when the raw request or its URL is unavailable.
                reportUrl = response.raw()?.request()?.url()?.toString() ?: ""
                reportDesc = errorBodyStr ?: ""

                // The event is reported from the main thread
                MainHandler.getHandler().post {
                    reportAppletEvent(
                        appId, "", sequence.orDefault(-1), appType, false,
                        "", "", finStoreConfig.apiServer, reportUrl,
                        reportDesc, System.currentTimeMillis()
                    )
                }
            }
        } catch (t: Throwable) {
            // A timeout with a blank message is reported as "Socket timeout". Both branches give
            // the caller the same localized network-error text, so only the report description
            // differs.
            if (t is SocketTimeoutException) {
                reportDesc = t.localizedMessage.let {
                    if (!it.isNullOrBlank()) it else "Socket timeout"
                }
                onError(ApiError.withError(application.getString(R.string.fin_applet_launch_title_net_exception)))
            } else {
                reportDesc = t.localizedMessage ?: ""
                onError(ApiError.withError(application.getString(R.string.fin_applet_launch_title_net_exception)))
            }
            // Runs after onError has been called. post only queues the report, so it may run after
            // this method has returned.
            MainHandler.getHandler().post {
                reportAppletEvent(
                    appId, "", sequence.orDefault(-1), appType, false, "",
                    "", finStoreConfig.apiServer, reportUrl, reportDesc, System.currentTimeMillis()
                )
            }
        }
    }

    /**
     * Same flow as handlePlainResponse, but data is an EncryptInfo. It is decrypted with sdkSecret
     * into a FinStoreApp wrapper whose uuid must equal the one sent. On a match the inner data is
     * converted; on a mismatch onError receives DECRYPT_DATA_ERROR with the HTTP status. Missing
     * data still falls back to cacheApplet.
     */
    private fun handleEncryptedResponse(
        appId: String, appType: String, sequence: Int?, cacheApplet: FinApplet?,
        url: String, call: Call<ApiResponse<EncryptInfo<FinStoreApp>>>, uuid: String,
        onSuccess: (FinApplet) -> Unit, onError: (ApiError) -> Unit
    ) {
        var reportUrl = finStoreConfig.apiServer + url
        var reportDesc = ""
        try {
            val response = call.execute()
            if (response.isSuccessful()) {
                val responseBody = response.body()!!
                val encryptInfo = responseBody.data
                val unboxed = if (encryptInfo != null) {
                    val body = encryptInfo.decryptInfo(
                        finStoreConfig.sdkSecret, FinStoreApp::class.java
                    )
                    // The decrypted payload must echo the uuid sent with the request
                    if (body.uuid == uuid) {
                        // If a matching payload has null data, the !! throws, and the catch block
                        // turns that into the generic network error.
                        body.data!!.toFinApplet(storeManager.appletStore,
                            appType, finStoreConfig.apiServer, responseBody.hashcode)
                    } else {
                        onError(
                            ApiError(
                                "DECRYPT_DATA_ERROR",
                                application.getString(R.string.fin_applet_data_decrypt_failure)).also {
                                it.httpStatusCode = response.code()
                            }
                        )
                        null
                    }
                } else {
                    cacheApplet
                }
                unboxed?.hashcode = responseBody.hashcode
                if (unboxed != null) {
                    onSuccess(unboxed)
                } else {
                    val apiError = gSon.fromJson(
                        response.errorBody()?.string(),
                        ApiError::class.java
                    )
                    apiError.httpStatusCode = response.code()
                    onError(apiError)
                }
            } else {
                val httpStatusCode = response.code()
                val errorBodyStr = response.errorBody()?.string()
                val apiError = gSon.fromJson(
                    errorBodyStr,
                    ApiError::class.java
                )
                apiError.httpStatusCode = httpStatusCode
                onError(apiError)
                reportUrl = response.raw()?.request()?.url()?.toString() ?: ""
                reportDesc = errorBodyStr ?: ""

                // The event is reported from the main thread
                MainHandler.getHandler().post {
                    reportAppletEvent(
                        appId, "", sequence.orDefault(-1), appType, false,
                        "", "", finStoreConfig.apiServer, reportUrl,
                        reportDesc, System.currentTimeMillis()
                    )
                }
            }
        } catch (t: Throwable) {
            if (t is SocketTimeoutException) {
                reportDesc = t.localizedMessage.let {
                    if (!it.isNullOrBlank()) it else "Socket timeout"
                }
                onError(ApiError.withError(application.getString(R.string.fin_applet_launch_title_net_exception)))
            } else {
                reportDesc = t.localizedMessage ?: ""
                onError(ApiError.withError(application.getString(R.string.fin_applet_launch_title_net_exception)))
            }
            MainHandler.getHandler().post {
                reportAppletEvent(
                    appId, "", sequence.orDefault(-1), appType, false, "",
                    "", finStoreConfig.apiServer, reportUrl, reportDesc, System.currentTimeMillis()
                )
            }
        }
    }

    /**
     * Builds the fallback report URL and hands everything to an EncryptedAppletCallback. enqueue
     * returns at once, and the callback fills in reportDesc when a failure occurs.
     */
    private fun enqueueEncryptedRequest(
        appId: String, appType: String, sequence: Int?, cacheApplet: FinApplet?,
        url: String, call: Call<ApiResponse<EncryptInfo<FinStoreApp>>>, uuid: String,
        onSuccess: (FinApplet) -> Unit, onError: (ApiError) -> Unit
    ) {
        val reportUrl = finStoreConfig.apiServer + url
        var reportDesc = ""
        call.enqueue(
            EncryptedAppletCallback(
                uuid, appType, onError, cacheApplet, onSuccess,
                reportUrl, reportDesc, appId, sequence
            )
        )
    }

    /**
     * Plain counterpart of enqueueEncryptedRequest; StoreAppletCallback takes no uuid.
     */
    private fun enqueuePlainRequest(
        appId: String, appType: String, sequence: Int?, cacheApplet: FinApplet?,
        url: String, call: Call<ApiResponse<FinStoreApp>>,
        onSuccess: (FinApplet) -> Unit, onError: (ApiError) -> Unit
    ) {
        val reportUrl = finStoreConfig.apiServer + url
        var reportDesc = ""
        call.enqueue(
            StoreAppletCallback(
                appType, cacheApplet, onSuccess, onError,
                reportUrl, reportDesc, appId, sequence
            )
        )
    }

    /**
     * Asynchronous counterpart of handleEncryptedResponse. onResponse passes its work to doAsync,
     * while onFailure handles transport errors directly. Unlike the synchronous handlers, it calls
     * reportAppletEvent directly instead of posting it. When parsing the error body yields null,
     * for example when there is no error body, it substitutes the generic network-error ApiError.
     */
    private inner class EncryptedAppletCallback(
        private val uuid: String,
        private val appType: String,
        private val onError: (ApiError) -> Unit,
        private val cacheApplet: FinApplet?,
        private val onSuccess: (FinApplet) -> Unit,
        private val reportUrl: String,
        private var reportDesc: String,
        private val appId: String,
        private val sequence: Int?
    ) : Callback<ApiResponse<EncryptInfo<FinStoreApp>>> {

        override fun onResponse(
            call: Call<ApiResponse<EncryptInfo<FinStoreApp>>>,
            response: Response<ApiResponse<EncryptInfo<FinStoreApp>>>
        ) {
            // Decryption, the uuid check and toFinApplet all run inside the block passed to
            // doAsync, not directly in onResponse.
            doAsync {
                if (response.isSuccessful()) {
                    val responseBody = response.body()!!
                    val encryptInfo = responseBody.data
                    val unboxed = if (encryptInfo != null) {
                        val body = encryptInfo.decryptInfo(
                            finStoreConfig.sdkSecret, FinStoreApp::class.java
                        )
                        // The decrypted payload must echo the uuid sent with the request
                        if (body.uuid == uuid) {
                            body.data!!.toFinApplet(
                                storeManager.appletStore,
                                appType, finStoreConfig.apiServer, responseBody.hashcode
                            )
                        } else {
                            // Code and message are the same literal, and the status is fixed at
                            // 500 rather than taken from the response.
                            onError(
                                ApiError("数据解密失败", "数据解密失败").also {
                                    it.httpStatusCode = 500
                                }
                            )
                            null
                        }
                    } else {
                        cacheApplet
                    }
                    unboxed?.hashcode = responseBody.hashcode

                    // A null `unboxed` after a uuid mismatch has already been reported; with no
                    // payload and no cache, onError is called.
                    if (unboxed != null) {
                        onSuccess(unboxed)
                    } else if (encryptInfo == null) {
                        // The generic error carries the real status of the successful reply, for
                        // example 200, so a caller can tell it apart from an HTTP failure.
                        onError(ApiError.withError(application.getString(R.string.fin_applet_launch_title_net_exception)).also {
                            it.httpStatusCode = response.code()
                        })
                    }
                } else {
                    val httpStatusCode = response.code()
                    val errorBodyStr = response.errorBody()?.string()
                    val apiError = gSon.fromJson(
                        errorBodyStr,
                        ApiError::class.java
                    ) ?: ApiError.withError(application.getString(R.string.fin_applet_launch_title_net_exception))
                    apiError.httpStatusCode = httpStatusCode
                    errorBodyStr.getResponseError()
                    onError(apiError)
                    reportDesc = errorBodyStr ?: ""
                    // The report uses the actual request URL, or an empty string if it is
                    // unavailable; the reportUrl field is not used on this path.
                    val rawRequest = response.raw()?.request()

                    reportAppletEvent(
                        appId, "", sequence.orDefault(-1), appType, false,
                        "", "", finStoreConfig.apiServer, rawRequest?.url()?.toString() ?: "",
                        errorBodyStr ?: "", System.currentTimeMillis()
                    )
                }
            }
        }

        /**
         * Called for transport failures such as timeouts. No response exists here, so the report
         * uses reportUrl, the configured server plus the endpoint path.
         */
        override fun onFailure(call: Call<ApiResponse<EncryptInfo<FinStoreApp>>>, t: Throwable) {
            if (t is SocketTimeoutException) {
                reportDesc = t.localizedMessage.let {
                    if (!it.isNullOrBlank()) it else "Socket timeout"
                }
                onError(ApiError.withError(application.getString(R.string.fin_applet_launch_title_net_exception)))
            } else {
                reportDesc = t.localizedMessage ?: ""
                onError(ApiError.withError(application.getString(R.string.fin_applet_launch_title_net_exception)))
            }
            reportAppletEvent(
                appId, "", sequence.orDefault(-1), appType, false, "", "", finStoreConfig.apiServer,
                reportUrl, reportDesc, System.currentTimeMillis()
            )
        }
    }

    /**
     * Asynchronous counterpart of handlePlainResponse with the same fallback to cacheApplet. When
     * both data and cache are null, it sends the generic network error with the reply's HTTP
     * status instead of parsing the error body.
     */
    private inner class StoreAppletCallback(
        private val appType: String,
        private val cacheApplet: FinApplet?,
        private val onSuccess: (FinApplet) -> Unit,
        private val onError: (ApiError) -> Unit,
        private val reportUrl: String,
        private var reportDesc: String,
        private val appId: String,
        private val sequence: Int?
    ) : Callback<ApiResponse<FinStoreApp>> {
        override fun onResponse(
            call: Call<ApiResponse<FinStoreApp>>,
            response: Response<ApiResponse<FinStoreApp>>
        ) {
            // Conversion through toFinApplet runs inside the block passed to doAsync.
            doAsync {
                if (response.isSuccessful()) {
                    val responseBody = response.body()!!
                    val unboxed = responseBody.data?.toFinApplet(
                        storeManager.appletStore, appType,
                        finStoreConfig.apiServer, responseBody.hashcode
                    ) ?: cacheApplet
                    unboxed?.hashcode = responseBody.hashcode
                    // If both the data and the cache are null, onError is called.
                    if (unboxed != null) {
                        onSuccess(unboxed)
                    } else {
                        onError(ApiError.withError(application.getString(R.string.fin_applet_launch_title_net_exception)).also {
                            it.httpStatusCode = response.code()
                        })
                    }
                } else {
                    val httpStatusCode = response.code()
                    val errorBodyStr = response.errorBody()?.string()
                    // Gson returns null for a null error body, and the generic network-error
                    // ApiError is then used instead.
                    val apiError = gSon.fromJson(
                        errorBodyStr,
                        ApiError::class.java
                    ) ?: ApiError.withError(application.getString(R.string.fin_applet_launch_title_net_exception))
                    apiError.httpStatusCode = httpStatusCode
                    onError(apiError)
                    reportDesc = errorBodyStr ?: ""
                    val rawRequest = response.raw()?.request()

                    reportAppletEvent(
                        appId, "", sequence.orDefault(-1), appType, false,
                        "", "", finStoreConfig.apiServer, rawRequest?.url()?.toString() ?: "",
                        errorBodyStr ?: "", System.currentTimeMillis()
                    )
                }
            }
        }

        /**
         * Same handling as EncryptedAppletCallback.onFailure: a blank timeout message becomes
         * "Socket timeout", and the caller always gets the localized network-error text.
         */
        override fun onFailure(call: Call<ApiResponse<FinStoreApp>>, t: Throwable) {
            if (t is SocketTimeoutException) {
                reportDesc = t.localizedMessage.let {
                    if (!it.isNullOrBlank()) it else "Socket timeout"
                }
                onError(ApiError.withError(application.getString(R.string.fin_applet_launch_title_net_exception)))
            } else {
                reportDesc = t.localizedMessage ?: ""
                onError(ApiError.withError(application.getString(R.string.fin_applet_launch_title_net_exception)))
            }
            reportAppletEvent(
                appId, "", sequence.orDefault(-1), appType, false, "", "", finStoreConfig.apiServer,
                reportUrl, reportDesc, System.currentTimeMillis()
            )
        }
    }

    /**
     * Forwards every argument except appletType to eventRecorder.reportAccessException. In this
     * class it is always called with success = false, empty appletVersion, frameworkVersion and
     * organId, and System.currentTimeMillis() passed as duration. Review requests always have
     * appType "review", so their failures stop at the check below and are never recorded.
     */
    fun reportAppletEvent(
        appletId: String,
        appletVersion: String,
        appletVersionSequence: Int,
        appletType: String,
        success: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        url: String,
        desc: String,
        duration: Long
    ) {
        // Only release applets are reported
        if (appletType != "release") {
            return
        }
        eventRecorder.reportAccessException(
            appletId,
            appletVersion,
            appletVersionSequence,
            success,
            frameworkVersion,
            organId,
            apiUrl,
            url,
            desc,
            duration
        )
    }

    companion object
}
