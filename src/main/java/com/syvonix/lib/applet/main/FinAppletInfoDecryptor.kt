package com.syvonix.lib.applet.main

import android.content.Context
import android.net.Uri
import com.syvonix.finochat.sdkcore.client.FinoChatSDKCoreClient
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.model.StartAppletDecryptInfo
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.sdk.model.StartAppletDecryptRequest
import com.syvonix.lib.applet.ui.util.replaceAppletText

/**
 * Reads encrypted start requests: the QR code of an applet store links to
 * `<apiServer>/...?info=<encrypted request>`, and the licence service decrypts the request into
 * the applet's type, store, appId or codeId and start page.
 */
class FinAppletInfoDecryptor(private val finAppConfig: FinAppConfig) {

    /**
     * Gives the error's string resource, or the decrypted request.
     */
    fun decrypt(request: StartAppletDecryptRequest): Pair<Int?, StartAppletDecryptInfo?> {
        // The encrypted request is sent to the licence service with its full length.
        val info = request.info
        val service = FinoChatSDKCoreClient.getInstance().finoLicenseService()
        // A null or blank result from decodeKeyBySMx is retried with decodeKey, so either decoding
        // is accepted.
        var json = service.decodeKeyBySMx(info, info.length)
        if (json.isNullOrBlank()) {
            json = service.decodeKey(info, info.length)
        }
        // A null result or JSON that does not parse both end in the invalid QR code error, not an
        // exception.
        val decryptInfo = try {
            json?.let { gSon.fromJson(it, StartAppletDecryptInfo::class.java) }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        // Exactly one side of the pair is non-null, which loadApplet relies on.
        return if (decryptInfo == null) Pair(R.string.fin_applet_qrcode_is_invalid, null) else Pair(null, decryptInfo)
    }

    /**
     * Takes the encrypted request out of a QR code of one of the configured stores.
     */
    fun decryptByQrcode(
        context: Context,
        qrCode: String,
        finStoreConfigs: List<FinStoreConfig>?,
        callback: FinSimpleCallback<StartAppletDecryptRequest>
    ) {
        // The link must begin with the apiServer of some store whose apiServer is set. Null or
        // empty store configs always fail here with the mismatch message.
        if (finStoreConfigs.orEmpty().none { !it.apiServer.isNullOrEmpty() && qrCode.startsWith(it.apiServer) }) {
            callback.onError(-1, errorMessage(context, R.string.fin_applet_applet_api_server_mismatched_message))
            return
        }
        // getQueryParameter gives the value already percent-decoded.
        val info = Uri.parse(qrCode).getQueryParameter("info")
        if (info.isNullOrBlank()) {
            callback.onError(-1, errorMessage(context, R.string.fin_applet_qrcode_is_invalid))
            return
        }
        // Only the encrypted request is checked here; it is decrypted later.
        callback.onSuccess(StartAppletDecryptRequest(info))
    }

    /**
     * Decrypts the start request of an applet link (a store's QR code).
     */
    fun loadApplet(
        context: Context,
        finAppConfig: FinAppConfig,
        url: String,
        callback: FinSimpleCallback<StartAppletDecryptInfo>
    ) {
        decryptByQrcode(context, url, finAppConfig.finStoreConfigs, object : FinSimpleCallback<StartAppletDecryptRequest>() {
            override fun onSuccess(request: StartAppletDecryptRequest) {
                val (error, info) = decrypt(request)
                // The error is never null here, because decrypt sets it whenever the info is null.
                if (info != null) callback.onSuccess(info) else callback.onError(-1, errorMessage(context, error!!))
            }

            override fun onError(code: Int, error: String?) {
                callback.onError(code, error)
            }
        })
    }

    /**
     * The decryptor holds nothing between calls, so there is nothing to free.
     */
    fun release() {
    }

    /**
     * The texts are adapted with the constructor's config, not with a config passed to loadApplet.
     */
    private fun errorMessage(context: Context, resId: Int) =
        context.getString(resId).replaceAppletText(finAppConfig.appletText)
}
