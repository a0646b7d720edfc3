package com.syvonix.lib.applet.main.state.active

import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.state.AbsFinAppletState

/**
 * A page is shown.
 */
internal class ActivePage(activity: FinAppHomeActivity) : AbsFinAppletState(activity)
