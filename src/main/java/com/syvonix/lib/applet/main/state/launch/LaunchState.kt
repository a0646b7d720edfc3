/*
 * Applet state whose init block runs the inherited onCreate immediately, as soon as it is
 * constructed.
 */
package com.syvonix.lib.applet.main.state.launch

import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.state.AbsFinAppletState

internal class LaunchState constructor(activity: FinAppHomeActivity): AbsFinAppletState(activity) {
    init {
        onCreate()
    }
}
