/*
 * Starts the applet's service layer and waits for it to become ready. If the framework manager
 * reports ready, the service is preloaded directly. Otherwise service.html must exist, and a
 * scheduled task calls loadService on the UI thread until appletStorage reports ready. A timeout
 * task shows a failure dialog if the service is still not ready. serviceLoading stops overlapping
 * schedules, and onDestroy shuts down the scheduler.
 */
package com.syvonix.lib.applet.main.startup

import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.main.AppletManager
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.utils.ScheduleTasks
import java.io.File
import java.util.concurrent.ScheduledExecutorService

internal class ServiceLoadingState constructor(activity: FinAppHomeActivity) :
    BaseLoadingState(activity) {

    /**
     * True from scheduling until the service is ready or the timeout fires. Any loadService call
     * during that time returns early.
     */
    private var serviceLoading = false

    /**
     * Holds the current schedule so that a new schedule or onDestroy can shut it down.
     */
    private var scheduler: ScheduledExecutorService? = null

    override fun onCreate() {
        super.onCreate()
        loadService()
    }

    override fun onDestroy() {
        super.onDestroy()
        scheduler?.shutdown()
    }

    private fun loadService() {
        // Once the service is ready, repeated calls do nothing.
        if (appletStorage.isServiceReady()) {
            FinAppTrace.d(TAG, "loadService() isServiceReady")
            return
        }

        if (AppletManager.AppConfigManager.getFrameworkManager().isFrameworkReady()) {
            containerComponents.onFinAppletEvent("load_service_start", null, 0, false)
            appletStorage.preLoadService()
            appletStorage.injectLaunchParams(finAppInfo.startParams)
        } else {
            val service = File(appConfig.getMiniAppSourcePath(activity), "service.html")
            // Without service.html, a failure dialog is shown and no schedule is created.
            if (!service.exists()) {
                FinAppTrace.d(TAG, "loadService() service.html not found")
                stateDelegate.showFailureDialog(
                    Error(
                        "",
                        "service.html not found, 请检查代码包是否已编译"
                    ), false
                )
                return
            }

            if (serviceLoading) {
                FinAppTrace.d(TAG, "loadService() service is loading")
                return
            }
            serviceLoading = true
            // Stops any earlier schedule before replacing it.
            scheduler?.shutdown()

            scheduler = ScheduleTasks.instance.schedule(
                beginDelay = 10,
                timeoutBeginDelay = 0,
                timeoutDelay = 5000,
                timeoutOnMainThread = true,
                onTask = { count, scheduler ->
                    FinAppTrace.d(
                        TAG,
                        "loadService() period count : $count, isServiceReady : ${appletStorage.isServiceReady()}"
                    )
                    if (appletStorage.isServiceReady()) {
                        // The service is ready, so the flag is cleared and the schedule stops
                        // itself from inside its own task.
                        serviceLoading = false
                        scheduler.shutdown()
                    } else {
                        // The web view is used on the main thread only.
                        activity.runOnUiThread {
                            containerComponents.onFinAppletEvent("load_service_start", null, 0, false)
                            appletStorage.loadService()
                            appletStorage.injectLaunchParams(finAppInfo.startParams)
                        }
                    }
                },
                onMainTimeoutTask = {
                    if (!appletStorage.isServiceReady()) {
                        // Runs on the main thread because of timeoutOnMainThread. The dialog
                        // appears only if the service is still not ready, and the flag is cleared
                        // either way so that a later call can start a new schedule.
                        stateDelegate.showFailureDialog(Error("", "加载Service超时"), false)
                    }
                    serviceLoading = false
                })
        }
    }

    companion object {
        private const val TAG = "ServiceLoadingState"
    }
}
