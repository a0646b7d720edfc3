package com.syvonix.lib.applet.main.checkupdate

import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.state.AbsFinAppletState

/**
 * AppLoader
 *
 */
internal abstract class BaseAppLoader(activity: FinAppHomeActivity) : AbsFinAppletState(activity)
