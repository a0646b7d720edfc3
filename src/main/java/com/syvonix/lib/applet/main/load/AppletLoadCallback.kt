/*
 * Lifecycle actions on an applet, each keyed by its FinAppInfo; AppletLoadEntry carries them out
 * against the home activity's loader.
 */
package com.syvonix.lib.applet.main.load

import com.syvonix.lib.applet.client.FinAppInfo

interface AppletLoadCallback {
    fun reopen(appInfo: FinAppInfo)

    fun start(appInfo: FinAppInfo)

    fun preload(appInfo: FinAppInfo)

    fun open(appInfo: FinAppInfo)

    fun close(appInfo: FinAppInfo)

    fun launch(appInfo: FinAppInfo)

    fun install(appInfo: FinAppInfo)
}
