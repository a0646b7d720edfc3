package com.syvonix.lib.applet.media.video.cast.ui

/**
 * Shows the casting state in the player's bottom bar.
 */
interface CastingBottomBarUIController {
    fun castConnectingUIShow()

    fun castingUIShow()

    fun castFailedUIShow()

    fun onCastPlay()

    fun onCastPause()

    fun onCastStop()

    /**
     * animate chooses whether the change is animated or made at once.
     */
    fun setCastingStatusViewHide(hide: Boolean, animate: Boolean)
}
