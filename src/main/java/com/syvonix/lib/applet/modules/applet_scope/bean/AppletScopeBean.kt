package com.syvonix.lib.applet.modules.applet_scope.bean

import android.content.Context
import com.syvonix.lib.applet.R

/**
 * One authorisation scope ("scope.camera"), its name shown to the user, and whether the applet
 * is allowed it.
 */
class AppletScopeBean(val scope: String, val name: String, var enable: Boolean = false) {

    /**
     * SCOPE_NAMES is a linked map, so its keys keep insertion order, and that order sets the order
     * of the list on the setting screen.
     */
    companion object {

        /**
         * The scopes an applet can ask for, in the order they are listed.
         */
        internal val SCOPE_NAMES = linkedMapOf(
            "scope.camera" to R.string.fin_applet_scope_camera,
            "scope.record" to R.string.fin_applet_scope_record,
            "scope.writePhotosAlbum" to R.string.fin_applet_scope_write_photos_album,
            "scope.getPhoneNumber" to R.string.fin_applet_scope_get_phone_number
        )

        /**
         * Null for a scope that is not known.
         */
        fun getBean(context: Context, scope: String): AppletScopeBean? =
            SCOPE_NAMES[scope]?.let { AppletScopeBean(scope, context.getString(it)) }
    }
}
