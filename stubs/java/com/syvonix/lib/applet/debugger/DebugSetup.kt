// Stand-in for the vendored DevTools engine behind remote debugging (package debugger.*), which is
// not part of this project. Only the members RemoteDebugManager calls exist. The engine's own
// network inspector is not reproduced: nothing serves DebugChannelIds.create("_ide_remote"), so
// that one socket fails and is logged; the page sockets go to the WebView's own DevTools.
package com.syvonix.lib.applet.debugger

import android.content.Context

object DebugSetup {

    var context: Context? = null
        private set

    fun initialize(context: Context) {
        this.context = context.applicationContext
    }
}
