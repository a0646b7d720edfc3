/*
 * Holds the current applet state for a FinAppHomeActivity and implements AppletLoader by
 * installing a new state object for each phase. Most start methods follow one order: build the
 * state, log the transition through XLogger, store it with setState, then call onCreate so the
 * state begins work only once it is current. startLaunchPage, showFailureDialog and
 * changeStateByEvent store a state without calling onCreate. changeStateByEvent maps progress
 * event names to states. A single ServiceState lives as long as the manager and is only marked
 * started by startServiceStart.
 */
package com.syvonix.lib.applet.main.state

import android.util.Log
import com.syvonix.lib.applet.bridge.PageView
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.interfaces.OnEventListener
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.AppletManager.AppConfigManager
import com.syvonix.lib.applet.main.event.AppletEventCallback
import com.syvonix.lib.applet.main.state.applet.AppletDownloadState
import com.syvonix.lib.applet.main.state.applet.AppletLaunchState
import com.syvonix.lib.applet.main.checkupdate.CacheLoadState
import com.syvonix.lib.applet.main.checkupdate.CheckUpdateState
import com.syvonix.lib.applet.main.checkupdate.FirstLaunchLoader
import com.syvonix.lib.applet.main.checkupdate.LocalAppLoader
import com.syvonix.lib.applet.main.checkupdate.LocalLoadState
import com.syvonix.lib.applet.main.checkupdate.NormalDownloadState
import com.syvonix.lib.applet.main.checkupdate.PreviewLoader
import com.syvonix.lib.applet.main.checkupdate.RemoteAppLoader
import com.syvonix.lib.applet.main.checkupdate.RemoteLoadState
import com.syvonix.lib.applet.main.checkupdate.ReloadLoader
import com.syvonix.lib.applet.main.checkupdate.ResumeLoader
import com.syvonix.lib.applet.main.checkupdate.UpdateLoader
import com.syvonix.lib.applet.main.failure.ErrorPage
import com.syvonix.lib.applet.main.failure.FailureDialog
import com.syvonix.lib.applet.main.failure.LaunchPage
import com.syvonix.lib.applet.main.state.launch.LaunchState
import com.syvonix.lib.applet.main.startup.HotStartState
import com.syvonix.lib.applet.main.startup.ServiceLoadingState
import com.syvonix.lib.applet.main.startup.ServiceReadyHandler
import com.syvonix.lib.applet.main.startup.ServiceStartHandler
import com.syvonix.lib.applet.main.startup.ServiceState
import com.syvonix.lib.applet.model.Error
import com.syvonix.xlog.XLogger

internal class FinAppletStateManager(private val activity: FinAppHomeActivity) : AppletLoader {
    companion object {
        private const val TAG = "FinAppletStateManager"
    }

    @Volatile
    private var currentState: FinAppletState = LaunchState(activity)

    init {
        Log.d(TAG, "currentFinAppletState is ${currentState.name}")
    }

    /**
     * Replaces the state without calling onDestroy on the old one; callers decide whether to call
     * onCreate on the new one.
     */
    fun setState(value: FinAppletState) {
        currentState = value
        Log.d(TAG, "currentFinAppletState is ${currentState.name}")
    }

    override fun getState(): FinAppletState {
        return currentState
    }

    /**
     * Unlike currentState, this object is never replaced and is shared across all state changes.
     */
    private val serviceState = ServiceState()

    override fun getServiceState(): ServiceState = serviceState

    override fun startCheckUpdate(
        finAppInfo: FinAppInfo,
        localApplet: FinApplet,
        finAppletEventCallback: AppletEventCallback
    ) {
        val newState =
            CheckUpdateState(
                activity,
                finAppInfo,
                localApplet,
                finAppletEventCallback
            )
        // The transition is logged before setState, so getState() here still returns the outgoing
        // state.
        XLogger.logStateChange(this, AppConfigManager.getLogTag(), getState(), newState)
        setState(newState)
        // onCreate runs after setState, so anything inside it that reads getState sees this new
        // state.
        newState.onCreate()
    }

    override fun startLocalApp(
        finAppInfo: FinAppInfo,
        callback: AppletEventCallback
    ) {
        val newState =
            LocalAppLoader(
                activity,
                finAppInfo,
                callback
            )
        XLogger.logStateChange(this, AppConfigManager.getLogTag(), getState(), newState)
        setState(newState)
        newState.onCreate()
    }

    override fun startRemoteApp(
        finAppInfo: FinAppInfo,
        callback: AppletEventCallback
    ) {
        val newState =
            RemoteAppLoader(
                activity,
                finAppInfo,
                callback
            )
        XLogger.logStateChange(this, AppConfigManager.getLogTag(), getState(), newState)
        setState(newState)
        newState.onCreate()
    }

    override fun startNormalDownload(
        finAppInfo: FinAppInfo,
        callback: AppletEventCallback
    ) {
        val newState =
            NormalDownloadState(
                activity,
                finAppInfo,
                callback
            )
        XLogger.logStateChange(this, AppConfigManager.getLogTag(), getState(), newState)
        setState(newState)
        newState.onCreate()
    }

    override fun startAppletDownload() {
        val appletDownLoadState = AppletDownloadState(activity)
        XLogger.logStateChange(this, AppConfigManager.getLogTag(), getState(), appletDownLoadState)
        setState(appletDownLoadState)
        appletDownLoadState.onCreate()
    }

    override fun startLaunchPage(startType: String, pagePath: String) {
        // Only made current; unlike most start methods, no onCreate is called on the launch page
        // state.
        val launchErrorState = LaunchPage(activity, startType, pagePath)
        XLogger.logStateChange(this, AppConfigManager.getLogTag(), getState(), launchErrorState)
        setState(launchErrorState)
    }

    override fun startFrameworkDownload() {
        val frameworkDownLoadState = ServiceLoadingState(activity)
        XLogger.logStateChange(this, AppConfigManager.getLogTag(), getState(), frameworkDownLoadState)
        setState(frameworkDownLoadState)
        frameworkDownLoadState.onCreate()
    }

    override fun startAppletLaunch() {
        val appletLoadingState = AppletLaunchState(activity)
        XLogger.logStateChange(this, AppConfigManager.getLogTag(), getState(), appletLoadingState)
        setState(appletLoadingState)
        appletLoadingState.onCreate()

    }

    override fun changeStateByEvent(event: String) {
        // Each recognised event builds a fresh state from the activity alone, for example
        // "unzip_applet_start" gives a new LocalLoadState; an unknown name returns the current
        // object itself.
        val nextState = when (event) {
            "get_framework_info_start" -> {
                PreviewLoader(activity)
            }
            "unzip_framework_start" -> {
                RemoteLoadState(activity)
            }
            "download_framework_start" -> {
                ReloadLoader(activity)
            }
            "download_applet_start" -> {
                FirstLaunchLoader(activity)
            }
            "download_sub_package_start" -> {
                ResumeLoader(activity)
            }
            "unzip_sub_package_start" -> {
                CacheLoadState(activity)
            }
            "unzip_applet_start" -> {
                LocalLoadState(activity)
            }
            "get_applet_info_start" -> {
                UpdateLoader(activity)
            }
            else -> {
                getState()
            }
        }
        // For an unknown event nextState is the current object, so this check leaves the state
        // untouched and logs nothing; none of these states get onCreate here.
        if (getState() != nextState) {
            XLogger.logStateChange(this, AppConfigManager.getLogTag(), getState(), nextState)
            setState(nextState)
        }
    }

    override fun startServiceStart(eventListener: OnEventListener, launchParams: String?) {
        // The shared ServiceState is marked started before the handler is built, so it already
        // reads as started when the handler's onCreate runs.
        serviceState.onStarted()
        val serviceStartState = ServiceStartHandler(activity, eventListener, launchParams)
        XLogger.logStateChange(this, AppConfigManager.getLogTag(), getState(), serviceStartState)
        setState(serviceStartState)
        serviceStartState.onCreate()
    }

    /**
     * Unlike startServiceStart, this leaves serviceState unchanged.
     */
    override fun startServiceReady(eventListener: OnEventListener, launchParams: String?) {
        val serviceReadyState = ServiceReadyHandler(activity, eventListener, launchParams)
        XLogger.logStateChange(this, AppConfigManager.getLogTag(), getState(), serviceReadyState)
        setState(serviceReadyState)
        serviceReadyState.onCreate()
    }

    override fun startHotStart(partialRefresh: Boolean) {
        val hotStartState = HotStartState(activity, partialRefresh)
        XLogger.logStateChange(this, AppConfigManager.getLogTag(), getState(), hotStartState)
        setState(hotStartState)
        hotStartState.onCreate()
    }

    override fun showErrorPage(pageCore: PageView, error: Error) {
        val errorPageState = ErrorPage(activity, pageCore, error)
        XLogger.logStateChange(this, AppConfigManager.getLogTag(), getState(), errorPageState)
        setState(errorPageState)
        errorPageState.onCreate()
    }

    /**
     * As with startLaunchPage, the dialog state is stored without an onCreate call.
     */
    override fun showFailureDialog(error: Error, needCancelNewVersion: Boolean) {
        val failureDialogState =
            FailureDialog(activity, error, needCancelNewVersion)
        XLogger.logStateChange(this, AppConfigManager.getLogTag(), getState(), failureDialogState)
        setState(failureDialogState)
    }
}
