/*
 * Drives the page stack (navigateTo, navigateBack, redirectTo, reLaunch, switchTab) and the page
 * UI (tab bar, navigation bar, toast, pull-down refresh) through invoke, the way the applet's JS
 * calls the service bridge. Each step is checked on three things: the JSON answer, the pages list,
 * and the appRoute events the service gets. Route checks record the size of serviceScripts first,
 * so that appRoutes(from) reads only the scripts sent after that point.
 */
package com.syvonix.lib.applet.main

import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.bridge.PageView
import com.syvonix.lib.applet.page.view.NavigationBar
import com.syvonix.lib.applet.page.view.TabBarView
import com.syvonix.lib.applet.page.view.TabItemView
import com.syvonix.lib.applet.widget.ToastView
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The page stack and the page UI, driven through the service bridge as the applet's JS drives
 * them, in applets opened behind the licence check.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebViewShadow::class])
class PageNavigationTest {

    private val support = AppletTestSupport()

    @Before
    fun forgetStoredApplets() = support.forgetStoredApplets()

    @After
    fun closeApplets() = support.closeApplets()

    @Test
    fun navigateToOpensAPageAndNavigateBackReturns() {
        val applet = support.launchApplet("demo-applet")
        val index = applet.pageManager.currentPage()!!
        // The index page is reported loaded first, so its own launch route comes before the count
        // taken on the next line and is not in appRoutes(from).
        applet.domContentLoaded(index.currentPageCore)
        val from = applet.serviceScripts.size

        // A leading slash and a query are accepted: "/pages/detail/detail?id=7" becomes the path
        // "pages/detail/detail.html?id=7".
        assertEquals(OK_NAVIGATE_TO, applet.invoke("navigateTo", """{"url":"/pages/detail/detail?id=7"}"""))
        assertEquals(2, applet.pages.size)
        val detail = applet.currentPageView
        assertEquals("pages/detail/detail.html?id=7", detail.path)
        assertTrue(shadowOf(detail.pageWebView).lastLoadDataWithBaseURL.data.contains("Demo Detail"))
        // The appRoute for the new page is read only after that page reports its content loaded.
        applet.domContentLoaded(detail)
        val route = applet.appRoutes(from).single()
        assertEquals("navigateTo", route.getString("openType"))
        // The route's webviewId is the new page's pageCoreId. Its path drops the query, which is
        // sent apart as {"id":"7"}, with the value as a string.
        assertEquals(detail.pageCoreId, route.getInt("webviewId"))
        assertEquals("pages/detail/detail.html", route.getString("path"))
        assertEquals("7", route.getJSONObject("query").getString("id"))

        val back = applet.serviceScripts.size
        assertEquals("""{"errMsg":"navigateBack:ok"}""", applet.invoke("navigateBack"))
        assertEquals(listOf(index), applet.pages)
        assertEquals("navigateBack", applet.appRoutes(back).single().getString("openType"))
        // With only the index page left, a second navigateBack answers fail and does not close the
        // applet.
        assertEquals("""{"errMsg":"navigateBack:fail"}""", applet.invoke("navigateBack"))
    }

    @Test
    fun redirectToReplacesTheTopAndReLaunchLeavesOnePage() {
        val applet = support.launchApplet("demo-applet")
        // The url here has no leading slash, and the navigation still works.
        applet.invoke("navigateTo", """{"url":"pages/detail/detail"}""")
        val detail = applet.pageManager.currentPage()

        assertEquals("""{"errMsg":"redirectTo:ok"}""", applet.invoke("redirectTo", """{"url":"pages/index/index?from=detail"}"""))
        assertEquals(2, applet.pages.size)
        // redirectTo keeps the stack at two pages but puts a new page object on top.
        assertNotSame(detail, applet.pageManager.currentPage())
        assertEquals("pages/index/index.html?from=detail", applet.currentPageView.path)

        assertEquals("""{"errMsg":"reLaunch:ok"}""", applet.invoke("reLaunch", """{"url":"pages/detail/detail"}"""))
        assertEquals(1, applet.pages.size)
        val from = applet.serviceScripts.size
        // As with navigateTo, the reLaunch route only appears once the remaining page reports
        // loaded.
        applet.domContentLoaded(applet.currentPageView)
        assertEquals("reLaunch", applet.appRoutes(from).single().getString("openType"))
    }

    @Test
    fun navigateToAPageTheAppletLacksShowsPageNotFound() {
        val applet = support.launchApplet("demo-applet")

        // navigateTo still answers ok for a page the package lacks; the failure only shows on the
        // page that is pushed.
        assertEquals(OK_NAVIGATE_TO, applet.invoke("navigateTo", """{"url":"pages/missing/missing"}"""))
        // The error page is shown after a posted step, so the looper is idled first.
        support.idle()

        val page = applet.currentPageView
        assertEquals(2, applet.pages.size)
        assertEquals(applet.activity.getString(R.string.fin_applet_page_not_found), page.error?.title)
        assertEquals(View.VISIBLE, page.htmlWebLayout.visibility)
        // The recording shadow keeps every URL, so the last one shows what the page's HTML layout
        // ended on, even with a query after the file name.
        val shown = support.recording(page.htmlWebLayout.webView).loadedUrls.last()
        assertTrue(shown.startsWith("file:///android_asset/web/illegal_domain.html"))
        assertTrue(page.context.assets.open("web/illegal_domain.html").reader().readText().contains("Page not found"))
    }

    @Test
    fun serviceAndPageEventsReachEachOther() {
        val applet = support.launchApplet("demo-applet")
        val page = applet.currentPageView

        // A service publish with a target list of "[pageCoreId]" arrives in that page's web view
        // as a javascript: URL calling subscribeHandler with the event name and data.
        support.serviceBridge(applet.serviceWebView).publish("custom_event_setData", """{"n":1}""", "[${page.pageCoreId}]")
        support.idle()
        assertTrue(support.recording(page.pageWebView).scripts.contains("""javascript:FinChatJSBridge.subscribeHandler('custom_event_setData',{"n":1})"""))

        // A page publish with an empty target list is checked to arrive in the service's events
        // for that name.
        support.pageBridge(page).publish("custom_event_tap", """{"x":2}""", "[]")
        support.idle()
        assertEquals(listOf("""{"x":2}"""), applet.serviceEvents("custom_event_tap"))
    }

    @Test
    fun switchTabSelectsTheTabPageAndItsTabBarItem() {
        val applet = support.launchApplet("tab-applet")
        applet.domContentLoaded(applet.currentPageView)
        val tabPage = applet.pageManager.currentPage()!!
        val from = applet.serviceScripts.size

        assertEquals("""{"errMsg":"switchTab:ok"}""", applet.invoke("switchTab", """{"url":"pages/profile/profile"}"""))
        support.idle()
        val profile = applet.currentPageView
        // switchTab leaves the pages list with only the tab page. The profile tab is a second
        // PageView shown inside that same page.
        assertEquals(listOf(tabPage), applet.pages)
        assertEquals("pages/profile/profile.html", profile.path)
        assertEquals(View.VISIBLE, profile.visibility)
        val tabBar = support.findView(tabPage, TabBarView::class.java)!!
        assertEquals("pages/profile/profile.html", tabBar.getCurrentTabItemView()?.getPagePath())
        applet.domContentLoaded(profile)
        assertEquals("switchTab", applet.appRoutes(from).single().getString("openType"))

        // setTabBarBadge needs an index; the same text without one answers fail.
        assertEquals("""{"errMsg":"setTabBarBadge:fail"}""", applet.invoke("setTabBarBadge", """{"text":"3"}"""))
        assertEquals("""{"errMsg":"setTabBarBadge:ok"}""", applet.invoke("setTabBarBadge", """{"index":1,"text":"3"}"""))
    }

    @Test
    fun setTabBarItemChangesTheTextOfTheTab() {
        val applet = support.launchApplet("tab-applet")
        val tabBar = support.findView(applet.pageManager.currentPage()!!, TabBarView::class.java)!!

        assertEquals("""{"errMsg":"setTabBarItem:ok"}""", applet.invoke("setTabBarItem", """{"index":1,"text":"Me"}"""))
        // Index 1 in setTabBarItem is the second TabItemView in the bar's order.
        val item = support.findViews(tabBar, TabItemView::class.java)[1]
        assertEquals("Me", support.findView(item, TextView::class.java)!!.text.toString())
    }

    @Test
    fun tabBarTapsSwitchTabsAndTellTheService() {
        val applet = support.launchApplet("tab-applet")
        val home = applet.currentPageView
        applet.domContentLoaded(home)
        support.idleFor(1000)
        val tabBar = support.findView(applet.pageManager.currentPage()!!, TabBarView::class.java)!!
        val items = support.findViews(tabBar, TabItemView::class.java)

        items[1].performClick()
        support.idle()
        val profile = applet.currentPageView
        assertEquals("pages/profile/profile.html", profile.path)
        // The tap event gives the item's index and its config pagePath, which has no .html suffix,
        // unlike the page path above.
        val tap = JSONObject(applet.serviceEvents("onTabItemTap").single())
        assertEquals(1, tap.getInt("index"))
        assertEquals("pages/profile/profile", tap.getString("pagePath"))

        items[0].performClick()
        support.idle()
        // Tapping the first tab again brings back the same PageView object, not a new one.
        assertEquals(home, applet.currentPageView)
        assertEquals("pages/home/home.html", tabBar.getCurrentTabItemView()?.getPagePath())
    }

    @Test
    fun navigationBarTitleAndColourChangeTheBarThePageShows() {
        val applet = support.launchApplet("demo-applet")
        val bar = support.findView(applet.pageManager.currentPage()!!, NavigationBar::class.java)!!

        // The new title is found among all the bar's TextViews, and its colour is then read from
        // the view holding that exact text.
        assertEquals("""{"errMsg":"setNavigationBarTitle:ok"}""", applet.invoke("setNavigationBarTitle", """{"title":"Orders"}"""))
        assertTrue(texts(bar).contains("Orders"))
        // the default text style is black
        assertEquals(0xff000000.toInt(), support.textView(bar, "Orders").currentTextColor)

        val colour = """{"frontColor":"#ffffff","backgroundColor":"#ff0000"}"""
        assertEquals("""{"errMsg":"setNavigationBarColor:ok"}""", applet.invoke("setNavigationBarColor", colour))
        // backgroundColor "#ff0000" sets the bar's background as a ColorDrawable of opaque red,
        // and frontColor "#ffffff" turns the title text white.
        assertEquals(0xffff0000.toInt(), (bar.background as ColorDrawable).color)
        assertEquals(0xffffffff.toInt(), support.textView(bar, "Orders").currentTextColor)
    }

    @Test
    fun showToastShowsTheToastAndHideToastRemovesIt() {
        val applet = support.launchApplet("demo-applet")
        // The toast is a view inside the current page view, found before it is shown.
        val toast = support.findView(applet.currentPageView, ToastView::class.java)!!

        assertEquals("""{"errMsg":"showToast:ok"}""", applet.invoke("showToast", """{"title":"Saved","duration":1500}"""))
        assertEquals(View.VISIBLE, toast.visibility)
        assertTrue(texts(toast).contains("Saved"))

        // hideToast hides the toast at once. The 1500 ms duration never runs, because the looper
        // is not idled in between.
        assertEquals("""{"errMsg":"hideToast:ok"}""", applet.invoke("hideToast"))
        assertEquals(View.GONE, toast.visibility)
    }

    @Test
    fun startPullDownRefreshTellsTheServiceAndStopEndsIt() {
        val applet = support.launchApplet("demo-applet")
        // Refresh is tested on a pushed detail page, not on the index page.
        applet.invoke("navigateTo", """{"url":"pages/detail/detail"}""")
        val page: PageView = applet.currentPageView

        assertEquals("""{"errMsg":"startPullDownRefresh:ok"}""", applet.invoke("startPullDownRefresh"))
        // The service event and the refreshing state are checked after a second of idle time.
        support.idleFor(1000)
        assertTrue(page.finRefreshLayout.isRefreshing())
        val refresh = JSONObject(applet.serviceEvents("onPullDownRefresh").single())
        // The refresh event names the page by its pageCoreId under "webViewId", which differs in
        // case from the route's "webviewId".
        assertEquals(page.pageCoreId, refresh.getInt("webViewId"))

        assertEquals("""{"errMsg":"stopPullDownRefresh:ok"}""", applet.invoke("stopPullDownRefresh"))
        assertFalse(page.finRefreshLayout.isRefreshing())
    }

    /**
     * Collects the text of every TextView under the view, in the order findViews gives.
     */
    private fun texts(view: View): List<String> = support.findViews(view, TextView::class.java).map { it.text.toString() }

    companion object {
        /**
         * navigateTo answers with this same JSON both for a page that exists and for one that is
         * missing.
         */
        private const val OK_NAVIGATE_TO = """{"errMsg":"navigateTo:ok"}"""
    }
}
