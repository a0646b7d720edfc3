/*
 * Holds one Handler bound to the main looper, created when the object is first accessed; both
 * getters return that same instance, static for Java callers.
 */
package com.syvonix.lib.applet.ui.util

import android.os.Handler
import android.os.Looper

object MainHandler {

    private val handler = Handler(Looper.getMainLooper())

    @JvmStatic
    fun getHandler(): Handler {
        return handler
    }

    @JvmStatic
    fun get(): Handler = handler
}
