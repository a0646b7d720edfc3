/*
 * Stores a per-applet debug switch as a boolean in a shared preferences file, keyed by app id.
 */
package com.syvonix.lib.applet.modules.debug

import android.content.Context

class AppletDebugSettings(private val context: Context, private val appId: String) {

    companion object {
        private const val SP_FILE_NAME = "applet_debug"
    }

    /**
     * Removes every applet's flag, not only the one for this appId.
     */
    fun clear() {
        context.getSharedPreferences(SP_FILE_NAME, Context.MODE_MULTI_PROCESS).edit().clear().apply()
    }

    fun setEnabled(enabled: Boolean) {
        context.getSharedPreferences(SP_FILE_NAME, Context.MODE_MULTI_PROCESS).edit().apply {
            putBoolean(appId, enabled)
            apply()
        }
    }

    fun isEnabled(): Boolean {
        // Returns false when no value has been written for this appId.
        return context.getSharedPreferences(SP_FILE_NAME, Context.MODE_MULTI_PROCESS).getBoolean(appId, false)
    }

}
