/*
 * Forwards each connectivity broadcast it receives to the listener set last, as availability plus
 * network type, with a null type sent as an empty string; while no listener is set the broadcast
 * is dropped.
 */
package com.syvonix.lib.applet.main

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.syvonix.lib.applet.modules.common.NetworkUtils
import com.syvonix.lib.applet.utils.OnNetworkChangeListener

/**
 * Tells the listener the network state on every connectivity change.
 */
class NetworkChangeReceiver : BroadcastReceiver() {

    private var listener: OnNetworkChangeListener? = null

    fun setOnNetworkChangeListener(listener: OnNetworkChangeListener?) {
        this.listener = listener
    }

    override fun onReceive(context: Context, intent: Intent) {
        listener?.onNetworkChanged(
            NetworkUtils.isNetworkAvailable(context),
            NetworkUtils.getNetworkType(context).orEmpty()
        )
    }
}
