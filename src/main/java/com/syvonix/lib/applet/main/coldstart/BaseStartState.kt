/*
 * Shared base for the cold and hot start states: onCreate reports the start event stamped with the
 * app's start time, and logLaunchEvents reports launch start, stamped with launch time, then
 * launch done.
 */
package com.syvonix.lib.applet.main.coldstart

import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.state.AbsFinAppletState

/**
 * 应用启动
 */
internal abstract class BaseStartState(activity: FinAppHomeActivity) : AbsFinAppletState(activity) {

    override fun onCreate() {
        super.onCreate()
        containerComponents.onFinAppletEvent("start", observerTime = finAppInfo.startTime)
    }

    fun logLaunchEvents() {
        containerComponents.onFinAppletEvent(
            "launch_applet_start", observerTime = finAppInfo.launchTime
        )
        containerComponents.onFinAppletEvent("launch_applet_done")
    }
}
