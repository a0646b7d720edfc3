package com.syvonix.lib.applet.bridge.input

import com.syvonix.lib.applet.bridge.KeyboardHeightListener

/**
 * Links a page's native editor to the page. Messages, callbacks and events are a name plus string
 * data, and keyboard height changes arrive through KeyboardHeightListener.
 */
internal interface TextEditorManager : KeyboardHeightListener {
    fun getDuration(): Long

    fun handleMessage(name: String)

    fun notifyCallback(name: String, data: String)

    fun notifyEvent(name: String, data: String)

    fun sendEvent(name: String, data: String)

    fun attachEditText(editText: EditorInput)

    fun getEditText(): EditorInput

    fun hideKeyboard()

    fun clearEditText()

    fun update(name: String, data: String)

    fun getScreenSize(): Pair<Int, Int>

    fun onDestroy()

    fun onPause()

    fun onResume()
}
