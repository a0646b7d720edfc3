package com.syvonix.lib.applet.main.state.prepare

import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.state.AbsFinAppletState

/**
 * A page is being prepared.
 */
internal class PreparePage(activity: FinAppHomeActivity) : AbsFinAppletState(activity)
