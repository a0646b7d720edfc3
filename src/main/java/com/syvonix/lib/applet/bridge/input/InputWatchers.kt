/*
 * Wraps the IME's input connection in an EditText. Registered listeners hear each commitText, and
 * a one-character backward delete is sent as DEL key presses. Listeners added before a connection
 * exists wait in the view's own set. onCreateInputConnection copies them into the new wrapper.
 * Once a wrapper exists, listeners go straight into it. Detaching from the window clears both
 * sets.
 */
package com.syvonix.lib.applet.bridge.input

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputConnectionWrapper
import android.widget.EditText
import com.syvonix.lib.applet.ui.util.copyForEach

internal open class InputWatchers @JvmOverloads constructor(
    context: Context, attrs: AttributeSet?
) : EditText(context, attrs) {

    internal class Listeners(target: InputConnection?, mutable: Boolean) :
        InputConnectionWrapper(target, mutable) {
        internal interface TextChangeListener {
            fun onTextCommitted(text: CharSequence?, newCursorPosition: Int)
        }

        /**
         * This is null until the first listener is added, and clearCallbacks sets it back to null.
         */
        private var callbacks: MutableSet<TextChangeListener>? = null

        override fun commitText(text: CharSequence?, newCursorPosition: Int): Boolean {
            // Listeners are notified before the text is passed on to the wrapped connection.
            dispatchCallbacks {
                it.onTextCommitted(text = text, newCursorPosition = newCursorPosition)
            }
            return super.commitText(text, newCursorPosition)
        }

        override fun deleteSurroundingText(beforeLength: Int, afterLength: Int): Boolean {
            // A null from sendBackspace means the ordinary delete runs. For example, (1,0) becomes
            // a DEL press, while (2,0) or (1,1) is passed to super.
            return sendBackspace(beforeLength, afterLength)
                ?: super.deleteSurroundingText(beforeLength, afterLength)
        }

        override fun deleteSurroundingTextInCodePoints(beforeLength: Int, afterLength: Int): Boolean {
            return sendBackspace(beforeLength, afterLength)
                ?: super.deleteSurroundingTextInCodePoints(beforeLength, afterLength)
        }

        fun addCallbacks(callback: Set<TextChangeListener>) {
            if (this.callbacks == null) {
                this.callbacks = mutableSetOf()
            }
            this.callbacks?.addAll(callback)
        }

        fun addCallback(callback: TextChangeListener) {
            if (this.callbacks == null) {
                this.callbacks = mutableSetOf()
            }
            this.callbacks?.add(callback)
        }

        fun clearCallbacks() {
            this.callbacks?.clear()
            this.callbacks = null
        }

        private fun dispatchCallbacks(block: (TextChangeListener) -> Unit) {
            // This does nothing while no listener has been added.
            this.callbacks?.copyForEach(block)
        }

        // A single-character delete is sent as a DEL key press; other deletes return null.
        private fun sendBackspace(beforeLength: Int, afterLength: Int): Boolean? {
            return if (beforeLength == 1 && afterLength == 0) {
                // The up event is sent only if the down was accepted, and the result is true only
                // when both were.
                sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL)) &&
                        sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL))
            } else {
                null
            }
        }
    }

    private var inputConnection: Listeners? = null

    private var callbacks: MutableSet<Listeners.TextChangeListener>? = null

    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection? {
        // Each call builds a new wrapper and replaces the stored one. Only listeners still held in
        // callbacks are copied in. Listeners added straight to an earlier wrapper stay with that
        // wrapper.
        val ic = Listeners(super.onCreateInputConnection(outAttrs), true)
        this.inputConnection = ic
        callbacks?.apply {
            if (this.isNotEmpty()) {
                // Entries are copied into the wrapper's own set. Both are sets, so a listener
                // already present is not added twice.
                this@InputWatchers.inputConnection?.addCallbacks(callbacks!!)
            }
        }
        return ic
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        release()
    }

    fun addInputCallback(callback: Listeners.TextChangeListener) {
        // Before any connection exists, the listener is kept for the next onCreateInputConnection.
        // Afterwards it goes to the current wrapper.
        if (this.inputConnection == null) {
            if (this.callbacks == null) {
                this.callbacks = mutableSetOf()
            }
            this.callbacks?.add(callback)
        } else {
            this.inputConnection?.addCallback(callback)
        }
    }

    private fun release() {
        // inputConnection keeps its reference here, so addInputCallback after detach adds to that
        // cleared wrapper and not to the pending set.
        inputConnection?.clearCallbacks()
        callbacks?.clear()
        callbacks = null
    }
}
