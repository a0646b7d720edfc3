package com.syvonix.lib.applet.sdk.api.request

/**
 * The applet a QR code of an applet store points at.
 */
class QrCodeFinAppletRequest(val qrCode: String) : IFinAppletRequest {

    /**
     * Defaults to false; set it before startApplet reads the request.
     */
    override var isSingleTask: Boolean = false
}
