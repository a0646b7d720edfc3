package com.syvonix.lib.applet.modules.store

import com.syvonix.finochat.sdkcore.client.FinoChatSDKCoreClient
import com.syvonix.lib.applet.modules.common.gSon

/**
 * What the store server licenses the SDK key for (runtime/control/config-info). The server sends
 * it encrypted for the licence service; a config that does not decode leaves the licence invalid.
 */
class FinStoreLicense {

    @Volatile
    private var licenseConfig: LicenseConfig? = null

    fun getLicenseConfig(): LicenseConfig? = licenseConfig

    fun isValid(): Boolean = licenseConfig != null

    internal fun update(cipherText: String?) {
        licenseConfig = null
        if (cipherText.isNullOrBlank()) {
            return
        }
        val service = FinoChatSDKCoreClient.getInstance().finoLicenseService()
        var json = service.decodeKeyBySMx(cipherText, cipherText.length)
        if (json.isNullOrBlank()) {
            json = service.decodeKey(cipherText, cipherText.length)
        }
        if (json.isNullOrBlank()) {
            return
        }
        licenseConfig = try {
            gSon.fromJson(json, LicenseConfig::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    class LicenseConfig(val config: Config?)

    /**
     * Whether, and to which server, the device's common APM record is sent.
     */
    class Config(val openCommonAPM: Boolean?, val commonAPMUrl: String?)
}
