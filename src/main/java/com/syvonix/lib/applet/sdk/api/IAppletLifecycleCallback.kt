package com.syvonix.lib.applet.sdk.api

/**
 * Hears what happens to each running applet, by appId.
 */
interface IAppletLifecycleCallback {

    /**
     * Every call names its applet by appId, so one callback serves all applets.
     */
    fun onInitComplete(appId: String)

    fun onFailure(appId: String, code: String?)

    fun onCreate(appId: String)

    fun onStart(appId: String)

    fun onResume(appId: String)

    fun onPause(appId: String)

    fun onStop(appId: String)

    fun onDestroy(appId: String)
}
