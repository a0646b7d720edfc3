package com.syvonix.lib.applet.main.state

import com.syvonix.lib.applet.bridge.PageView
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.interfaces.OnEventListener
import com.syvonix.lib.applet.main.event.AppletEventCallback
import com.syvonix.lib.applet.main.state.active.ActivePage
import com.syvonix.lib.applet.main.state.prepare.LaunchRecovery
import com.syvonix.lib.applet.main.state.prepare.PreparePage
import com.syvonix.lib.applet.main.state.prepare.PrepareStart
import com.syvonix.lib.applet.main.startup.ServiceState
import com.syvonix.lib.applet.model.Error

/**
 * [AppletLoader] 负责加载小程序的控制类
 */
interface AppletLoader {
    /**
     * The current loading state.
     */
    fun getState(): FinAppletState

    /**
     * Starts the downloaded applet, then checks for an update.
     */
    fun startCheckUpdate(finAppInfo: FinAppInfo, localApplet: FinApplet, finAppletEventCallback: AppletEventCallback)

    /**
     * Loads the applet from the caller's info.
     */
    fun startLocalApp(finAppInfo: FinAppInfo, callback: AppletEventCallback)

    /**
     * Loads the applet after fetching its info from the server by its code.
     */
    fun startRemoteApp(finAppInfo: FinAppInfo, callback: AppletEventCallback)

    /**
     * Fetches the applet info, the framework and the package in parallel.
     */
    fun startNormalDownload(finAppInfo: FinAppInfo, callback: AppletEventCallback)

    fun startAppletDownload()

    fun startAppletLaunch()

    /**
     * The applet launched.
     */
    fun startLaunchPage(startType: String, pagePath: String)

    /**
     * Loads the service once the applet files are ready.
     */
    fun startFrameworkDownload()

    /**
     * Moves the state on a loading event.
     */
    fun changeStateByEvent(event: String)

    fun startServiceStart(eventListener: OnEventListener, launchParams: String?)

    /**
     * How far the applet's service has come.
     */
    fun getServiceState(): ServiceState

    fun startServiceReady(eventListener: OnEventListener, launchParams: String?)

    /**
     * Hides the loading page and opens the first page (cold start) or tells a hot start.
     */
    fun startHotStart(partialRefresh: Boolean)

    /**
     * 当页面加载失败时会调用该方法
     */
    fun showErrorPage(pageCore: PageView, error: Error)

    /**
     * 小程序错误处理方法
     */
    fun showFailureDialog(error: Error, needCancelNewVersion: Boolean)

    /**
     * Static helpers so Java callers can test the loader's current state class without calling
     * `instanceof` themselves.
     */
    object StateChecks {
        @JvmStatic
        fun isPreparing(loader: AppletLoader): Boolean {
            // Only PreparePage counts here, so while the state is PrepareStart or LaunchRecovery
            // this is false and isIdle is false too.
            return loader.getState() is PreparePage
        }

        @JvmStatic
        fun isActiveState(loader: AppletLoader): Boolean {
            // This can be true together with isIdle, because ActivePage is none of the three
            // preparation states.
            return loader.getState() is ActivePage
        }

        /**
         * 当前状态不属于任何准备阶段的状态
         */
        @JvmStatic
        fun isIdle(loader: AppletLoader): Boolean {
            // Any state other than these three, including ActivePage, counts as idle. The state
            // property is read once per check, so three times in all.
            return loader.getState() !is PrepareStart
                    && loader.getState() !is PreparePage
                    && loader.getState() !is LaunchRecovery
        }
    }
}
