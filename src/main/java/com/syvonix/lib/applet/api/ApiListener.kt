package com.syvonix.lib.applet.api

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.ipc.AidlApiReceiver

/**
 * What the APIs need of the running applet.
 */
interface ApiListener {

    /**
     * ApisManager and WebApisManager both implement this. They pass themselves to APIs that need
     * the applet's config, app info or host-side calls.
     */
    fun getAppConfig(): AppConfig

    fun getAppInfo(): FinAppInfo

    /**
     * Runs the block on the host side's receiver (see FinAppHomeActivity.invokeAidlServerApi).
     */
    fun invokeAidlApi(name: String, block: AidlApiReceiver.() -> Any?)
}
