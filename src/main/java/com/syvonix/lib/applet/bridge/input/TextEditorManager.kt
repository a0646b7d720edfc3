package com.syvonix.lib.applet.bridge.input

import com.syvonix.lib.applet.bridge.KeyboardHeightListener

/**
 * Links a page's native editors (input and textarea) to the page. Requests arrive as JSON strings
 * with the callback id to answer, and keyboard height changes arrive through KeyboardHeightListener.
 */
internal interface TextEditorManager : KeyboardHeightListener {

    /**
     * The field being edited.
     */
    var editText: EditorInput

    val selectionRange: Pair<Int, Int>?

    fun getInputId(): Long

    fun showInput(ev: String?, callbackId: String?)

    fun updateInput(ev: String?, callbackId: String?)

    fun showTextArea(ev: String?, callbackId: String?)

    fun updateTextArea(ev: String?, callbackId: String?)

    /**
     * An input update that comes from the service (updateInput API) and has no callback.
     */
    fun updateInputParams(params: String)

    fun onKeyboardConfirm()

    fun closeKeyboard()

    /**
     * Lets go of the field being edited.
     */
    fun reset()

    fun attachEditText(editText: EditorInput)

    fun onDestroy()

    fun onPause()

    fun onResume()
}
