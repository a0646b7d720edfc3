// Stand-in for the vendored DevTools engine (see debugger/DebugSetup.kt): the local socket name of
// one of the engine's channels in this process.
package com.syvonix.lib.applet.debugger.util

import android.os.Process

object DebugChannelIds {

    fun create(suffix: String): String = "applet_devtools_" + Process.myPid() + suffix
}
