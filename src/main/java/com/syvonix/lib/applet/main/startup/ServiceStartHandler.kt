/*
 * Starts the applet service. On creation it sends an on_service_start event and initializes the
 * app config from the launch parameters without checking service state. It then calls the event
 * listener's onServiceStart.
 */
package com.syvonix.lib.applet.main.startup

import com.syvonix.lib.applet.interfaces.OnEventListener
import com.syvonix.lib.applet.main.FinAppHomeActivity

internal class ServiceStartHandler(
        activity: FinAppHomeActivity,
        private val eventListener: OnEventListener,
        private val launchParams: String?
) : BaseLoadingState(activity) {

    override fun onCreate() {
        super.onCreate()
        startService()
    }

    private fun startService() {
        containerComponents.onFinAppletEvent("on_service_start")
        appConfig.initConfig(activity, launchParams)
        eventListener.onServiceStart()
    }
}
