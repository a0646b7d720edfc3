package com.syvonix.lib.applet.main.state.applet

import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.state.AbsFinAppletState

/**
 * The applet is starting.
 */
internal class AppletLaunchState(activity: FinAppHomeActivity) : AbsFinAppletState(activity)
