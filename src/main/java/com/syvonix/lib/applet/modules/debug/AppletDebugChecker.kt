/*
 * Decides whether an applet runs in debug mode. The global config flag wins; otherwise the per-app
 * flag stored by AppletDebugSettings is read.
 */
package com.syvonix.lib.applet.modules.debug

import android.content.Context
import com.syvonix.lib.applet.client.FinAppConfig

object AppletDebugChecker {

    @JvmStatic
    fun isAppletDebug(context: Context, finAppConfig: FinAppConfig, appId: String?): Boolean {
        // enableAppletDebug is nullable, and null counts as off.
        return if (finAppConfig.enableAppletDebug == true) {
            true
        } else {
            if (appId != null) {
                AppletDebugSettings(context, appId).isEnabled()
            } else {
                false
            }
        }
    }
}
