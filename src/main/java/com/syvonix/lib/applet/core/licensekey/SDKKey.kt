/*
 * Turns a license key string into an SDKKey. The license service decodes the string, trying
 * decodeKeyBySMx first and falling back to decodeKey when that yields blank. The "&"-separated
 * result supplies the version and bundle ID, followed by optional APM, offline and config flags.
 */
package com.syvonix.lib.applet.core.licensekey

import com.syvonix.finochat.sdkcore.client.FinoChatSDKCoreClient
import com.syvonix.lib.applet.client.FinAppTrace

data class SDKKey(
    val version: Int?,
    val bundleID: String?,
    val apmFlag: Boolean?,
    val offlineFlag: Boolean?,
    val getLicenseConfigFlag: Int?
) {

    fun isConfigFlagTwo() = getLicenseConfigFlag == 2

    /**
     * Only 1 or 2 count as valid; null or any other number does not.
     */
    fun isConfigFlagValid() = getLicenseConfigFlag in arrayOf(1, 2)

    companion object {

        fun parseKey(value: String?): SDKKey? {

            if (value.isNullOrBlank()) {
                return null
            }

            val service = FinoChatSDKCoreClient.getInstance().finoLicenseService()
            val len = value.length

            var decodedStr = service.decodeKeyBySMx(value, len)

            decodedStr = if (decodedStr.isNullOrBlank()) service.decodeKey(value, len) else decodedStr

            if (decodedStr.isNullOrBlank()) {
                return null
            }

            val keys = decodedStr.split("&")
            // For example, "3&app.demo&1&0&2" gives version 3, bundle app.demo, apm true, offline
            // false and flag 2. Absent trailing fields become null, and a non-numeric version or
            // flag makes toInt throw NumberFormatException.
            if (keys.isNotEmpty() && keys.size >= 2) {
                val version = keys[0].toInt()
                val bundleId = keys[1]
                val apmFlag = if (keys.size > 2) keys[2] == "1" else null
                val offlineFlag = if (keys.size > 3) keys[3] == "1" else null
                val licenseFlag = if (keys.size > 4) keys[4].toInt() else null

                val sdkKey = SDKKey(version, bundleId, apmFlag, offlineFlag, licenseFlag)

                FinAppTrace.d("SDKKey", "toSDKKey : $sdkKey")
                return sdkKey
            }
            return null
        }
    }
}
