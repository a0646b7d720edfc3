package com.syvonix.lib.applet.page.view.vconsole.standalone

import android.content.Context
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.page.view.vconsole.VConsoleManager

/**
 * The vConsole runs in its own web view, fed by the service's publishes, whenever the applet can
 * show the console at all.
 */
object StandaloneVConsole {

    fun isEnabled(context: Context): Boolean {
        return context is FinAppHomeActivity && VConsoleManager.canShowConsole(context)
    }
}
