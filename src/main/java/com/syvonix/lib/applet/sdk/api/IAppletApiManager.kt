package com.syvonix.lib.applet.sdk.api

import android.content.Context
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest
import com.syvonix.lib.applet.sdk.model.SearchAppletRequest
import com.syvonix.lib.applet.sdk.model.SearchAppletResponse

/**
 * What the host app does with applets: start and search them, and manage the running and used
 * ones.
 */
interface IAppletApiManager {

    /**
     * One handler for all applets; setting it again replaces it.
     */
    fun setAppletHandler(appletHandler: IAppletHandler)

    /**
     * The applet in front, or null when none runs.
     */
    fun getCurrentAppletId(): String?

    fun getAppletInfo(appId: String?): FinAppInfo?

    fun startApplet(context: Context, request: IFinAppletRequest, callback: FinCallback<String>?)

    fun searchApplet(request: SearchAppletRequest, callback: FinCallback<SearchAppletResponse>)

    fun closeApplet(appId: String)

    /**
     * Acts on each applet running at the time of the call.
     */
    fun closeApplets()

    fun finishRunningApplet(appId: String)

    /**
     * Acts on each running applet, like closeApplets, but through finishRunningApplet.
     */
    fun finishAllRunningApplets()

    /**
     * Removes every applet's files, cookies, preferences and records.
     */
    fun clearApplets()

    fun setAppletLifecycleCallback(callback: IAppletLifecycleCallback?)

    /**
     * event reaches the applet as the params of onCustomEvent; an applet that is not running gets
     * nothing.
     */
    fun sendCustomEvent(appId: String, event: String?)

    /**
     * The current user's used applets, most used first.
     */
    fun getUsedApplets(): List<FinApplet>
}
