/*
 * Routes page requests to two lazily created editors: a KeyboardController for inputs and a
 * TextAreaEditor for text areas. Show and update calls go straight to the matching editor.
 * Keyboard observer callbacks are forwarded only while the current editText has an id and a type,
 * and they go to the editor chosen by that type. The manager registers with the page's
 * keyboardHeightProvider in onResume and unregisters in onPause and onDestroy.
 */
package com.syvonix.lib.applet.bridge.input

import android.widget.FrameLayout
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.UpdateInputParams
import com.syvonix.lib.applet.bridge.PageView
import com.syvonix.lib.applet.utils.ActivityUtils

internal class TextEditorManager2 constructor(
    activity: FinAppHomeActivity,
    pageCore: PageView,
    textEditorLayout: FrameLayout
) : TextEditorManager {

    companion object {}

    private val activity: FinAppHomeActivity
    private val pageCore: PageView
    /**
     * This starts as a placeholder with no id or type, so hasInput is false until attachEditText
     * supplies a real field.
     */
    override var editText: EditorInput = EditorInput(activity)


    /**
     * Each editor is built on first use; reading selectionRange can create both.
     */
    private val input: KeyboardController by lazy {
        KeyboardController(activity, pageCore, textEditorLayout)
    }

    private val textArea: TextAreaEditor by lazy {
        TextAreaEditor(activity, pageCore, textEditorLayout)
    }

    /**
     * This reads the lateinit type, which throws if it is unset. It is reached only through
     * runIfReady, whose hasInput check ensures the type is set.
     */
    private fun selectEditor(): TextEditor {
        return when (editText.type) {
            EditorInput.EditorType.INPUT -> input
            else -> textArea
        }
    }

    init {
        this.activity = activity
        this.pageCore = pageCore
    }

    private fun runIfReady(block: (TextEditor) -> Unit) {
        if (editText.hasInput()) {
            block(selectEditor())
        }
    }


    /**
     * Show and update requests do not consult editText, so they work even while it is still the
     * placeholder.
     */
    override fun updateTextArea(ev: String?, callbackId: String?) {
        textArea.update(ev, callbackId)
    }

    override fun updateInput(ev: String?, callbackId: String?) {
        input.update(ev, callbackId)
    }

    override fun showTextArea(ev: String?, callbackId: String?) {
        textArea.show(EditorInput.EditorType.TEXTAREA, ev, callbackId)
    }

    override fun showInput(ev: String?, callbackId: String?) {
        input.show(EditorInput.EditorType.INPUT, ev, callbackId)
    }

    /**
     * Keyboard confirmations are always reported by the text area editor, whichever field is
     * current.
     */
    override fun onKeyboardConfirm() {
        textArea.sendKeyboardConfirm()
    }

    override fun onDestroy() {
        pageCore.keyboardHeightProvider.removeObserver(this)
    }

    /**
     * Pausing drops the observer in the same way as destroying, and onResume adds it back.
     */
    override fun onPause() {
        onDestroy()
    }

    override fun onResume() {
        pageCore.keyboardHeightProvider.addObserver(this)
    }

    override fun getInputId(): Long {
        return editText.inputId
    }

    /**
     * Back to the placeholder field it starts with, so keyboard callbacks are dropped until a field
     * is shown again.
     */
    override fun reset() {
        editText = EditorInput(activity)
    }

    override fun closeKeyboard() {
        if (editText.isCustomKeyboard) {
            pageCore.idKeyboard.hide()
        } else {
            ActivityUtils.hideSoftInput(activity)
        }
    }

    /**
     * The input editor's range takes precedence, and the text area's range is used only when the
     * input editor returns null.
     */
    override val selectionRange: Pair<Int, Int>?
        get() {
            var range = input.getSelectionRange()
            if (range == null) {
                range = textArea.getSelectionRange()
            }
            return range
        }

    /**
     * The two orientation values are forwarded unchanged to the current editor's
     * onKeyboardStateChange.
     */
    override fun onKeyboardPositionChanged(
        previousOrientation: kotlin.Int,
        currentOrientation: kotlin.Int
    ) {
        FinAppTrace.d("TextEditorManager", "onOrientationChanged $previousOrientation, $currentOrientation")
        runIfReady {
            it.onKeyboardStateChange(previousOrientation, currentOrientation)
        }
    }

    /**
     * Only the height reaches the editor; orientation and visibility are used for logging alone.
     */
    override fun onKeyboardStateChanged(
        height: kotlin.Int,
        orientation: kotlin.Int,
        visible: kotlin.Boolean
    ) {
        FinAppTrace.d("TextEditorManager", "onKeyboardHeightChanged $height, $orientation, $visible")
        runIfReady {
            it.onKeyboardHeightChanged(height);
        }
    }

    /**
     * After this, runIfReady forwards keyboard callbacks, provided the new field has an id and a
     * type.
     */
    override fun attachEditText(editText: EditorInput) {
       this.editText = editText
    }

    override fun updateInputParams(params: String) {
        val update = input.update(params, null) as UpdateInputParams?
    }
}
