package com.syvonix.lib.applet.api

import com.syvonix.lib.applet.api.handler.AuthorizeApi
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.interfaces.OnEventListener
import com.syvonix.lib.applet.main.FinAppHomeActivity

/**
 * The APIs that H5 pages embedded in the applet invoke. Each API issue registers its classes in
 * initialize().
 */
class WebApisManager(
    activity: FinAppHomeActivity,
    private val eventListener: OnEventListener,
    private val appConfig: AppConfig
) : AppletApiHandler(activity) {

    override fun initialize() {
        register()
        register(AuthorizeApi(activity))
    }
}
