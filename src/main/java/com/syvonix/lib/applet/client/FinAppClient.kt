package com.syvonix.lib.applet.client

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Process
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.core.licensekey.SDKKey
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.ipc.IpcRegistry
import com.syvonix.lib.applet.sdk.api.AppletApiManager
import com.syvonix.lib.applet.sdk.api.ExtensionApiManager
import com.syvonix.lib.applet.sdk.api.IAppletApiManager
import com.syvonix.lib.applet.sdk.api.IAppletHandler
import com.syvonix.lib.applet.sdk.api.IExtensionApiManager
import com.syvonix.lib.applet.sdk.api.IExtensionWebApiManager

/**
 * The SDK's entry point for the host app.
 */
object FinAppClient {

    var application: Application? = null
        private set

    var finAppConfig: FinAppConfig? = null
        private set

    lateinit var appletApiManager: IAppletApiManager
        private set

    /**
     * The host's own APIs for applets; they may be registered before init.
     */
    val extensionApiManager: IExtensionApiManager = ExtensionApiManager()

    val extensionWebApiManager: IExtensionWebApiManager = ExtensionApiManager()

    /**
     * Set by the host through appletApiManager.setAppletHandler.
     */
    var appletHandler: IAppletHandler? = null
        internal set

    internal var finAppManager: FinAppManager? = null
        private set

    /**
     * Sets the SDK up for the config: a later call replaces the config and the managers.
     */
    fun init(application: Application, finAppConfig: FinAppConfig?, callback: FinCallback<Any?>) {
        // Without a config nothing changes and the callback gets error -1.
        if (finAppConfig == null) {
            callback.onError(-1, application.getString(R.string.fin_applet_config_is_missing))
            return
        }
        this.application = application
        this.finAppConfig = finAppConfig
        val finAppManager = FinAppManager(application, finAppConfig)
        this.finAppManager = finAppManager
        appletApiManager = AppletApiManager(finAppManager)
        // Unregistering first keeps a repeated init from registering IpcRegistry twice.
        application.unregisterActivityLifecycleCallbacks(IpcRegistry)
        application.registerActivityLifecycleCallbacks(IpcRegistry)
        // The managers and lifecycle callbacks are in place before initialize runs, and success is
        // reported only after it returns.
        finAppManager.initialize()
        callback.onSuccess(null)
    }

    /**
     * True in a process of its own that runs applets, apart from the host app's main process.
     */
    fun isFinAppProcess(context: Context): Boolean {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // If runningAppProcesses is null or lacks this pid, the answer is false.
        val processName = activityManager.runningAppProcesses
            ?.firstOrNull { it.pid == Process.myPid() }
            ?.processName
        // The main process carries the app's processName, so any other known name counts as the
        // applet process.
        return processName != null && processName != context.applicationInfo.processName
    }

    /**
     * The configured SDK key must decode through the licence service and be issued for this app.
     */
    fun checkLicense(): Boolean {
        val sdkKey = SDKKey.parseKey(configuredSdkKey()) ?: return false
        // This is false before init, since application is null then.
        return sdkKey.bundleID == application?.packageName
    }

    /**
     * The configured SDK key must also allow applets that start from local packages.
     */
    fun checkOfflineLicense(): Boolean = SDKKey.parseKey(configuredSdkKey())?.offlineFlag == true

    private fun configuredSdkKey(): String? {
        val config = finAppConfig ?: return null
        // The top-level sdkKey wins. Otherwise the first store config's key is used, and null when
        // there is neither.
        return config.sdkKey ?: config.finStoreConfigs?.firstOrNull()?.sdkKey
    }
}
