/*
 * Resumes an already loaded applet: after the base start event it logs launch events, flags a hot
 * start, resumes app config, then loads from cache when present, else the default.
 */
package com.syvonix.lib.applet.main.coldstart

import com.syvonix.lib.applet.main.AppletManager
import com.syvonix.lib.applet.main.FinAppHomeActivity

/**
 * 应用热启动
 */
internal class HotStartState(activity: FinAppHomeActivity) : BaseStartState(activity) {

    private fun resumeApplet() {
        logLaunchEvents()
        homeDelegate?.setHotStart(true)
        AppletManager.AppConfigManager.resume()

        if (appletStorage.hasCache()) {
            appletLoader.load(true)
        } else {
            appletLoader.loadDefault()
        }
    }

    override fun onCreate() {
        super.onCreate()
        resumeApplet()
    }
}
