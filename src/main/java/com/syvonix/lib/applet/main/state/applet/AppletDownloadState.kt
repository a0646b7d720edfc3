package com.syvonix.lib.applet.main.state.applet

import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.state.AbsFinAppletState

/**
 * The applet is being downloaded.
 */
internal class AppletDownloadState(activity: FinAppHomeActivity) : AbsFinAppletState(activity)
