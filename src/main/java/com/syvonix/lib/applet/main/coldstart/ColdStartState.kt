/*
 * Brings an applet up on a cold start. onCreate goes straight to startApplet, which reads the
 * config and the app info from intent extras as JSON and finishes the activity if either is
 * unusable. It then sets up logging, the layout, the title bar, the loading page and the
 * orientation before running the base onCreate. With no start error in the intent, it checks the
 * session id, registers the receivers and shows the applet; otherwise it shows a failure dialog.
 * In both cases it then reports the new process through invokeAidlServerApi.
 */
package com.syvonix.lib.applet.main.coldstart

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.os.Build
import android.os.Process
import android.util.Log
import android.view.View
import android.widget.RelativeLayout
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.ipc.AppletProcessInfo
import com.syvonix.lib.applet.main.AppletManager
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.appletloadinglayout.FinAppletDefaultLoadingPage
import com.syvonix.lib.applet.modules.appletloadinglayout.IFinAppletLoadingPage
import com.syvonix.lib.applet.modules.common.broadcastPermission
import com.syvonix.lib.applet.sdk.event.helper.AppletEventHelper
import com.syvonix.lib.applet.ui.util.enableDisplayCutout
import com.syvonix.lib.applet.ui.util.fullScreenOff
import com.syvonix.lib.applet.ui.util.fullScreenOnBySystemUiFlags
import com.syvonix.lib.applet.ui.util.getCookieJar2
import com.syvonix.lib.applet.ui.util.getScreenOrientation
import com.syvonix.lib.applet.utils.OnNetworkChangeListener
import com.syvonix.lib.applet.utils.StorageUtil
import com.syvonix.lib.applet.utils.ThemeUtils
import com.syvonix.xlog.XLogManager

/**
 * 应用冷启动
 */
internal class ColdStartState(activity: FinAppHomeActivity) : BaseStartState(activity) {

    companion object {
        private const val TAG = "ColdStartState"
    }

    /**
     * The menu button appears unless the container hides the menu. In dark theme with auto dark
     * adaptation and no custom loading layout, the capsule buttons switch to the light style; any
     * other case keeps the default style.
     */
    private fun setupTitleBar() {
        val showMenu = !container.isMenuHidden()
        capsuleView.setup(false, showMenu)
        capsuleView.setOnMoreButtonClickListener { container.getMoreMenu()?.onMoreButtonClicked() }
        capsuleView.setOnCloseButtonClickListener { container.closeApplet() }

        val themeName = ThemeUtils.getThemeMode(activity)
        if (themeName == "dark") {
            val uiConfig = finAppConfig.uiConfig
            if (uiConfig != null) {
                with(uiConfig) {
                    if (isAutoAdaptDarkMode() && loadingLayoutCls == null) {
                        capsuleView.setButtonStyle("light")
                    }
                }
            }
        }
    }

    /**
     * Order matters here: the loading page is added before container.initViews. Orientation
     * handling depends on the float model: float windows pass the current orientation to the
     * container, and normal windows apply the requested one from the intent.
     */
    private fun initActivityConfig() {
        activity.configFloatWindow(root)
        activity.enableDisplayCutout()

        ThemeUtils.applyNightMode(activity.delegate, finAppConfig.uiConfig)
        setupTitleBar()

        showLoadingLayout()

        container.initViews()

        if (!finAppConfig.isFloatModel) {
            // If the intent has no requestedOrientation extra, the window is locked to portrait.
            activity.requestedOrientation =
                activity.intent.getIntExtra("requestedOrientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            // Portrait leaves full screen and landscape enters it through system UI flags; any
            // other orientation value changes nothing.
            when (activity.getScreenOrientation()) {
                Configuration.ORIENTATION_PORTRAIT -> activity.fullScreenOff()
                Configuration.ORIENTATION_LANDSCAPE -> activity.fullScreenOnBySystemUiFlags()
            }
        } else {
            container.updateOrientation(activity.resources.configuration.orientation)
        }
        // When resources are unavailable, the container is told the night mode is off.
        container.updateUiMode(activity.resources?.configuration?.uiMode ?: Configuration.UI_MODE_NIGHT_NO)
    }

    private fun startApplet() {
        val intent = activity.intent
        // The config is parsed before the app info. Either failure has already finished the
        // activity, so the rest of the launch is skipped.
        if (!checkAppConfig(intent)) {
            return
        }

        if (!checkAppInfo(intent)) {
            return
        }

        container.setSingleTask(intent.getBooleanExtra("isSingleTask", false))

        val appId = finAppInfo.appId
        val finAppConfig = finAppConfig
        // The logger is set up per appId and with the config's directory, level and retention
        // before the first trace below is written.
        XLogManager.getInstance().init(activity, appId, finAppConfig.xLogDir)
        XLogManager.getInstance().setLogLevel(finAppConfig.logLevel)
        XLogManager.getInstance().setLogMaxAliveSec(finAppConfig.logMaxAliveSec)

        FinAppTrace.d(TAG, String.format("Applet [%s] open", appId))

        logLaunchEvents()
        AppletManager.AppConfigManager.init(activity)
        activity.setContentView(R.layout.fin_applet_activity_app_home)
        initActivityConfig()
        // The base onCreate, which reports the start event, is called here rather than from the
        // override. It therefore fires only after both extras parsed and the layout and views were
        // set up.
        super.onCreate()

        // A Parcelable "error" extra means the launch already failed elsewhere. The applet is not
        // shown, and receivers and event helpers are not registered.
        val error = getStartError(intent)
        if (error == null) {
            checkSessionId(intent)

            getCookieJar2().init(appId)
            registerReceivers()
            AppletEventHelper.register(activity)
            containerComponents.showApplet(finAppInfo)
        } else {
            stateDelegate.showFailureDialog(error, false)
        }

        // Runs whether or not the start failed, so the server side learns of this process either
        // way.
        notifyAppCreate()
    }

    /**
     * Sends pid, task id, path, app identity, versions, md5, store name and foreground flag in one
     * AppletProcessInfo. Null string fields are sent as empty strings.
     */
    private fun notifyAppCreate() {
        val appId = finAppInfo.appId
        val path = container.path
        FinAppTrace.d(TAG, "onAppCreate : $appId, $path")
        activity.invokeAidlServerApi("onAppCreate") {
            onAppCreate(
                AppletProcessInfo(
                    Process.myPid(),
                    activity.taskId,
                    path,
                    appId,
                    finAppInfo.appType.orEmpty(),
                    finAppInfo.appVersion.orEmpty(),
                    finAppInfo.md5.orEmpty(),
                    finAppInfo.finStoreConfig.storeName.orEmpty(),
                    finAppInfo.frameworkVersion.orEmpty(),
                    container.isForeground()
                )
            )
        }
    }

    /**
     * A missing sessionId extra counts as the empty string, so it never matches a non-empty
     * session id from the server.
     */
    private fun checkSessionId(intent: Intent) {
        val extraSessionId = intent.getStringExtra("sessionId") ?: ""
        activity.invokeAidlServerApi("getSessionId") {
            val sessionId = getSessionId()
            FinAppTrace.d(
                TAG,
                "sessionId:$sessionId,extraSessionId:$extraSessionId, ${extraSessionId == sessionId}"
            )
            // On a mismatch with the applet bound to the main process, the container is marked
            // exiting and the kill is announced. A dialog that cannot be dismissed then lets the
            // user confirm the kill and exit. Unbound applets only notify the container of the
            // changed session.
            if (extraSessionId != sessionId) {
                if (finAppConfig.isBindAppletWithMainProcess) {
                    container.setExiting(true)
                    FinAppTrace.d(TAG, "onAppCreate,different sessionId ,kill process")
                    val appId = finAppInfo.appId
                    notifyKillApplet(appId)

                    // The configured notice is used when set; otherwise the built-in Chinese
                    // message is shown.
                    AlertDialog.Builder(activity)
                        .setMessage(
                            finAppConfig.killAppletProcessNotice
                                ?: "APP已被关闭，小程序无法单独使用，请您重新打开APP再使用小程序。"
                        )
                        .setPositiveButton("确定", DialogInterface.OnClickListener { _, _ ->
                            killApplet(appId)
                            container.exit()
                        })
                        .setCancelable(false)
                        .show()
                } else {
                    container.onSessionIdChanged()
                }
            }
        }
    }

    private fun getStartError(intent: Intent): Error? {
        return intent.getParcelableExtra("error") as Error?
    }

    /**
     * A missing or malformed finAppConfig extra gives null, because parse exceptions are caught.
     * The activity is then finished and false returned; on success the container takes the config.
     */
    private fun checkAppConfig(intent: Intent): Boolean {
        val finAppConfig = try {
            gson.fromJson(intent.getStringExtra("finAppConfig"), FinAppConfig::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        if (finAppConfig == null) {
            Log.e(TAG, "Invalid finAppConfig, start applet failed.")
            activity.finish()
            return false
        }
        container.initFinAppConfig(finAppConfig)
        return true
    }

    /**
     * Fails like checkAppConfig, and also when appId is null or empty. On success, storage is
     * initialised for the store name and appId before the container receives the info and the
     * extension whitelist.
     */
    private fun checkAppInfo(intent: Intent): Boolean {
        val finAppInfo = try {
            gson.fromJson(intent.getStringExtra("finAppInfo"), FinAppInfo::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }

        val extensionWhiteList = intent.getStringArrayListExtra("finAppExtensionWhiteList")

        if (finAppInfo == null) {
            FinAppTrace.e("Invalid finAppInfo, start applet failed.")
            activity.finish()
            return false
        }
        if (finAppInfo.appId.isNullOrEmpty()) {
            FinAppTrace.e(TAG, "Invalid appId, start applet failed.")
            activity.finish()
            return false
        }

        StorageUtil.init(activity, finAppInfo.finStoreConfig.storeName, finAppInfo.appId)
        container.initFinAppInfo(finAppInfo, extensionWhiteList, false)
        return true
    }

    private fun registerReceivers() {
        // Network changes are forwarded to containerComponents as a connected flag plus a network
        // type string.
        with(container.getNetworkReceiver()) {
            registerReceiver(
                container.getNetworkReceiver(),
                IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
            )
            setOnNetworkChangeListener(object : OnNetworkChangeListener {
                override fun onNetworkChanged(connected: Boolean, networkType: String) {
                    containerComponents.setStatus(connected, networkType)
                }
            })
        }
        val appId = finAppInfo.appId

        // The cookie and navigate-back actions carry the appId as a suffix, so only broadcasts for
        // this applet match them. The callback handler action is shared across applets.
        val filter = IntentFilter("ACTION_SERVICE_SUBSCRIBE_CALLBACK_HANDLER")
        filter.addAction("ACTION_SERVICE_SUBSCRIBE_COOKIE_REMOVE.$appId")
        filter.addAction("ACTION_SERVICE_SUBSCRIBE_COOKIE_SET.$appId")
        filter.addAction("ACTION_NAVIGATE_BACK_APP.$appId")

        registerReceiver(container.getServiceSubscribeReceiver(), filter)
    }

    /**
     * The receivers take only broadcasts sent with the SDK's permission; from Android 13 on they
     * are registered as not exported, as their broadcasts come from the app itself.
     */
    private fun registerReceiver(receiver: BroadcastReceiver, filter: IntentFilter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(receiver, filter, broadcastPermission(activity), null, Context.RECEIVER_NOT_EXPORTED)
        } else {
            activity.registerReceiver(receiver, filter, broadcastPermission(activity), null)
        }
    }

    /**
     * Uses the configured loading class or the default page. The class must have a public
     * constructor taking one Context and implement IFinAppletLoadingPage, or reflection or the
     * cast throws; nothing here catches that.
     */
    private fun addLoadingLayout() {
        val loadingLayoutCls = finAppConfig.uiConfig?.loadingLayoutCls
            ?: FinAppletDefaultLoadingPage::class.java.name
        val loadingPage =
            Class.forName(loadingLayoutCls)
                .getConstructor(Context::class.java)
                .newInstance(activity)
        container.setLoadingPage(loadingPage as IFinAppletLoadingPage)
        // Inserted at child index 1 of root, filling it in both directions (-1 is MATCH_PARENT).
        root.addView(this.loadingPage, 1, RelativeLayout.LayoutParams(-1, -1))
    }

    private fun showLoadingLayout() {
        addLoadingLayout()
        container.updateLoadingPage()
        // The page is made visible right after being added and updated.
        loadingPage.getLoadingLayout().visibility = View.VISIBLE
    }

    /**
     * Does not call super directly; startApplet calls it once validation and view setup succeed.
     */
    override fun onCreate() {
        startApplet()
    }
}
