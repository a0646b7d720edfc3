package com.syvonix.lib.applet.ipc

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Process
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.sdk.api.IAppletLifecycleCallback
import java.util.UUID

/**
 * The main process's record of the running applets, keyed by appId, the latest started or
 * resumed last. It hears the applet activities' lifecycle and passes it on to the host's
 * callback; a destroyed applet activity leaves the record.
 */
object IpcRegistry : Application.ActivityLifecycleCallbacks {

    /**
     * Given to each applet started from this process; an applet that finds another one after a
     * restart of the main process knows it has lost its host.
     */
    val sessionId: String = UUID.randomUUID().toString()

    var appletLifecycleCallback: IAppletLifecycleCallback? = null

    /**
     * Insertion order matters: the last entry is the current applet. All access goes through the
     * synchronized methods.
     */
    private val runningApplets = LinkedHashMap<String, AppletProcessInfo>()

    @Synchronized
    fun register(info: AppletProcessInfo) {
        // Remove before put, because put alone keeps an existing key's position and the applet
        // would not move to the end.
        runningApplets.remove(info.appId)
        runningApplets[info.appId] = info
    }

    @Synchronized
    fun unregister(appId: String): AppletProcessInfo? = runningApplets.remove(appId)

    @Synchronized
    fun getAppletInfo(appId: String?): AppletProcessInfo? = runningApplets[appId]

    @Synchronized
    fun getCurrentAppletId(): String? = runningApplets.keys.lastOrNull()

    @Synchronized
    fun getRunningAppletIds(): List<String> = runningApplets.keys.toList()

    /**
     * A trial or development applet is started by codeId and learns its appId only from the
     * store, so its record moves to the appId.
     */
    @Synchronized
    fun updateAppletId(codeId: String, appId: String) {
        val info = runningApplets.remove(codeId) ?: return
        // The moved record goes to the end and becomes current; an unknown codeId is ignored.
        runningApplets[appId] = info.copy(appId = appId)
    }

    /**
     * Closes the applet's page. With kill, an applet running in a process of its own loses the
     * process too.
     */
    fun closeApplet(appId: String, kill: Boolean) {
        // Leaving the record first means onActivityDestroyed finds no appId for this activity, so
        // the host hears onDestroy only once.
        val info = unregister(appId) ?: return
        // The main process itself is never killed here; its applet activity is finished instead.
        if (kill && info.pid != Process.myPid()) {
            Process.killProcess(info.pid)
        } else {
            // Finishes only when the applet activity found runs in the same task as the record.
            findActivity(info)?.finish()
        }
        appletLifecycleCallback?.onDestroy(appId)
    }

    private fun findActivity(info: AppletProcessInfo): Activity? =
        FinAppProcessClient.getAppletProcessActivity()?.takeIf { it.taskId == info.taskId }

    private fun appIdOf(activity: Activity): String? {
        if (activity !is FinAppHomeActivity) {
            return null
        }
        // Several records can share a task; the latest one wins.
        return synchronized(this) { runningApplets.values.lastOrNull { it.taskId == activity.taskId }?.appId }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivityStarted(activity: Activity) {
        appIdOf(activity)?.let { appletLifecycleCallback?.onStart(it) }
    }

    override fun onActivityResumed(activity: Activity) {
        appIdOf(activity)?.let { appId ->
            getAppletInfo(appId)?.let { register(it) }
            appletLifecycleCallback?.onResume(appId)
        }
    }

    override fun onActivityPaused(activity: Activity) {
        appIdOf(activity)?.let { appletLifecycleCallback?.onPause(it) }
    }

    override fun onActivityStopped(activity: Activity) {
        appIdOf(activity)?.let { appletLifecycleCallback?.onStop(it) }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    /**
     * An applet that ends on its own leaves the record here; a closed one has left it already.
     */
    override fun onActivityDestroyed(activity: Activity) {
        // A destroy without finishing, as on a configuration change, keeps the record.
        if (!activity.isFinishing) {
            return
        }
        appIdOf(activity)?.let {
            unregister(it)
            appletLifecycleCallback?.onDestroy(it)
        }
    }
}
