package com.syvonix.lib.applet.sdk.model

/**
 * A start request in encrypted form, as a QR code carries it. The info text is also sent to the
 * store server as the request's QR-code sign.
 */
class StartAppletDecryptRequest(val info: String)
