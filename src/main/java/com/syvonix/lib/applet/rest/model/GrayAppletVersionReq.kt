package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.security.SignUtils

/**
 * Asks runtime/gray-release/app which version of the applet this device gets.
 */
class GrayAppletVersionReq(
    val appId: String,
    val grayConfigs: List<GrayAppletVersionConfig>,
    val exp: Exp
) : SignedReq() {

    /**
     * The sign of the encrypted endpoint, which also covers the appId.
     */
    fun generateSignV2(secret: String?, cryptType: String?) {
        // These are generateSign's fields with appId put first. Any change in fields or order
        // gives a different sign.
        sign = SignUtils.generate(
            secret, cryptType, "appId=$appId", "timestamp=$timestamp", "uuid=$uuid", "secret=${secret.orEmpty()}"
        )
    }
}
