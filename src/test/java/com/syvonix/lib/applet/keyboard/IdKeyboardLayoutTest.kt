/*
 * Drives IdKeyboardLayout through its key views: each key clicked types into the attached
 * EditText. setKeyboardType decides what the bX key does: it types X for idcard and a point for
 * digit, and it is disabled for number. Text typed before a type change stays.
 */
package com.syvonix.lib.applet.keyboard

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import com.syvonix.lib.applet.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IdKeyboardLayoutTest {

    @Test
    fun keysTypeTheirCharactersAndDeleteRemovesOne() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val editText = EditText(activity)
        val keyboard = IdKeyboardLayout(activity)
        // The keyboard types into this field, so it is set before any key is tapped.
        keyboard.editText = editText
        activity.setContentView(LinearLayout(activity).apply {
            addView(editText)
            addView(keyboard)
        })
        val tap = { id: Int -> keyboard.findViewById<View>(id)!!.performClick() }

        keyboard.setKeyboardType("idcard")
        listOf(R.id.b1, R.id.b0, R.id.b9, R.id.bX).forEach { tap(it) }
        assertEquals("109X", editText.text.toString())

        tap(R.id.bdel)
        assertEquals("109", editText.text.toString())

        keyboard.setKeyboardType("digit")
        // In digit mode the same bX key appends a point, so 109 becomes 109., and then 109.5 after
        // b5.
        tap(R.id.bX)
        tap(R.id.b5)
        assertEquals("109.5", editText.text.toString())

        keyboard.setKeyboardType("number")
        assertFalse(keyboard.findViewById<View>(R.id.bX)!!.isEnabled)
    }
}
