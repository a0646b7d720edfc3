package com.syvonix.lib.applet.bridge.input

/**
 * Contract for the confirm bar shown above the keyboard while a textarea is edited.
 */
internal interface TextAreaConfirmBarManager {

    val confirmBar: TextAreaConfirmBar

    /**
     * 0 while hidden.
     */
    val confirmBarHeight: Int

    fun show(bottomMargin: Int)

    fun hide()

}
