/*
 * Callback contract for keyboard state and orientation changes; the position callback defaults to
 * doing nothing.
 */
package com.syvonix.lib.applet.bridge

interface KeyboardHeightListener {

    fun onKeyboardStateChanged(height: Int, orientation: Int, visible: Boolean)

    fun onKeyboardPositionChanged(previousOrientation: Int, currentOrientation: Int) {
    }
}
