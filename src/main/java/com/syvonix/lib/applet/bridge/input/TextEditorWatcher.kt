/*
 * Forwards each finished text change of one watched EditorInput to TextEditor, holding that input
 * only through a weak reference. attach first detaches, so one instance watches at most one input
 * at a time.
 */
package com.syvonix.lib.applet.bridge.input

import android.text.Editable
import android.text.TextWatcher
import com.syvonix.lib.applet.client.FinAppTrace
import java.lang.ref.WeakReference

internal class TextEditorWatcher(private val textEditor: TextEditor) : TextWatcher {

    private var watchingEtRef: WeakReference<EditorInput>? = null

    fun attach(et: EditorInput) {
        detach()

        watchingEtRef = WeakReference(et)
        watchingEtRef?.get()?.addTextChangedListener(this)
    }

    override fun afterTextChanged(s: Editable) {
        // Stops here once the input was collected or detached, so late callbacks send nothing.
        val et = watchingEtRef?.get() ?: return

        // Sends the whole current text rather than the changed range, then calls resetInput.
        textEditor.sendKeyboardValue(et, s.toString(), false)
        textEditor.resetInput()
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        FinAppTrace.d(TAG, "beforeTextChanged $s, $start, $count, $after")
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        FinAppTrace.d(TAG, "onTextChanged $s, $start, $before, $count")
    }

    fun detach() {
        val et = watchingEtRef?.get()
        et?.removeTextChangedListener(this)

        watchingEtRef?.clear()
        watchingEtRef = null
    }

    companion object {
        private const val TAG = "TextEditorWatcher"
    }

}
