/*
 * Sends the launch request for an applet over IPC and then stores the caller's callback in the
 * manager's appletCallbacks under the applet id.
 */
package com.syvonix.lib.applet.client

import android.content.Context
import android.util.Log
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.ipc.AppletIpc

internal class LaunchAppletAction(
    private val manager: FinAppManager,
    private val context: Context,
    private val appInfo: FinAppInfo,
    private val appApiWhiteList: List<String>,
    private val isSingleTask: Boolean,
    private val callback: FinCallback<String>,
    private val appId: String
) : () -> Unit {


    override fun invoke() {
        Log.d("FinAppManager", "launchApplet")
        AppletIpc.launchApplet(
            context,
            appInfo,
            appApiWhiteList,
            isSingleTask = isSingleTask
        )
        // This runs only after the IPC call returns, so if launchApplet throws, no callback is
        // stored for this appId.
        manager.appletCallbacks[appId] = callback
    }

}
