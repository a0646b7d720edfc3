package com.syvonix.lib.applet.main

import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppProcessClient

/**
 * The running applet, as seen from the applet process.
 */
class AppletManager {

    companion object {

        private val container: AppletContainer
            get() = (FinAppProcessClient.getAppletProcessActivity() as FinAppHomeActivity).finAppletContainer

        fun getConfig(): FinAppConfig = container.getFinAppConfig()
    }
}
