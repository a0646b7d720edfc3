/*
 * Hides the loading and failure layouts, then either resumes a running applet or does a cold
 * launch from finAppInfo.startParams. buildPageParams turns pageURL, launchParams and referrerInfo
 * into a page JsonObject and also sends the appLaunch or reLaunch page event. A hot start
 * re-launches when no page is current or when any start value is set; otherwise notifyHotStart
 * resumes the current page. A cold start and every hot-start re-launch store a deep copy of the
 * params in AppConfigManager.
 */
package com.syvonix.lib.applet.main.startup

import android.view.View
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.main.AppletManager
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.ui.util.JsonArrayConverter
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.net.URLEncoder
import org.json.JSONObject

internal class HotStartState constructor(activity: FinAppHomeActivity, isHotStart: Boolean) :
    BaseLoadingState(activity) {

    private val hotStart = isHotStart

    override fun onCreate() {
        super.onCreate()
        launch()
    }

    private fun hideLoadingLayout() {
        loadingPage.getLoadingLayout().visibility = View.GONE
    }

    private fun hideFailureLayout() {
        loadingPage.getFailureLayout().visibility = View.GONE
    }

    private fun launch() {
        hideLoadingLayout()
        hideFailureLayout()
        val startParams = finAppInfo.startParams
        if (hotStart) {
            launchFromHotStart(startParams)
        } else {
            launchColdStart(startParams)
        }
    }

    /**
     * The local function stores a copy of the outer params, where null stays null, and always
     * sends reLaunch. It sends onServiceReadyDone only when the page got at least one of path,
     * query or referrerInfo.
     */
    private fun launchFromHotStart(params: FinAppInfo.StartParams?) {
        // 1. startParams is empty
        // 2. pageURL is empty
        fun notifyServiceReady(pageUrl: String?, launchParams: String?, referrerInfo: JsonElement?) {
            val appConfig = AppletManager.AppConfigManager
            appConfig.setAppStartParams(params?.deepCopy())
            val page = buildPageParams(pageUrl, launchParams, referrerInfo, true)
            if (page.entrySet().size > 0) {
                containerComponents.notifyServiceSubscribeHandler("onServiceReadyDone", page.toString(), 0)
            }
        }

        val pageUrl = params?.pageURL
        val launchParams = params?.launchParams
        val referrerInfo = params?.referrerInfo
        // With no current page there is nothing to resume, so the applet re-launches even when
        // params is null. The URL then falls back to rootPath.
        if (container.pageManager?.currentPage() == null) {
            notifyServiceReady(pageUrl, launchParams, referrerInfo)
            return
        }
        if (params == null) {
            notifyHotStart(null)
            return
        }
        // When all three values are empty, the current page is resumed.
        // JsonArrayConverter.isEmptyJson decides emptiness for referrerInfo.
        if (pageUrl.isNullOrBlank() && launchParams.isNullOrBlank() && JsonArrayConverter.isEmptyJson(referrerInfo)) {
            notifyHotStart(null)
            return
        }
        notifyServiceReady(pageUrl, launchParams, referrerInfo)
    }

    /**
     * With null params, appLaunch goes to rootPath and setLoading receives null. Otherwise
     * buildPageParams sends appLaunch and its JSON is passed to setLoading.
     */
    private fun launchColdStart(params: FinAppInfo.StartParams?) {
        if (params == null) {
            AppletManager.AppConfigManager.setAppStartParams(null)
        } else {
            AppletManager.AppConfigManager.setAppStartParams(params.deepCopy())
        }
        var page: JsonObject? = null
        if (params == null) {
            notifyPageUrl("appLaunch", appConfig.rootPath)
        } else {
            page = buildPageParams(params.pageURL, params.launchParams, params.referrerInfo, false)
        }
        containerComponents.setLoading(page?.toString(), false)
    }

    /**
     * Example: pageUrl "/pages/a" with launchParams "x=1&y=2" gives path "pages/a", url
     * "pages/a.html?x%3D1%26y%3D2" and query {x:"1",y:"2"}.
     */
    private fun buildPageParams(
        pageUrl: String?,
        launchParams: String?,
        referrerInfo: JsonElement?,
        reLaunch: Boolean
    ): JsonObject {
        val page = JsonObject()
        // A blank pageUrl uses rootPath as it is, adds no path property and leaves
        // showBackToHomePage untouched.
        var url = if (pageUrl.isNullOrBlank()) {
            appConfig.rootPath
        } else {
            var p = pageUrl!!
            if (p.startsWith("/")) {
                p = p.substring(1)
            }
            if (!p.endsWith(".html")) {
                p += ".html"
            }
            page.addProperty("path", p.removeSuffix(".html"))
            // Set to true only when the normalised path is not the root path.
            appConfig.showBackToHomePage = !appConfig.isRootPath(p)
            p
        }
        // The whole launchParams string is encoded as one value, so = and & inside it are escaped.
        // An empty but non-null string still appends a lone "?".
        url += (if (launchParams == null) "" else "?${URLEncoder.encode(launchParams)}")
        if (reLaunch) {
            notifyPageUrl("reLaunch", url)
        } else {
            notifyPageUrl("appLaunch", url)
        }
        if (!launchParams.isNullOrBlank()) {
            val queryObj = JsonObject()
            launchParams.split("&")
                .forEach {
                    val index = it.indexOf("=")
                    // A pair is kept only when "=" comes after the first character and before the
                    // last. So "=v", "k=" and items with no "=" are dropped, while "k=v=w" keeps
                    // the value "v=w".
                    if (index in 1 until (it.length - 1)) {
                        val key = it.substring(0, index)
                        val value = it.substring(index + 1)
                        queryObj.addProperty(key, value)
                    }
                }
            page.add("query", queryObj)
        }
        if (referrerInfo != null) {
            page.add("referrerInfo", referrerInfo)
        }
        return page
    }

    /**
     * Turns off loading, then starts the launch page as hot_start with url, or with an empty
     * string when url is null. If the current page core carries an error, the error page is shown
     * instead. A non-null error can only come from a non-null pageCore.
     */
    private fun notifyHotStart(url: String?) {
        homeDelegate?.setLoading(false)
        val pageCore = container.pageManager?.currentPage()?.getCurrentPageCore()
        var error: Error? = pageCore?.error
        if (error == null) {
            stateDelegate.startLaunchPage("hot_start", url ?: "")
        } else {
            stateDelegate.showErrorPage(pageCore!!, error)
        }
    }

    /**
     * The event body is a JSON object holding only the url.
     */
    private fun notifyPageUrl(pageKey: String, url: String) {
        container
            .onPageEvent(
                pageKey,
                JSONObject()
                    .put("url", url)
                    .toString(),
                true,
                null
            )
    }
}
