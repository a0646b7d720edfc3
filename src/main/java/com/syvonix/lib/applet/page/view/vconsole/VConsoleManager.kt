/*
 * Runs the debug console overlay for the applet activity. It owns a VConsoleView whose button
 * opens a web view that loads console.js from the framework directory on the first tap. Events
 * flow both ways: publishes from the console page go to the activity's subscribeHandler with the
 * console's view id, and subscribeEvent pushes events aimed at that id into the page as
 * JavaScript. The page becomes visible when custom_event_initLogs first arrives, or through a show
 * event on later taps. The navigation style and the orientation decide the top offset handed to
 * the view.
 */
package com.syvonix.lib.applet.page.view.vconsole

import android.content.res.Configuration
import android.view.View
import com.syvonix.lib.applet.interfaces.IBridge
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.debug.AppletDebugChecker
import com.syvonix.lib.applet.ui.util.JsonArrayConverter
import com.syvonix.lib.applet.ui.util.getScreenOrientation
import com.syvonix.lib.applet.ui.util.getStatusBarHeight
import com.syvonix.lib.applet.utils.StorageUtil
import com.syvonix.xlog.FLog
import org.json.JSONObject
import java.io.File

/**
 * 管理VConsole
 */
class VConsoleManager(private val activity: FinAppHomeActivity) {

    /**
     * Read on first use only and then cached, so later changes to the container's value are not
     * seen.
     */
    private val navigationBarHeightLazy = lazy { activity.finAppletContainer.navigationBarHeight }

    /**
     * Starts GONE; showButton or restoreVisibility make it visible, and tapping the button opens
     * the console.
     */
    private val vConsoleView = VConsoleView(activity).apply {
        visibility = View.GONE
        vConsoleBtn.setOnClickListener {
            showConsole()
        }
    }

    /**
     * Bridge given to the console web view. Only the three-argument invoke and publish act; the
     * other overrides ignore calls, and the two-argument invoke returns null.
     */
    private val jsBridge = object : IBridge {

        override fun invoke(event: String?, params: String?, callbackId: String?) {
            // 在vconsole中执行FinChatJSBridge.invoke('hideVConsole', {}, callback)需要隐藏VConsole
            if (event == "hideVConsole") {
                hideConsole()
            }
        }

        override fun publish(event: String?, params: String?, viewIds: String?) {
            FLog.d(
                TAG, String.format(
                    "publish(), event=%s, params=%s, viewIds=%s", event, params, viewIds
                )
            )
            // Dropped while no console web view exists.
            vConsoleView.vConsoleWebView?.also {
                activity.subscribeHandler(event, params, it.viewId, null)
            }
        }

        override fun webInvoke(webviewId: String?, event: String?, params: String?) {
        }

        override fun webPublish(webviewId: String?, event: String?, params: String?) {
        }

        override fun callback(webviewId: String?, callbackdata: String?) {
        }

        override fun webCallback(webviewId: String?, callbackdata: String?) {
        }

        override fun invoke(event: String?, params: String?): String? {
            return null
        }

    }

    /**
     * "default", "custom", or any other value; applyNavigationOffset maps it to an offset.
     */
    private var navigationStyle = "default"

    /**
     * Set by showButton and never cleared in this class, so restoreVisibility can bring the view
     * back after hideButton.
     */
    private var visibleRequested = false

    fun getView(): View = vConsoleView

    fun hideButton() {
        // INVISIBLE, unlike the initial GONE, keeps the view laid out.
        vConsoleView.visibility = View.INVISIBLE
    }

    fun showButton() {
        visibleRequested = true
        vConsoleView.visibility = View.VISIBLE
    }

    fun setNavigationStyle(navigationStyle: String) {
        this.navigationStyle = navigationStyle
        // The button is only repositioned if it has been requested visible.
        applyNavigationOffset(activity.getScreenOrientation(), visibleRequested)
    }

    fun onKeyboardChanged(orientation: Int) {
        // Passes false, so only the stored drag limit changes, and updateBtnLayout then resets the
        // button to bottom-end.
        applyNavigationOffset(orientation, false)
        vConsoleView.updateBtnLayout()
    }

    /**
     * Returns false when there is no console web view or its id is not targeted, and returns true
     * only when the console is the sole target. For example, with a console id of 5, "[5]" is sent
     * and returns true, while "[3,5]" is sent and returns false.
     */
    fun subscribeEvent(event: String, params: String, viewIds: String): Boolean {
        val vConsoleWebView = vConsoleView.vConsoleWebView ?: return false
        val bViewIds = JsonArrayConverter.toIntArray(viewIds)
        if (!bViewIds.contains(vConsoleWebView.viewId)) {
            return false
        }
        FLog.d(TAG, String.format("subscribeHandler, event=%s, params=%s, viewIds=%s", event, params, viewIds))
        sendSubscribeToWeb(event, params)
        // initLogsSent is never reset, so later initLogs events are only forwarded.
        if (event == "custom_event_initLogs" && !initLogsSent) {
            initLogsSent = true
            sendShowEvent()
        }
        return bViewIds.size == 1
    }

    fun restoreVisibility() {
        if (visibleRequested) {
            vConsoleView.visibility = View.VISIBLE
        }
    }

    /**
     * For example, with a navigation bar of 100 and a status bar of 60: "custom" gives 160 in
     * portrait and 100 in landscape, "default" always gives 0, and other styles give 60 in
     * portrait and 0 in landscape.
     */
    private fun applyNavigationOffset(orientation: Int, btnVisibility: Boolean) {
        when (navigationStyle) {
            "default" -> vConsoleView.adjustForKeyboard(0, btnVisibility)
            // 竖屏时需额外偏移状态栏高度
            "custom" -> {
                val delta = navigationBarHeight + if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    activity.getStatusBarHeight()
                } else {
                    0
                }
                vConsoleView.adjustForKeyboard(delta, btnVisibility)
            }
            else -> {
                val delta = if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    activity.getStatusBarHeight()
                } else {
                    0
                }
                vConsoleView.adjustForKeyboard(delta, btnVisibility)
            }
        }
    }

    private val navigationBarHeight: Int
        get() = navigationBarHeightLazy.value

    private fun sendSubscribeToWeb(
        event: String,
        params: String
    ) {
        vConsoleView.vConsoleWebView?.also {
            // The event is wrapped in single quotes, but params is inserted as a raw script
            // expression, so it must already be valid JSON or JavaScript.
            it.loadJavaScript(String.format("javascript:FinChatJSBridge.subscribeHandler('%s',%s)", event, params))
        }
    }

    private fun sendShowEvent() {
        vConsoleView.vConsoleWebView?.visibility = View.VISIBLE
        // Body sent is {"method":"show"}.
        val jsonObject = JSONObject()
        jsonObject.put("method", "show")
        sendSubscribeToWeb("onVConsoleEvent", jsonObject.toString())
    }

    private fun showConsole() {
        FLog.i(TAG, "show")
        vConsoleView.vConsoleBtn.visibility = View.GONE
        // On the first tap the new web view stays GONE until custom_event_initLogs arrives through
        // subscribeEvent; later taps reuse it.
        if (vConsoleView.vConsoleWebView == null) {
            vConsoleView.createWebView().setJsHandler(jsBridge)
            loadConsoleJs()
        } else {
            sendShowEvent()
        }
    }

    private fun loadConsoleJs() {
        FLog.d(TAG, "loadConsoleJs")
        // The base URL points at the framework directory so the relative console.js in the page
        // resolves there.
        val jsResURL = "file://" + activity.resolveFrameworkDir()
        vConsoleView.vConsoleWebView?.apply {
            loadDataWithBaseURL(
                jsResURL,
                """<!DOCTYPE html><html><head><meta name="content-type" content="text/html; charset=utf-8"><meta name="viewport" content="width=device-width, initial-scale=1.0, user-scalable=no, viewport-fit=cover"><script charset="utf-8" src="console.js" type="text/javascript"></script></head><body></body></html>""",
                "text/html",
                "utf-8",
                null
            )
        }

    }

    private fun hideConsole() {
        FLog.i(TAG, "hide")
        vConsoleView.vConsoleBtn.visibility = View.VISIBLE
        // The web view is kept, so the next showConsole reuses it through sendShowEvent.
        vConsoleView.vConsoleWebView?.also {
            it.visibility = View.GONE
        }
    }

    private var initLogsSent = false

    companion object {

        private const val TAG = "VConsoleManager"

        /**
         * The path comes from the store name and framework version and ends with a separator, so
         * file names can be appended.
         */
        private fun FinAppHomeActivity.resolveFrameworkDir(): String {
            val finAppInfo = finAppletContainer.finAppInfo
            return StorageUtil.getFrameworkDir(
                this,
                finAppInfo.finStoreConfig.storeName,
                finAppInfo.frameworkVersion
            ).absolutePath + File.separator
        }

        private fun FinAppHomeActivity.hasConsoleJs(): Boolean {
            val frameworkDir = resolveFrameworkDir()
            return File(frameworkDir + "console.js").exists()
        }

        fun canShowConsole(activity: FinAppHomeActivity): Boolean {
            val container = activity.finAppletContainer
            // Both checks must pass: the applet must be in debug mode and console.js must exist in
            // the framework directory.
            return AppletDebugChecker.isAppletDebug(activity, container.getFinAppConfig(), container.appId) && activity.hasConsoleJs()
        }

    }

}
