package com.syvonix.lib.applet.client

import android.app.Application
import com.syvonix.lib.applet.interfaces.FinCallback

/**
 * The SDK's entry point for the host app.
 */
object FinAppClient {

    var application: Application? = null
        private set

    var finAppConfig: FinAppConfig? = null
        private set

    fun init(application: Application, finAppConfig: FinAppConfig?, callback: FinCallback<Any?>) {
        this.application = application
        this.finAppConfig = finAppConfig
        callback.onSuccess(null)
    }
}
