/*
 * Checks that settings from the host reach a launched applet's UI and are called back: a handler
 * that adds one more-menu item and records close taps, a capsule colour and a session notice
 * passed in the config, and a custom event sent to one applet. It also checks the tab bar against
 * the applet's own config. Every test runs with the host initialised with this handler after
 * stored applets are forgotten. Tests that build the activity themselves also finish and destroy
 * it.
 */
package com.syvonix.lib.applet.main

import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.gson.Gson
import com.syvonix.lib.applet.api.share.HostApisTest
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.page.view.TabBarView
import com.syvonix.lib.applet.page.view.TabItemView
import com.syvonix.lib.applet.page.view.moremenu.MoreMenuItem
import com.syvonix.lib.applet.page.view.moremenu.MoreMenuView
import com.syvonix.lib.applet.sdk.api.IAppletHandler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

/**
 * What the host sets reaches the applet's UI: its more-menu items and handler, its capsule
 * colours, its notice for an applet bound to an ended session, and custom events; and the tab bar
 * follows the applet's app config.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebViewShadow::class])
class HostUiSettingsTest {

    /**
     * JUnit makes a new instance for each test, so this support object and the two lists below
     * start empty in every test.
     */
    private val support = AppletTestSupport()

    private val clicks = mutableListOf<String>()
    private val closed = mutableListOf<String>()

    /**
     * Kotlin interface delegation gives every other IAppletHandler method to the recording
     * handler, and only the three methods below change.
     */
    private val handler = object : IAppletHandler by HostApisTest.RecordingHandler() {
        // Every applet gets the same single item, whatever its appId, with id "scan" and the title
        // the test taps.
        override fun getRegisteredMoreMenuItems(appId: String) = listOf(MoreMenuItem("scan", "Scan with host"))

        override fun onRegisteredMoreMenuItemClicked(
            appId: String, path: String?, menuItemId: String, appInfo: String?, bitmap: Bitmap?,
            callback: IAppletHandler.IAppletCallback
        ) {
            // Kept as one string, "appId path id", so a single list comparison checks all three
            // values the SDK passed.
            clicks += "$appId $path $menuItemId"
        }

        override fun onNavigationBarCloseButtonClicked(appId: String) {
            closed += appId
        }
    }

    @Before
    fun initHost() {
        // Stored applets are forgotten before the host is initialised, and the handler given here
        // is the one every test sees.
        support.forgetStoredApplets()
        support.initHost(handler)
    }

    @After
    fun closeApplets() = support.closeApplets()

    @Test
    fun registeredMoreMenuItemShowsAndItsTapReachesTheHandlerWithThePagePath() {
        val applet = support.launchApplet("demo-applet")
        // The page reports its content loaded before the capsule's More button is checked and
        // tapped.
        applet.domContentLoaded(applet.currentPageView)

        val more = support.textView(applet.activity.finAppletContainer.capsuleView, "More")
        assertTrue(more.isEnabled)
        more.performClick()
        // The more menu is a view inside the current page's tree, not a dialog.
        val menu = support.findView(applet.pageManager.currentPage()!!, MoreMenuView::class.java)!!
        support.textView(menu, "Scan with host").performClick()

        // The path is the page's own path with its .html suffix, not the route in app config.
        assertEquals(listOf("demo-applet pages/index/index.html scan"), clicks)
        // Tapping an item hides the menu as well as calling the handler.
        assertEquals(View.GONE, menu.visibility)
    }

    @Test
    fun tabBarShowsTheConfigsSelectedColourAndIconOnTheSelectedTab() {
        val applet = support.launchApplet("tab-applet")
        val tabBar = support.findView(applet.pageManager.currentPage()!!, TabBarView::class.java)!!
        // The tab bar must hold at least two items: the first is home and the second is profile.
        val (home, profile) = support.findViews(tabBar, TabItemView::class.java)

        assertEquals(home, tabBar.getCurrentTabItemView())
        // The text colour and the centre pixel of the icon are compared with the same colour, on
        // the selected tab and on the other tab.
        assertEquals(0xff1a73e8.toInt(), support.findView(home, TextView::class.java)!!.currentTextColor)
        assertEquals(0xff1a73e8.toInt(), iconCentre(home))
        assertEquals(0xff7a7e83.toInt(), support.findView(profile, TextView::class.java)!!.currentTextColor)
        assertEquals(0xff7a7e83.toInt(), iconCentre(profile))
    }

    @Test
    fun capsuleShowsTheHostsColourAndItsCloseTapReachesTheHandler() {
        val uiConfig = FinAppConfig.UIConfig().apply {
            // Only the dark background colour is set, and that is the colour read back from the
            // capsule's button container below.
            capsuleConfig = FinAppConfig.UIConfig.CapsuleConfig().apply { capsuleBgDarkColor = 0xff00ff00.toInt() }
        }
        val config = FinAppConfig.Builder().setFinStoreConfigs(listOf(support.storeConfig)).setUiConfig(uiConfig).build()
        // The config reaches the activity as Gson JSON in the "finAppConfig" extra, and it
        // replaces the host config for this launch.
        val intent = support.appletIntent("demo-applet").putExtra("finAppConfig", Gson().toJson(config))
        val controller = Robolectric.buildActivity(FinAppHomeActivity::class.java, intent).setup()
        // Closed once loaded, so no answer of its load comes after the test.
        support.waitForServicePage(controller.get())
        val capsule = controller.get().finAppletContainer.capsuleView

        assertEquals(0xff00ff00.toInt(), (capsule.buttonContainer!!.background as GradientDrawable).color!!.defaultColor)
        support.textView(capsule, "Close").performClick()
        assertEquals(listOf("demo-applet"), closed)
        // A close tap both tells the handler and finishes the activity.
        assertTrue(controller.get().isFinishing)
        controller.pause().stop().destroy()
    }

    @Test
    fun appletBoundToAnEndedHostSessionClosesOnTheHostsNotice() {
        val config = FinAppConfig.Builder().setFinStoreConfigs(listOf(support.storeConfig))
            .setBindAppletWithMainProcess(true).setKillAppletProcessNotice("Host closed").build()
        val intent = support.appletIntent("demo-applet").putExtra("finAppConfig", Gson().toJson(config)).putExtra("sessionId", "ended")
        val controller = Robolectric.buildActivity(FinAppHomeActivity::class.java, intent).setup()
        support.waitForServicePage(controller.get())
        val notice = ShadowAlertDialog.getLatestAlertDialog()

        assertEquals("Host closed", shadowOf(notice).message)
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The finish after the positive tap is posted, so the looper is idled before isFinishing
        // is checked.
        support.idle()
        assertTrue(controller.get().isFinishing)
        controller.pause().stop().destroy()
    }

    @Test
    fun customEventReachesOnlyTheAppletItNames() {
        val demo = support.launchApplet("demo-applet")
        val tab = support.launchApplet("tab-applet")

        // Both applets are open, but the event names only tab-applet. One idle later, only its
        // service has the event.
        FinAppClient.appletApiManager.sendCustomEvent("tab-applet", """{"n":1}""")
        support.idle()

        assertEquals(listOf("""{"n":1}"""), tab.serviceEvents("onCustomEvent"))
        assertEquals(emptyList<String>(), demo.serviceEvents("onCustomEvent"))
    }


    /**
     * Samples the centre pixel of the item's icon bitmap. The icon must be a BitmapDrawable, or
     * the cast throws.
     */
    private fun iconCentre(item: TabItemView): Int {
        val bitmap = (support.findView(item, ImageView::class.java)!!.drawable as BitmapDrawable).bitmap
        return bitmap.getPixel(bitmap.width / 2, bitmap.height / 2)
    }
}
