package com.syvonix.lib.applet.main.load

import android.content.Intent
import android.webkit.ValueCallback
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.download.AppletDownloader
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.interfaces.OnEventListener
import com.syvonix.lib.applet.service.ServiceView
import com.syvonix.lib.applet.main.state.AppletLoader

/**
 * Host for a running applet: it owns the engine, the download store and the loader, and receives
 * the activity lifecycle and result callbacks.
 */
interface AppletHost : OnEventListener {

    val engine: ServiceView

    val store: AppletDownloader

    val loader: AppletLoader

    fun reset()

    /**
     * 设置状态：网络是否连接及网络类型
     */
    fun setStatus(isConnected: Boolean, networkType: String)

    /**
     * The applet info could not be fetched.
     */
    fun showStatus(hasDownloadedApplet: Boolean, title: String, message: String)

    fun showApplet(finAppInfo: FinAppInfo)

    /**
     * The applet info is known; needUpdate tells whether a newer version is being fetched.
     */
    fun setFullScreen(hasDownloadedApplet: Boolean, needUpdate: Boolean)

    /**
     * Fetching the applet failed; for an update the running version stays.
     */
    fun showDialog(isUpdate: Boolean, title: String, message: String)

    fun release()

    /**
     * Opens the running applet's start page with its start params; hotStart relaunches it.
     */
    fun load(hotStart: Boolean)

    /**
     * The applet's service has not loaded yet: it takes the start params the applet opens with.
     */
    fun loadDefault()

    /**
     * Runs action only once the host is initialized; callback is optional.
     */
    fun runIfInitialized(action: (AppletHost) -> Unit, callback: (() -> Unit)? = null)

    fun notifyEvent(appId: String, data: String?)

    fun evaluate(
        event: String?,
        params: String?,
        viewId: Int,
        valueCallback: ValueCallback<String>?
    )

    /**
     * By default observerTime is the current time in milliseconds. Only events flagged removed
     * also move the loader state.
     */
    fun onFinAppletEvent(
        eventName: String,
        packName: String? = null,
        observerTime: Long = System.currentTimeMillis(),
        removed: Boolean = false
    )

    /**
     * The applet files are ready; isUpdate tells whether they are a newer version of the running
     * applet.
     */
    fun setVisible(isUpdate: Boolean)
    fun setLoading(params: String?, serviceReady: Boolean)

    fun isLoaded(appInfo: FinAppInfo): Boolean

    fun onNewIntent(intent: Intent)

    fun onStart()

    fun onStop()

    fun onResume()

    fun onPause()

    fun onDestroy()

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback?)
}
