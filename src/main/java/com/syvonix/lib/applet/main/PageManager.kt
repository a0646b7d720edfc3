package com.syvonix.lib.applet.main

import android.content.Intent
import android.view.ViewGroup
import android.widget.FrameLayout
import com.syvonix.lib.applet.api.WebApisManager
import com.syvonix.lib.applet.bridge.AppPage
import com.syvonix.lib.applet.bridge.PageView
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.interfaces.OnEventListener
import com.syvonix.lib.applet.modules.ext.getHtmlPath
import com.syvonix.lib.applet.service.ServiceView
import org.json.JSONObject

/**
 * The page stack of the running applet: one [AppPage] per opened page, the top one last. Pages
 * are shown in [pageContainer]. The routes (appLaunch, reLaunch, navigateTo, redirectTo,
 * navigateBack, switchTab) come as events with `{url}` or `{delta}` params; the page UI events
 * (toast, loading, navigation bar, pull-down refresh, background) act on the top page.
 */
class PageManager(
    private val activity: FinAppHomeActivity,
    private val pageContainer: ViewGroup,
    private val apiHandler: WebApisManager,
    private val serviceView: ServiceView,
    private val eventListener: OnEventListener
) : AppPage.TopPageChecker {

    /**
     * Index 0 is the bottom page and the last entry is the top page.
     */
    private val pages = mutableListOf<AppPage>()

    private var hotStart = false

    override fun isTopPage(topPage: AppPage): Boolean = pages.firstOrNull() === topPage

    fun currentPage(): AppPage? = pages.lastOrNull()

    fun canNavigateBack(): Boolean = pages.size > 1

    /**
     * Searches from the top down, so the page highest in the stack wins.
     */
    fun findPage(viewId: Int): AppPage? = pages.lastOrNull { it.hasPageViewId(viewId) }

    fun findPageCore(viewId: Int): PageView? = findPage(viewId)?.getPageViewById(viewId)

    /**
     * The web view id of the top page, 0 without pages.
     */
    fun currentViewId(): Int = currentPage()?.webViewId ?: 0

    fun isHotStart(): Boolean = hotStart

    fun setHotStart(hotStart: Boolean) {
        this.hotStart = hotStart
    }

    /**
     * Shows or hides the loading page over the pages.
     */
    fun setLoading(loading: Boolean) {
        activity.finAppletContainer.setLoadingVisible(loading)
    }

    /**
     * Handles a route or page UI event; returns false for an event that is neither.
     */
    fun onPageEvent(event: String?, data: String?, callback: ICallback?): Boolean {
        // Null or malformed data gives empty params, so url is "" and delta falls back to 1.
        val params = try {
            JSONObject(data ?: "{}")
        } catch (e: Exception) {
            JSONObject()
        }
        val url = normalizeUrl(params.optString("url"))
        FinAppTrace.d(TAG, "onPageEvent $event $url")
        when (event) {
            "appLaunch" -> {
                // Both launches close every page before pushing, leaving a stack of one.
                reset()
                pushPage(url).onAppLaunch(url)
            }
            "reLaunch" -> {
                reset()
                pushPage(url).onReLaunch(url)
            }
            "navigateTo" -> pushPage(url).onNavigateTo(url)
            "redirectTo" -> {
                // With no page, redirectTo only pushes.
                currentPage()?.let { removePage(it) }
                pushPage(url).onRedirectTo(url)
            }
            "navigateBack" -> {
                // A delta of 0 or less counts as 1; a delta beyond the stack stops at the bottom
                // page.
                if (!navigateBack(params.optInt("delta", 1))) {
                    callback?.onFail()
                    return true
                }
            }
            "switchTab" -> switchTab(url)
            else -> return onCurrentPageEvent(event, params, callback)
        }
        callback?.onSuccess(null)
        return true
    }

    /**
     * The page UI events act on the top page; without one they fail.
     */
    private fun onCurrentPageEvent(event: String?, params: JSONObject, callback: ICallback?): Boolean {
        val page = currentPage()
        val done = when (event) {
            "showToast" -> page?.notifyPageEvent(params.optBoolean("mask"), params.toString())
            "showLoading" -> page?.notifyPageEvent(params.optBoolean("mask"), params.put("icon", "loading").toString())
            "hideToast", "hideLoading" -> page?.reloadCurrentPage()
            "setNavigationBarTitle" -> page?.run { setNavigationBarTitle(params.optString("title")) } != null
            "setNavigationBarColor" -> page?.run {
                val animation = params.optJSONObject("animation") ?: JSONObject()
                animateNavigationBar(
                    params.optString("frontColor"),
                    params.optString("backgroundColor"),
                    animation.optInt("duration"),
                    animation.optString("timingFunc")
                )
            } != null
            "showNavigationBarLoading" -> page?.run { showNavigationBarLoading() } != null
            "hideNavigationBarLoading" -> page?.run { hideNavigationBarLoading() } != null
            "startPullDownRefresh" -> page?.startPullDownRefreshIndicator()
            "stopPullDownRefresh" -> page?.stopPullDownRefreshIndicator()
            "setBackgroundTextStyle" -> page?.run { setBackgroundTextStyle(params.optString("textStyle")) } != null
            "setBackgroundColor" -> page?.run { setBackgroundColor(params.optString("backgroundColor")) } != null
            "hideHomeButton" -> page?.run { hideHomeButton() } != null
            else -> return false
        }
        // Null, which means there is no top page, counts as a failure, just like false.
        if (done == true) {
            callback?.onSuccess(null)
        } else {
            callback?.onFail()
        }
        return true
    }

    /**
     * Closes the top [delta] pages, keeping at least one; false when there is no page to go back
     * to.
     */
    fun navigateBack(delta: Int = 1): Boolean {
        if (pages.size < 2) {
            return false
        }
        // With 4 pages and a delta of 10, 3 pages are removed, leaving one.
        repeat(delta.coerceIn(1, pages.size - 1)) {
            removePage(pages.last())
        }
        // The page that is now on top is told it is shown again, since pushPage hid it.
        currentPage()?.let {
            it.navigateBack()
            it.onPageShown()
        }
        return true
    }

    /**
     * Shows the tab in the first page when it is the tab page, closing the pages above it; else a
     * new tab page replaces the stack.
     */
    private fun switchTab(url: String) {
        // The first page is reused only if it already holds a page view for this url.
        val tabPage = pages.firstOrNull()?.takeIf { it.hasPageViewFor(url) }
        if (tabPage == null) {
            reset()
            pushPage(url).onSwitchTab(url)
            return
        }
        while (pages.size > 1) {
            removePage(pages.last())
        }
        tabPage.onSwitchTab(url)
        tabPage.onPageShown()
    }

    fun subscribeHandler(event: String?, params: String?, viewIds: IntArray?) {
        // The loop runs over a copy so a handler that changes the stack cannot break it.
        pages.toList().forEach { it.subscribeHandler(event, params, viewIds) }
    }

    fun webSubscribeHandler(event: String?, params: String?, viewIds: IntArray?) {
        pages.toList().forEach { it.webSubscribeHandler(event, params, viewIds) }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        currentPage()?.handleActivityResult(requestCode, resultCode, data)
    }

    /**
     * Once the service is ready the pages send the route events they held back.
     */
    fun onServiceReady() {
        refresh()
    }

    fun refresh() {
        pages.toList().forEach { it.refreshAllWebViews() }
    }

    fun reset() {
        // A copy is needed because removePage removes entries from the list being walked.
        pages.toList().forEach { removePage(it) }
    }

    fun onDestroy() {
        reset()
    }

    private fun pushPage(url: String): AppPage {
        // The old top page is hidden before the new one covers it.
        currentPage()?.onPageHidden()
        val page = AppPage(
            activity,
            url,
            activity.finAppletContainer.finAppConfig,
            activity.finAppletContainer.appConfig,
            apiHandler,
            serviceView,
            eventListener,
            this,
            url.substringAfter("?", "")
        )
        pages.add(page)
        // Added last, so it is drawn above the earlier pages and fills the container (-1 is
        // MATCH_PARENT).
        pageContainer.addView(page, FrameLayout.LayoutParams(-1, -1))
        return page
    }

    /**
     * "/pages/a?x=1" -> "pages/a.html?x=1", the form the pages are loaded and found by.
     */
    private fun normalizeUrl(url: String): String {
        // An empty url stays empty; it gets no html suffix.
        if (url.isEmpty()) {
            return url
        }
        val query = url.substringAfter("?", "")
        return url.removePrefix("/").getHtmlPath() + if (query.isEmpty()) "" else "?$query"
    }

    private fun removePage(page: AppPage) {
        pages.remove(page)
        pageContainer.removeView(page)
    }

    companion object {
        private const val TAG = "PageManager"
    }
}

/**
 * Runs the block on the page holding the page view with the given web view id, if there is one.
 */
fun AppletContainer.withAppPage(webViewId: Int, block: AppPage.() -> Unit) {
    // Does nothing without a page manager or a matching page.
    pageManager?.findPage(webViewId)?.block()
}
