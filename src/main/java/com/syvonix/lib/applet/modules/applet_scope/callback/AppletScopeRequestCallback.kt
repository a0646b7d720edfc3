package com.syvonix.lib.applet.modules.applet_scope.callback

/**
 * Hears whether the user allows the applet the scopes it asked for.
 */
interface AppletScopeRequestCallback {
    /**
     * True only when every scope asked for was allowed; false at the first refusal.
     */
    fun allow(allow: Boolean)
}
