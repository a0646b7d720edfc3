/*
 * Debounces keyboard reports from a KeyboardHeightProvider. Each state change reschedules a single
 * runnable on the main handler, 50 ms out. Only the last height in a burst is delivered: as shown
 * when it is positive, as hidden otherwise. attach registers this listener with the provider and
 * detach unregisters it.
 */
package com.syvonix.lib.applet.bridge

import com.syvonix.lib.applet.ui.util.MainHandler

open class DelayedKeyboardListener : KeyboardHeightListener {

    private var pendingUpdate: Boolean = false
    private var keyboardProvider: KeyboardHeightProvider? = null

    fun attach(provider: KeyboardHeightProvider) {
        keyboardProvider = provider
        provider.addObserver(this)
    }

    fun detach() {
        keyboardProvider?.removeObserver(this)
        keyboardProvider = null
    }

    private var pendingHeight = -1

    private val updateRunnable = object : Runnable {

        override fun run() {
            // The visible flag is not stored, so the shown or hidden choice rests on height alone;
            // the provider reports 0 when hidden.
            if (pendingHeight > 0) {
                onKeyboardShown(pendingHeight)
            } else {
                onKeyboardHidden(pendingHeight)
            }
            pendingUpdate = false
        }
    }

    override fun onKeyboardStateChanged(
        height: Int,
        orientation: Int,
        visible: Boolean
    ) {
        // Cancels the still-queued run so rapid changes collapse into one delivery carrying the
        // newest pendingHeight.
        if (pendingUpdate) {
            MainHandler.getHandler().removeCallbacks(updateRunnable)
        }
        MainHandler.getHandler().postDelayed(updateRunnable, 50)
        pendingUpdate = true
        pendingHeight = height
    }

    open fun onKeyboardShown(height: Int) {
        throw NullPointerException()
    }

    open fun onKeyboardHidden(height: Int) {
        throw NullPointerException()
    }
}
