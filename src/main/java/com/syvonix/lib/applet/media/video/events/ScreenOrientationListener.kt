/*
 * Reduces raw sensor degrees to three coarse rotations and calls onRotationChanged only when the
 * bucket changes. Because the last bucket starts at -1, the first known reading always fires once.
 */
package com.syvonix.lib.applet.media.video.events

import android.content.Context
import android.view.OrientationEventListener

abstract class ScreenOrientationListener(context: Context) : OrientationEventListener(context) {

    private var lastOrientation = -1

    /**
     * This is final, so subclasses receive only bucketed changes and never raw degrees.
     */
    final override fun onOrientationChanged(orientation: Int) {
        // Buckets degrees: 0–45 and 315 up give 0, 180–314 give 90, anything else gives -90.
        // An unknown orientation is ignored.
        if (orientation == ORIENTATION_UNKNOWN) return
        val newOrientation = if (orientation >= 0 && orientation <= 45 || orientation >= 315) {
            0
        } else if (orientation in 180..314) {
            90
        } else {
            -90
        }

        if (lastOrientation != newOrientation) {
            onRotationChanged(newOrientation)
            lastOrientation = newOrientation
        }
    }

    abstract fun onRotationChanged(rotation: Int)
}
