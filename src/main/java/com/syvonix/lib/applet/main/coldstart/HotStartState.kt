package com.syvonix.lib.applet.main.coldstart

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.main.AppletManager
import com.syvonix.lib.applet.main.FinAppHomeActivity

/**
 * 应用热启动
 */
internal class HotStartState(activity: FinAppHomeActivity) : BaseStartState(activity) {

    private fun resumeApplet() {
        logLaunchEvents()
        // Hot start is flagged before any loading begins.
        homeDelegate?.setHotStart(true)
        AppletManager.AppConfigManager.resume()
        updateStartParams()

        // A created applet is relaunched with the new params at once; one still loading opens
        // with them when its service is ready.
        containerComponents.runIfInitialized({
            stateDelegate.startHotStart(true)
        })
    }

    /**
     * The new start intent of the same applet brings the page to open.
     */
    private fun updateStartParams() {
        val newInfo = try {
            gson.fromJson(activity.intent.getStringExtra("finAppInfo"), FinAppInfo::class.java)
        } catch (e: Exception) {
            null
        }
        if (newInfo != null && newInfo.appId == finAppInfo.appId) {
            finAppInfo.startParams = newInfo.startParams
        }
    }

    override fun onCreate() {
        super.onCreate()
        resumeApplet()
    }
}
