package com.syvonix.lib.applet.main.state.prepare

import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.state.AbsFinAppletState

/**
 * The launch is being prepared.
 */
internal class PrepareStart(activity: FinAppHomeActivity) : AbsFinAppletState(activity)
