package com.syvonix.lib.applet.model

/**
 * A decrypted start request: which applet (appId, or codeId for builds), of which type, from
 * which store, and where it opens.
 */
class StartAppletDecryptInfo(
    val type: String?,
    val apiServer: String?,
    var appId: String?,
    val codeId: String?
) {
    var fromManager: Boolean = false
    var mopQrCodeSign: String? = null

    @JvmField
    var startParams: StartParams? = null
}
