/*
 * Requests answered at once return a value (handled flag, map or list); phone number, avatar,
 * JSSDK config, sharing and custom menu clicks answer later through an IAppletCallback, whose
 * onFailure carries no reason, so the applet side learns only that the request failed.
 */
package com.syvonix.lib.applet.sdk.api

import android.graphics.Bitmap
import android.os.Bundle
import com.syvonix.lib.applet.page.view.moremenu.MoreMenuItem
import com.syvonix.lib.applet.rest.model.GrayAppletVersionConfig
import org.json.JSONObject

/**
 * Answers, from the host app, what applets ask of it: user data, menu actions, sharing and the
 * gray-release rules.
 */
interface IAppletHandler {

    fun getRegisteredMoreMenuItems(appId: String): List<MoreMenuItem>?

    fun onRegisteredMoreMenuItemClicked(
        appId: String,
        path: String?,
        menuItemId: String,
        appInfo: String?,
        bitmap: Bitmap?,
        callback: IAppletCallback
    )

    /**
     * Returns true when the host handled it.
     */
    fun contact(json: JSONObject): Boolean

    fun feedback(bundle: Bundle): Boolean

    fun launchApp(appParameter: String?): Boolean

    fun getPhoneNumber(callback: IAppletCallback)

    fun chooseAvatar(callback: IAppletCallback)

    fun getUserInfo(): Map<String, String>?

    fun getGrayAppletVersionConfigs(appId: String): List<GrayAppletVersionConfig>?

    fun getWebViewCookie(url: String): Map<String, String>?

    fun onNavigationBarCloseButtonClicked(appId: String)

    fun getJSSDKConfig(params: JSONObject, callback: IAppletCallback)

    fun shareAppMessage(appInfo: String, bitmap: Bitmap?, callback: IAppletCallback)

    /**
     * onSuccess hands back a JSONObject result; onFailure takes no arguments, so no error code or
     * message reaches the caller.
     */
    interface IAppletCallback {

        fun onSuccess(result: JSONObject)

        fun onFailure()
    }
}
