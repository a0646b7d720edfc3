/*
 * Full-screen touch surface that holds the accessory views and dismisses the soft keyboard on
 * vertical drags.
 */
package com.syvonix.lib.applet.bridge.keyboard.accessory

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout
import com.syvonix.lib.applet.utils.ActivityUtils

class KeyboardAccessoryLayout(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Y of the last ACTION_DOWN; later events measure their distance from this point. For example,
     * down at 100 and move to 111 gives 11, which hides the keyboard.
     */
    private var lastTouchY: Float? = null

    // Hides the soft keyboard once a touch moves more than 10px vertically.
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        when (event?.action) {
            MotionEvent.ACTION_DOWN ->
                lastTouchY = event.y
            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
                if (lastTouchY != null) {
                    if (Math.abs(event.y - lastTouchY!!) > 10) {
                        ActivityUtils.hideSoftInput(context)
                    }
                }
        }
        // Returning true consumes every touch, so nothing under this layout receives it.
        return true
    }

}
