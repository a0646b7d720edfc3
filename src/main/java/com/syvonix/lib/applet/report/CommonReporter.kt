/*
 * Reports app version, device details and the APM server domain to that server, and resends only
 * when the content changes. report checks the license flags and URL, builds the record, and
 * compares its JSON with the last successfully sent JSON kept in preferences. sendReport signs and
 * posts the request. The shared callback stores the record's JSON only after an HTTP 200, so
 * failed or rejected sends are retried on the next report call.
 */
package com.syvonix.lib.applet.report

import android.app.Application
import android.os.Build
import android.util.Log
import android.webkit.URLUtil
import com.syvonix.finochat.sdkcore.client.FinoChatSDKCoreClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.modules.common.DeviceInfo
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.report.model.CommonAppInfo
import com.syvonix.lib.applet.modules.report.model.CommonDeviceInfo
import com.syvonix.lib.applet.modules.report.model.CommonReportRecord
import com.syvonix.lib.applet.modules.report.model.EnvInfo
import com.syvonix.lib.applet.modules.store.FinStore
import com.syvonix.lib.applet.rest.model.CommonReportReq
import com.syvonix.lib.applet.security.SignUtils
import com.syvonix.lib.applet.ui.util.addCommonHeaders
import com.syvonix.lib.applet.ui.util.setCookieJar
import com.syvonix.lib.applet.utils.AppVersionUtils
import com.syvonix.lib.applet.utils.PreferenceProperty
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import java.io.IOException
import java.net.HttpURLConnection
import java.util.concurrent.TimeUnit

internal class CommonReporter(
    private val application: Application,
    finAppConfig: FinAppConfig,
    private val finStore: FinStore
) {

    companion object {
        private const val TAG = "CommonReporter"
    }

    /**
     * Holds the in-flight request so that a newer send can cancel it.
     */
    private var currentCall: Call? = null
    private val finStoreConfig by lazy { finStore.finStoreConfig }
    /**
     * The stored data is kept per API server, so switching servers starts from the empty default
     * and forces a send.
     */
    private var lastCommonReportData by PreferenceProperty(application, "${finStoreConfig.apiServer}_lastCommonReportData", "")

    private val mediaTypeJson by lazy {
        MediaType.get("application/json; charset=utf-8")
    }

    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(10L, TimeUnit.SECONDS)
        .readTimeout(10L, TimeUnit.SECONDS)
        .setCookieJar()
        .build()

    fun report() {
        val license = finStore.getLicense()
        val licenseConfig = license.getLicenseConfig()
        // Only an explicit false disables reporting; a missing license config or flag falls
        // through to the URL check, which rejects a null URL.
        if (licenseConfig?.config?.openCommonAPM == false) {
            return
        }
        val url = licenseConfig?.config?.commonAPMUrl
        if (!URLUtil.isNetworkUrl(url)) {
            return
        }
        if (!license.isValid()) {
            return
        }
        val commonInfo = buildRecord(url ?: "")
        // Equal JSON means the same record was already accepted by the server, so no request is
        // made.
        if (gSon.toJson(commonInfo) == getLastReportData()) {
            FinAppTrace.d(TAG, "common info does not change")
            return
        }
        sendReport(commonInfo)
    }

    private fun buildRecord(url: String): CommonReportRecord {
        // Only the scheme and host of the APM url are kept
        val apmUrl = when {
            url.startsWith("http://") -> "http://${url.removePrefix("http://").substringBefore("/")}"
            url.startsWith("https://") -> "https://${url.removePrefix("https://").substringBefore("/")}"
            else -> url
        }
        val versionName = AppVersionUtils.getAppVersionName(application) ?: ""
        val appInfo = CommonAppInfo(versionName, "2.38.3")
        val deviceId = DeviceInfo(application).getDeviceId()
        val deviceInfo = CommonDeviceInfo(deviceId, Build.MODEL, "Android", Build.VERSION.RELEASE)
        val envInfo = EnvInfo(apmUrl)
        return CommonReportRecord(appInfo, deviceInfo, envInfo)
    }

    fun sendReport(commonReportRecord: CommonReportRecord) {
        FinAppTrace.d(TAG, "report commonInfo : $commonReportRecord")
        // Cancelling keeps at most one report in flight; a cancelled call ends in onFailure and
        // stores nothing.
        currentCall?.cancel()
        val keyInfo = getSdkKeys()
        val key = keyInfo["key"]
        // The secret comes from the key map chosen by crypt type and falls back to an empty
        // string; it is signed together with the request's own timestamp and uuid.
        val secret = keyInfo["secret"] ?: ""
        val req = CommonReportReq(commonReportRecord).apply {
            sign = SignUtils.generate(
                secret, finStoreConfig.cryptType,
                "timestamp=$timestamp",
                "uuid=$uuid",
                "secret=$secret"
            )
        }
        val request = Request.Builder().addCommonHeaders(
            finStoreConfig.sdkKey,
            finStoreConfig.fingerprint,
            finStoreConfig.cryptType,
        ).url("${commonReportRecord.env_info.domain}/api/v1/mop/runtime/data-report/apm/common")
            .post(RequestBody.create(mediaTypeJson, gSon.toJson(req))).build()
        // enqueue runs the call asynchronously, so sendReport returns before any response arrives.
        currentCall = httpClient.newCall(request).apply {
            enqueue(reportCallback.bind(request, commonReportRecord))
        }
    }

    /**
     * One callback instance serves every send; bind overwrites the stored record, so the record
     * saved on success is the one from the latest sendReport.
     */
    private val reportCallback = object : Callback {

        private var commonReportRecord: CommonReportRecord? = null

        override fun onFailure(call: Call, e: IOException) {
            FinAppTrace.e(TAG, "okHttpCallback : ${e.localizedMessage}")
        }

        override fun onResponse(call: Call, response: Response) {
            // Any status other than 200, including other 2xx codes, is only logged and leaves the
            // stored data unchanged.
            if (response.code() != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, response.toString())
            } else {
                FinAppTrace.d(TAG, "report succeed")
                setLastReportData(gSon.toJson(commonReportRecord))
            }
        }

        fun bind(request: Request, commonReportRecord: CommonReportRecord): Callback {
            this.commonReportRecord = commonReportRecord
            return this
        }
    }

    private fun setLastReportData(commonReportRecord: String) {
        lastCommonReportData = commonReportRecord
    }

    private fun getLastReportData(): String {
        return lastCommonReportData
    }

    private fun getSdkKeys(): Map<String, String> {
        val licenseService = FinoChatSDKCoreClient.getInstance().finoLicenseService()
        // "SM" selects that crypt type's key set; every other value uses the default set.
        return when (finStoreConfig.cryptType) {
            "SM" -> {
                licenseService.sdkKeyBySMx
            }
            else -> {
                licenseService.sdkKey
            }
        }
    }
}
