/*
 * Formats applet events into one-line messages for FLog: state changes, bridge calls and download
 * starts at info, evaluated JS at debug, failed downloads at error. Most lines carry the applet id
 * in brackets, so one applet's lines can be picked out of the shared log.
 */
package com.syvonix.xlog

/**
 * Structured log lines for the applet's state changes, bridge calls, evaluated JS and downloads.
 */
object XLogger {

    private const val TAG = "XLogger"

    @JvmStatic
    fun logStateChange(owner: Any, tag: String?, from: Any?, to: Any?) {
        // Only simple class names are logged; a null state prints as "null".
        FLog.i(tag ?: TAG, "${owner.javaClass.simpleName}: ${from?.javaClass?.simpleName} -> ${to?.javaClass?.simpleName}")
    }

    @JvmStatic
    fun logBridgeCall(appId: String?, kind: String, event: String?, params: String?) {
        FLog.i(TAG, "[$appId] $kind event=$event params=$params")
    }

    @JvmStatic
    fun logJavaScript(appId: String?, js: String?) {
        FLog.d(TAG, "[$appId] js: $js")
    }

    @JvmStatic
    fun logDownloadStart(appId: String?, url: String?) {
        FLog.i(TAG, "[$appId] download start: $url")
    }

    @JvmStatic
    fun logDownloadResult(success: Boolean, appId: String?, url: String?, fileName: String?, error: String?) {
        if (success) {
            FLog.i(TAG, "[$appId] download success: $url -> $fileName")
        } else {
            FLog.e(TAG, "[$appId] download failed: $url -> $fileName, $error")
        }
    }
}
