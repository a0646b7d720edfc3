package com.syvonix.lib.applet.page.view.console

import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.page.view.vconsole.VConsoleManager

/**
 * Whether the vConsole may show for the applet of an activity (VConsoleManager.canShowConsole).
 */
object Paint2 {

    fun isVConsoleEnabled(activity: FinAppHomeActivity): Boolean = VConsoleManager.canShowConsole(activity)
}
