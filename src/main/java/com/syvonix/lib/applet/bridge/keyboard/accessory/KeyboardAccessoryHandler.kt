/*
 * Declares the operations for the keyboard accessory bars of text inputs, keyed by input id,
 * driven by JSON parameter strings and callback ids.
 */
package com.syvonix.lib.applet.bridge.keyboard.accessory

interface KeyboardAccessoryHandler {

    fun insert(bottomMargin: Int, params: String?, callbackId: String?)

    fun update(params: String?, callbackId: String?)

    fun remove(params: String?, callbackId: String?)

    fun getAccessory(inputId: Long): KeyboardAccessoryView?

    fun show(inputId: Long, bottomMargin: Int): Boolean

    fun hide(inputId: Long)

    fun getVisibleHeight(): Int

    fun onDestroy()
}
