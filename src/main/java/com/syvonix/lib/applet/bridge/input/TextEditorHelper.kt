/*
 * Keeps a hold-keyboard flag in an EditText view tag. A missing or non-Boolean tag reads as false.
 */
package com.syvonix.lib.applet.bridge.input

import android.widget.EditText
import com.syvonix.lib.applet.R

fun EditText.setHoldKeyboard(hold: Boolean) {
    setTag(R.id.fin_applet_hold_keyboard, hold)
}

fun EditText.isHoldKeyboard(): Boolean {
    return getTag(R.id.fin_applet_hold_keyboard) as? Boolean == true
}
