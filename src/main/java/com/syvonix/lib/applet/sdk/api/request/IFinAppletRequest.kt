package com.syvonix.lib.applet.sdk.api.request

/**
 * Which applet startApplet opens, and whether it opens in a task of its own.
 */
interface IFinAppletRequest {

    var isSingleTask: Boolean

    companion object {

        /**
         * apiServer selects the applet store that the appId is looked up in.
         */
        fun fromAppId(apiServer: String, appId: String) = RemoteFinAppletRequest(apiServer, appId)

        fun fromQrCode(qrCode: String) = QrCodeFinAppletRequest(qrCode)
    }
}
