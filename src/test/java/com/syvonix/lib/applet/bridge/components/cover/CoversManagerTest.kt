/*
 * Tests CoversManager directly on a plain Activity, with two CoverLayouts, one for scrolling
 * covers and one for fixed covers, both hidden at first. Inserting covers places them by their dp
 * position as FrameLayout margins and sizes. A cover with "fixed":true goes to the fixed layout,
 * and a cover with parentId is added inside its parent with its position made relative to the
 * parent. An update changes content but keeps the position, and removing the last cover hides its
 * layout again.
 */
package com.syvonix.lib.applet.bridge.components.cover

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.syvonix.lib.applet.ui.util.dip
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CoversManagerTest {

    @Test
    fun coversArePlacedByTheirParamsAndRemoved() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val scrollLayout = CoverLayout(activity).apply { visibility = View.GONE }
        val fixedLayout = CoverLayout(activity).apply { visibility = View.GONE }
        activity.setContentView(FrameLayout(activity).apply {
            addView(scrollLayout)
            addView(fixedLayout)
        })
        val manager = CoversManager(null, scrollLayout, fixedLayout, emptyList())

        manager.insertTextCover(
            """{"viewId":"a","position":{"left":10,"top":20,"width":100,"height":40},"label":{"content":"Hi"}}""", "1"
        )
        manager.insertScrollCover("""{"viewId":"b","fixed":true,"position":{"left":5,"top":5,"width":50,"height":50}}""", "2")
        manager.insertTextCover("""{"viewId":"c","parentId":"a","position":{"left":30,"top":25,"width":20,"height":10}}""", "3")

        val a = scrollLayout.findViewWithTag<View>("a") as CoverView
        val aParams = a.layoutParams as FrameLayout.LayoutParams
        // Each dp value of the position is converted with dip: left 10, top 20, width 100 and
        // height 40 become margins and size in pixels.
        assertEquals(listOf(activity.dip(10f), activity.dip(20f), activity.dip(100f), activity.dip(40f)),
            listOf(aParams.leftMargin, aParams.topMargin, aParams.width, aParams.height))
        // Inserting a cover made the hidden scroll layout visible.
        assertEquals(View.VISIBLE, scrollLayout.visibility)
        assertTrue(fixedLayout.findViewWithTag<View>("b") is CoverContainer)
        // A child cover sits inside its parent, placed relative to it.
        val c = a.findViewWithTag<View>("c")
        assertSame(a, c.parent)
        // c's left of 30 minus parent a's left of 10 is the margin; the test subtracts the two dip
        // values rather than using dip(20f), so rounding matches.
        assertEquals(activity.dip(30f) - activity.dip(10f), (c.layoutParams as FrameLayout.LayoutParams).leftMargin)

        manager.updateTextCover("""{"viewId":"a","label":{"content":"Bye"}}""", "4")
        assertEquals("Bye", (a.getChildAt(0) as TextView).text.toString())
        // The update gave no position, so the left margin stays at dip(10).
        assertEquals(activity.dip(10f), aParams.leftMargin)

        manager.removeTextCover("""{"viewId":"a"}""", "5")
        assertNull(scrollLayout.findViewWithTag<View>("a"))
        // Removing a, the scroll layout's only top-level cover, hides the layout; b lives in the
        // fixed layout.
        assertEquals(View.GONE, scrollLayout.visibility)
    }
}
