package com.syvonix.lib.applet.main

import com.syvonix.lib.applet.client.FinAppConfig

/**
 * Holds the running applet's configuration and state for [FinAppHomeActivity].
 */
class AppletContainer(private val activity: FinAppHomeActivity) {

    private lateinit var finAppConfig: FinAppConfig

    fun initFinAppConfig(finAppConfig: FinAppConfig) {
        this.finAppConfig = finAppConfig
    }

    fun getFinAppConfig(): FinAppConfig = finAppConfig

    fun getScreenOrientation(): Int = activity.resources.configuration.orientation
}
