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
     * 设置状态
     * @param status
     */
    fun setStatus(status: Boolean, text: String?)

    fun showStatus(visible: Boolean, title: String?, text: String?)

    fun showApplet(appInfo: FinAppInfo?)

    fun setFullScreen(status: Boolean, isContained: Boolean)

    fun showDialog(status: Boolean, title: String?, text: String?)

    fun release()

    /**
     * Runs action only once the host is initialized; callback is optional.
     */
    fun runIfInitialized(action: (AppletHost) -> Unit, callback: (() -> Unit)? = null)

    fun notifyEvent(event: String, param: String)

    fun evaluate(
        webViewId: String,
        event: String,
        callbackId: Int,
        valueCallback: ValueCallback<String>?
    )

    /**
     * By default callbackId is the current time in milliseconds, so two calls made within the same
     * millisecond share an id.
     */
    fun onFinAppletEvent(
        event: String?,
        param: String? = null,
        callbackId: Long = System.currentTimeMillis(),
        internal: Boolean = false
    )

    fun setVisible(visible: Boolean)
    fun setLoading(appId: String, loading: Boolean)

    fun isLoaded(appInfo: FinAppInfo): Boolean

    fun onNewIntent(intent: Intent)

    fun onStart()

    fun onStop()

    fun onResume()

    fun onPause()

    fun onDestroy()

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback?)
}
