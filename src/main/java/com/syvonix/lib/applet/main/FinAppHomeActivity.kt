package com.syvonix.lib.applet.main

import android.app.ActivityManager
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.webkit.ValueCallback
import android.widget.FrameLayout
import androidx.annotation.StringRes
import com.syvonix.lib.applet.bridge.AppPage
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.crash.CrashHandler
import com.syvonix.lib.applet.ipc.AidlApiReceiver
import com.syvonix.lib.applet.lifecycle.Lifecycle
import com.syvonix.lib.applet.lifecycle.LifecycleRegistry
import com.syvonix.lib.applet.main.coldstart.ColdStartState
import com.syvonix.lib.applet.main.coldstart.HotStartState
import com.syvonix.lib.applet.modules.base.BaseActivity
import com.syvonix.lib.applet.utils.ActivityUtils

/**
 * The activity an applet runs in. It is started with the extras `finAppConfig` and `finAppInfo`
 * (JSON), and optionally `finAppExtensionWhiteList`, `isSingleTask`, `requestedOrientation`,
 * `sessionId` and `error` (a model.Error: the failure page is shown instead of loading).
 */
class FinAppHomeActivity : BaseActivity() {

    @JvmField
    val finAppletContainer = AppletContainer(this)

    val lifecycleRegistry = LifecycleRegistry()

    val mFinAppInfo: FinAppInfo
        get() = finAppletContainer.finAppInfo

    val mAppConfig: AppConfig
        get() = finAppletContainer.appConfig

    /**
     * The top page of the applet, null until the first page opens.
     */
    val currentPage: AppPage?
        get() = finAppletContainer.pageManager?.currentPage()

    private var stickyWaitingDialog: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        FinAppProcessClient.setAppletProcessActivity(this)
        CrashHandler.init()
        lifecycleRegistry.moveTo(Lifecycle.State.CREATED)
        ColdStartState(this).onCreate()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        if (finAppletContainer.isReady()) {
            HotStartState(this).onCreate()
            finAppletContainer.appletHost.onNewIntent(intent)
        }
    }

    override fun onStart() {
        super.onStart()
        lifecycleRegistry.moveTo(Lifecycle.State.STARTED)
        if (finAppletContainer.isReady()) {
            finAppletContainer.appletHost.onStart()
        }
    }

    override fun onResume() {
        super.onResume()
        FinAppProcessClient.setAppletProcessActivity(this)
        lifecycleRegistry.moveTo(Lifecycle.State.RESUMED)
        if (finAppletContainer.isReady()) {
            finAppletContainer.appletHost.onResume()
        }
    }

    override fun onPause() {
        super.onPause()
        lifecycleRegistry.moveTo(Lifecycle.State.STARTED)
        if (finAppletContainer.isReady()) {
            finAppletContainer.appletHost.onPause()
        }
    }

    override fun onStop() {
        super.onStop()
        lifecycleRegistry.moveTo(Lifecycle.State.CREATED)
        if (finAppletContainer.isReady()) {
            finAppletContainer.appletHost.onStop()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        lifecycleRegistry.moveTo(Lifecycle.State.DESTROYED)
        dismissStickyWaitingDialog()
        if (finAppletContainer.isReady()) {
            finAppletContainer.appletHost.onDestroy()
        }
        finAppletContainer.onDestroy()
        if (FinAppProcessClient.getAppletProcessActivity() === this) {
            FinAppProcessClient.setAppletProcessActivity(null)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (finAppletContainer.isReady()) {
            finAppletContainer.appletHost.onActivityResult(requestCode, resultCode, data, null)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        finAppletContainer.updateOrientation(newConfig.orientation)
        finAppletContainer.updateUiMode(newConfig.uiMode)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val pageManager = finAppletContainer.pageManager
        if (pageManager?.currentPage()?.handleBackPress() != true && pageManager?.navigateBack() != true) {
            closeApplet()
        }
    }

    fun closeApplet() {
        finish()
    }

    /**
     * Runs the block on the host side's receiver. The SDK runs in one process, so this is a direct
     * call; a failing call is logged and the result is null.
     */
    fun invokeAidlServerApi(name: String, block: AidlApiReceiver.() -> Any?): Any? {
        return try {
            AidlApiReceiver.block()
        } catch (e: Exception) {
            FinAppTrace.e(TAG, "invokeAidlServerApi $name: ${e.message}")
            null
        }
    }

    /**
     * Sends an event to the service JS.
     */
    fun notifyServiceSubscribeHandler(event: String?, params: String?, viewId: Int) {
        finAppletContainer.appletHost.notifyServiceSubscribeHandler(event, params, viewId)
    }

    /**
     * Sends an event to the service JS and hands the JS result to the callback.
     */
    fun subscribeHandler(event: String?, params: String?, viewId: Int, valueCallback: ValueCallback<String>?) {
        finAppletContainer.appletHost.evaluate(event, params, viewId, valueCallback)
    }

    /**
     * Float mode shows the applet in a window of the configured size instead of full screen.
     */
    fun configFloatWindow(root: FrameLayout) {
        val floatWindowConfig = finAppletContainer.finAppConfig.uiConfig?.floatWindowConfig ?: return
        if (floatWindowConfig.floatMode) {
            root.layoutParams = root.layoutParams.apply {
                width = floatWindowConfig.width
                height = floatWindowConfig.height
            }
        }
    }

    fun closeKeyboard() {
        ActivityUtils.hideSoftInput(this)
    }

    @Suppress("DEPRECATION")
    fun showStickyWaitingDialog(@StringRes message: Int) {
        dismissStickyWaitingDialog()
        stickyWaitingDialog = ProgressDialog(this).apply {
            setMessage(getString(message))
            setCancelable(false)
            show()
        }
    }

    fun dismissStickyWaitingDialog() {
        stickyWaitingDialog?.dismiss()
        stickyWaitingDialog = null
    }

    fun moveTaskToFront() {
        (getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).moveTaskToFront(taskId, 0)
    }

    companion object {
        private const val TAG = "FinAppHomeActivity"
    }
}
