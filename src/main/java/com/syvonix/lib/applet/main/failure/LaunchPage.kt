/*
 * Marks a successful applet launch. Construction runs onCreate, which tells AppConfigManager of
 * the success and sends a success event to container components. It then tells the AIDL server
 * that init finished for the app id and records a launch event with the start type and page path.
 */
package com.syvonix.lib.applet.main.failure

import com.syvonix.lib.applet.main.AppletManager.AppConfigManager
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.state.AbsFinAppletState
import com.syvonix.lib.applet.modules.common.eventRecorder

internal class LaunchPage(
        activity: FinAppHomeActivity,
        private val startType: String,
        private val pagePath: String) : AbsFinAppletState(activity) {

    init {
        onCreate()
    }

    override fun onCreate() {
        super.onCreate()
        AppConfigManager.onLaunchSuccess()
        containerComponents.onFinAppletEvent("success")
        notifyInitComplete()
        reportLaunch()
    }

    private fun reportLaunch() {
        // The launch description is read after onLaunchSuccess has run, null app fields become
        // empty strings, and the ninth argument is always empty.
        eventRecorder.recordLaunchEvent(
                finAppInfo.appId ?: "",
                finAppInfo.appVersion ?: "",
                finAppInfo.sequence,
                finAppInfo.isGrayVersion,
                finAppInfo.frameworkVersion ?: "",
                finAppInfo.groupId ?: "",
                finAppInfo.finStoreConfig.apiServer,
                AppConfigManager.getLaunchDesc(),
                "",
                System.currentTimeMillis(),
                startType,
                this.pagePath
        )
    }

    private fun notifyInitComplete() {
        activity.invokeAidlServerApi("onAppInitComplete") {
            onAppInitComplete(finAppInfo.appId)
        }
    }

    companion object
}
