package com.syvonix.lib.applet.model

import com.syvonix.lib.applet.client.FinAppInfo

/**
 * A decrypted start request: which applet (appId, or codeId for builds), of which type, from
 * which store, and where it opens; a remoteDebug start also names its debug channel and servers.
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

    var debugInfo: FinAppInfo.DebugInfo? = null
}
