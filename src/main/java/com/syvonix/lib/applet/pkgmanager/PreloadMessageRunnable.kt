package com.syvonix.lib.applet.pkgmanager

import org.json.JSONObject

/**
 * Logs a package preload message in the service's console, as "preloadSubpackages: <msg>".
 */
internal class PreloadMessageRunnable(
    private val notifier: PreloadMessageNotifier,
    private val msg: String
) : Runnable {

    override fun run() {
        // JSONObject.quote makes msg a JS string literal, so quotes or newlines cannot break the
        // script.
        notifier.activity.finAppletContainer.appletHost.runIfInitialized({
            it.engine.evaluateJs("console.log(${JSONObject.quote("preloadSubpackages: $msg")})", null)
        })
    }
}
