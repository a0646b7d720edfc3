package com.syvonix.lib.applet.model

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.rest.model.Package

/**
 * A decrypted start request: which applet (appId, or codeId for builds), of which type, from
 * which store, and where it opens; a remoteDebug start also names its debug channel and servers.
 * A build that loads from the start info itself (remoteDebug, temporary, development) also carries
 * what its loader reads, named as [FinAppInfo] names it.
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

    var appTitle: String? = null
    var developerStatus: Int = 0
    var appAvatar: String? = null
    var appDescription: String? = null
    var appThumbnail: String? = null
    var appVersion: String? = null
    var appVersionDescription: String? = null
    /**
     * Among the numbers, only sequence is nullable. developerStatus, privacySettingType and
     * createdTime read 0 when not given, which looks like a real value.
     */
    var sequence: Int? = null
    var grayVersion: Boolean = false
    var groupId: String? = null
    var groupName: String? = null
    var info: Map<String, Any>? = null
    var frameworkVersion: String? = null
    var url: String? = null
    var createdBy: String? = null
    var createdTime: Long = 0
    var md5: String? = null
    var packages: List<Package>? = null
    var wechatLoginInfo: FinAppInfo.WechatLoginInfo? = null
    var appTag: String? = null
    var privacySettingType: Int = 0
}
