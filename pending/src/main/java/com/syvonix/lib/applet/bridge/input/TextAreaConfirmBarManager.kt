package com.syvonix.lib.applet.bridge.input

/**
 * Contract for the confirm bar used with text areas. The input mode is a plain Int whose meaning
 * is left to implementations.
 */
internal interface TextAreaConfirmBarManager {

    fun getInputTarget(): TextAreaConfirmBar

    fun setInputMode(mode: Int)

    fun getInputMode(): Int

    fun dismiss()

}
