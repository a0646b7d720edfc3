/*
 * Callback for connectivity changes, with the new state and network type.
 */
package com.syvonix.lib.applet.utils

interface OnNetworkChangeListener {

    fun onNetworkChanged(connected: Boolean, networkType: String)
}
