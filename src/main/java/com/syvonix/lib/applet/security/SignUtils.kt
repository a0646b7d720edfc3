package com.syvonix.lib.applet.security

import com.google.gson.Gson
import com.syvonix.finochat.sdkcore.client.FinoChatSDKCoreClient
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.http.CertificateUtils
import java.security.MessageDigest

/**
 * Request signatures for the applet store: the "k=v" parameters sorted and joined with "&", the
 * secret appended, then digested by cryptType ("SM" through the licence service, else MD5).
 */
object SignUtils {

    @JvmStatic
    fun generate(secret: String?, cryptType: String?, vararg params: String): String {
        // Sorting makes the sign independent of argument order, e.g. ("b=2", "a=1") signs
        // "a=1&b=2" plus the secret. A null secret appends nothing.
        val content = params.sorted().joinToString("&") + secret.orEmpty()
        return if (cryptType == "SM") {
            FinoChatSDKCoreClient.getInstance().finoLicenseService().messageDigest(content)
        } else {
            CertificateUtils.bytesToHex(MessageDigest.getInstance("MD5").digest(content.toByteArray()))
        }
    }

    /**
     * The sign of a store GET call, over the store config it carries in its header.
     */
    @JvmStatic
    fun generateSign(configJson: String): String {
        val config = Gson().fromJson(configJson, FinStoreConfig::class.java)
        // The JSON text is signed exactly as given, so it must be the same text the header
        // carries.
        return generate(config.sdkSecret, config.cryptType, "config=$configJson")
    }
}
