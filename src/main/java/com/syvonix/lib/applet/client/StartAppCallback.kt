/*
 * Handles the framework-version result of a start request. On success it preloads the applet for
 * that version, and StartAppPreloadCallback then starts it. On error it starts the applet straight
 * away. Null apiServer and appId become empty strings throughout, and the original callback is the
 * one handed on to startApp.
 */
package com.syvonix.lib.applet.client

import android.content.Context
import com.syvonix.lib.applet.interfaces.FinCallback

internal class StartAppCallback(
    val manager: FinAppManager,
    val context: Context,
    val apiServer: String?,
    val appId: String?,
    val offlineAppletPath: String?,
    val startParams: FinAppInfo.StartParams?,
    val isSingleTask: Boolean,
    val customScheme: Array<String>?,
    val callback: FinCallback<String>
) : FinCallback<String> {

    override fun onSuccess(result: String?) {
        // A null result throws here, because !! requires a framework version string.
        preloadApplet(result!!)
    }

    override fun onError(code: Int, error: String?) {
        manager.startApp(
            context,
            apiServer.orEmpty(),
            appId.orEmpty(),
            null,
            startParams,
            isSingleTask = isSingleTask,
            customScheme = customScheme,
            callback = callback
        )
    }

    override fun onProgress(status: Int, info: String?) {
    }

    fun preloadApplet(frameworkVersion: String) {
        manager.preloadApplet(
            context,
            apiServer.orEmpty(),
            appId.orEmpty(),
            frameworkVersion,
            offlineAppletPath.orEmpty(),
            StartAppPreloadCallback(this)
        )
    }
}
