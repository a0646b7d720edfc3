/*
 * Declares the entry points for launching applets: by appId, optionally against a given apiServer;
 * from offline library and applet paths; from a StartAppletDecryptRequest; from a QR code string;
 * or from a local FinAppInfo with a framework path and packages. Most methods come in pairs, where
 * the second adds a nullable customScheme array. Every method takes a nullable FinCallback as its
 * last argument. Default values declared here carry over to implementing classes, which Kotlin
 * does not let redeclare them.
 */
package com.syvonix.lib.applet.sdk.api.request

import android.content.Context
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.rest.model.AppRuntimeDomain
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.sdk.model.StartAppletDecryptRequest

/**
 * 处理app请求, 跳转, 离线小程序相关的接口
 *
 */
interface IAppStarter {
    /**
     * 开启小程序
     */
    fun startApp(
        context: Context,
        appId: String,

        /**顺序，默认为null*/
        sequence: Int? = null,
        startParams: FinAppInfo.StartParams?,
        fromAppId: String? = null,
        isSingleTask: Boolean,
        callback: FinCallback<*>? = null
    )

    /**
     * Same arguments as the overload above, plus a customScheme array that may be null.
     */
    fun startApp(
        context: Context,
        appId: String,
        sequence: Int? = null,
        startParams: FinAppInfo.StartParams?,
        fromAppId: String? = null,
        isSingleTask: Boolean,
        customScheme: Array<String>?,
        callback: FinCallback<*>? = null
    )

    /**
     * Shortest appId form, with no start params, fromAppId or isSingleTask. The callback has no
     * default, so it must be passed, even as null.
     */
    fun startApp(
        context: Context,
        appId: String,

        /**顺序，默认为null*/
        sequence: Int? = null,
        callback: FinCallback<*>?
    )

    /**
     * Takes start params as a plain string map instead of FinAppInfo.StartParams. Because sequence
     * has a default but the required startParams follows it, callers can skip sequence only by
     * naming the later arguments.
     */
    fun startApp(
        context: Context,
        appId: String,

        /**顺序，默认为null*/
        sequence: Int? = null,
        startParams: Map<String, String>?,
        callback: FinCallback<*>? = null
    )

    /**
     * This overload takes no sequence or fromAppId, and its callback has no default, so it must
     * always be supplied.
     */
    fun startApp(
        context: Context,
        apiServer: String,
        appId: String,
        startParams: FinAppInfo.StartParams?,
        offlineLibraryPath: String,
        offlineAppletPath: String,
        isSingleTask: Boolean,
        callback: FinCallback<*>?
    )

    /**
     * Offline overload with customScheme; as in the one above, no argument has a default.
     */
    fun startApp(
        context: Context,
        apiServer: String,
        appId: String,
        startParams: FinAppInfo.StartParams?,
        offlineLibraryPath: String,
        offlineAppletPath: String,
        isSingleTask: Boolean,
        customScheme: Array<String>?,
        callback: FinCallback<*>?
    )

    /**
     * Like the first appId overload, but with apiServer placed before appId. Both are plain
     * strings, so positional order decides which is which.
     */
    fun startApp(
        context: Context,
        apiServer: String,
        appId: String,

        /**顺序，默认为null*/
        sequence: Int? = null,
        startParams: FinAppInfo.StartParams?,
        fromAppId: String? = null,
        isSingleTask: Boolean,
        callback: FinCallback<*>? = null
    )

    /**
     * apiServer variant that adds customScheme.
     */
    fun startApp(
        context: Context,
        apiServer: String,
        appId: String,
        sequence: Int? = null,
        startParams: FinAppInfo.StartParams?,
        fromAppId: String? = null,
        isSingleTask: Boolean,
        customScheme: Array<String>?,
        callback: FinCallback<*>? = null
    )

    /**
     * Unlike the apiServer overload above, sequence and fromAppId have no default here, so both
     * must be passed explicitly.
     */
    fun startApp(
        context: Context,
        apiServer: String,
        appId: String,
        sequence: Int?,
        appType: String,
        startParams: FinAppInfo.StartParams?,
        fromAppId: String?,
        mopQrCodeSign: String?,
        isSingleTask: Boolean,
        callback: FinCallback<*>? = null
    )

    /**
     * customScheme variant of the appType and mopQrCodeSign overload; only callback has a default.
     */
    fun startApp(
        context: Context,
        apiServer: String,
        appId: String,
        sequence: Int?,
        appType: String,
        startParams: FinAppInfo.StartParams?,
        fromAppId: String?,
        mopQrCodeSign: String?,
        isSingleTask: Boolean,
        customScheme: Array<String>?,
        callback: FinCallback<*>? = null
    )

    /**
     * Starts from a StartAppletDecryptRequest, and every other argument has a default, so
     * startApplet(context, request) is a valid call. targetAppId defaults to an empty string, not
     * null.
     */
    fun startApplet(
        context: Context,
        startAppletDecryptRequest: StartAppletDecryptRequest,
        isFromManager: Boolean = false,
        fromAppId: String? = null,
        targetAppId: String = "",
        isSingleTask: Boolean = false,
        callback: FinCallback<*>? = null
    )

    /**
     * customScheme has no default while the arguments before it do, so callers relying on those
     * defaults must name customScheme and any later arguments.
     */
    fun startApplet(
        context: Context,
        startAppletDecryptRequest: StartAppletDecryptRequest,
        isFromManager: Boolean = false,
        fromAppId: String? = null,
        targetAppId: String = "",
        isSingleTask: Boolean = false,
        customScheme: Array<String>?,
        callback: FinCallback<*>? = null
    )

    /**
     * The callback is typed FinCallback<String>, unlike the wildcard type used by the other
     * methods.
     */
    fun startAppletByQrcode(
        context: Context,
        qrCode: String,
        isSingleTask: Boolean,
        callback: FinCallback<String>?
    )

    /**
     * QR code variant that adds customScheme.
     */
    fun startAppletByQrcode(
        context: Context,
        qrCode: String,
        isSingleTask: Boolean,
        customScheme: Array<String>?,
        callback: FinCallback<String>?
    )

    /**
     * appletPath, appletPassword and appletUseCache are nullable, while frameworkPath and
     * frameworkUseCache are required.
     */
    fun startLocalApplet(
        context: Context,

        /**离线小程序 appInfo.*/
        appInfo: FinAppInfo,
        appRuntimeDomain: AppRuntimeDomain?,

        /**小程序依赖的包*/
        packages: List<Package>?,
        frameworkPath: String,
        frameworkUseCache: Boolean,
        appletPath: String?,
        appletPassword: String?,
        appletUseCache: Boolean?,
        appApiWhiteList: List<String>?,
        isSingleTask: Boolean,
        callback: FinCallback<*>?
    )

    /**
     * Same as above but without the applet path, password and cache arguments; no argument has a
     * default.
     */
    fun startLocalApplet(
        context: Context,

        /**离线小程序 appInfo.*/
        appInfo: FinAppInfo,
        appRuntimeDomain: AppRuntimeDomain?,

        /**小程序依赖的包*/
        packages: List<Package>?,

        frameworkPath: String,
        frameworkUseCache: Boolean,

        appApiWhiteList: List<String>?,
        isSingleTask: Boolean,

        callback: FinCallback<*>?
    )
}
