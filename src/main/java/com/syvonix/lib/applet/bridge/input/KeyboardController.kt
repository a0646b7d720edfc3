/*
 * Turns show and update requests into field settings. The JSON strings are parsed with gSon into
 * ShowKeyboardParams or UpdateInputParams. The type strings number, digit and idcard switch the
 * field to the custom keyboard; any other type gives plain or password text. The confirm type
 * picks the IME action. canShow must succeed before layoutInput or initInput, because both read
 * the lateinit showParams. On the IME action, a custom_event_onKeyboardConfirm event is sent with
 * the field's id, value and cursor. The soft keyboard is then hidden unless keyboardOpen, taken
 * from confirmHold, holds it.
 */
package com.syvonix.lib.applet.bridge.input

import android.text.InputType
import android.view.Gravity
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.TextView
import com.syvonix.lib.applet.bridge.PageView
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.ShowKeyboardParams
import com.syvonix.lib.applet.model.UpdateInputParams
import com.syvonix.lib.applet.model.UpdateParams
import com.syvonix.lib.applet.utils.ActivityUtils
import org.json.JSONException
import org.json.JSONObject

/**
 * Text editor for input fields: no confirm bar, keyboard type and IME action come from the show/update params.
 */
internal class KeyboardController(activity: FinAppHomeActivity, pageCore: PageView, textEditorLayout: FrameLayout): TextEditor(activity, pageCore, textEditorLayout) {

    companion object {
        private const val TAG = "Input"
    }

    /**
     * This is set only by a successful canShow. Reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var showParams: ShowKeyboardParams

    override fun getInputHeight(editText: EditorInput): Int {
        // The editor layout's current height is used, which is 0 before that layout has been
        // measured.
        return textEditorLayout.height
    }

    override fun isFixedHeight(): Boolean {
        return false
    }

    override fun hasConfirmBar(): Boolean {
        return false
    }

    override fun resetInput() = Unit

    override fun layoutInput(editText: EditorInput) {
        setInputType(editText, showParams.password, showParams.type)
    }

    override fun attachInput(editText: EditorInput) {
        editText.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // If a put throws, the event is still sent with the fields added before the
                // failure.
                var inputParams = JSONObject()
                try {
                    val content = editText.text.toString()
                    inputParams.put("inputId", editText.inputId)
                    inputParams.put("value", content)
                    inputParams.put("cursor", editText.selectionStart)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                sendEvent("custom_event_onKeyboardConfirm", inputParams.toString())
                // Returning true below consumes the action, so default IME handling such as moving
                // focus for next does not run.
                if (!keyboardOpen) {
                    ActivityUtils.hideSoftInput(activity)
                }
                return true
            }
        })
    }

    override fun canShow(param: String?): Boolean {
        // Null or empty input is rejected before any parsing.
        if (param.isNullOrEmpty()) {
            return false
        }

        // A parse error and a null result both return false and leave the previous showParams and
        // keyboardOpen as they were.
        val p = try {
            gSon.fromJson(param, ShowKeyboardParams::class.java)
        } catch (e: Exception) {
            null
        }
        if (p != null) {
            showParams = p
            keyboardOpen = p.confirmHold
            return true
        }
        return false

    }

    override fun update(topic: String?, param: String?): UpdateInputParams? {
        FinAppTrace.d(TAG, "updateInput $topic, $param")

        // If super.update returns anything other than UpdateInputParams, including null, this
        // returns null and no callback is invoked.
        val updateParams = super.update(topic, param) as? UpdateInputParams
        if (updateParams != null) {
            // A missing confirmHold leaves keyboardOpen unchanged.
            updateParams.confirmHold?.let {
                keyboardOpen = it
            }
            val password = updateParams.password
            val type = updateParams.type
            // Either field triggers a full reapply, and the missing one is passed as null. For
            // example, {"type":"text"} with no password gives plain text, because setInputType
            // treats a null password like false.
            if (password != null || type != null) {
                setInputType(getCurrentInput(), password, type)
            }
            val confirmType = updateParams.confirmType
            if (confirmType != null) {
                setConfirmType(getCurrentInput(), confirmType)
            }

            // The callback reply carries only inputId.
            var handledJSON = JSONObject()
            try {
                handledJSON.put("inputId", updateParams.inputId)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            param?.apply {
                pageCore.invokeCallbackHandler(this, handledJSON.toString())
            }

            return updateParams
        }
        return null
    }

    override fun setInputType(editText: EditorInput, password: Boolean?, type: String?) {
        // A null or unlisted type fails this check and falls to the system-text branch.
        if (listOf("number", "digit", "idcard").contains(type)) {
            val inputType = when (type) {
                "number" -> InputType.TYPE_CLASS_NUMBER
                "digit" -> InputType.TYPE_NUMBER_FLAG_DECIMAL
                "idcard" -> InputType.TYPE_CLASS_TEXT
                else -> InputType.TYPE_CLASS_TEXT
            }
            editText.inputType = inputType
            keyboard.editText = editText
            // The !! cannot fail, because the contains check above already excluded null.
            keyboard.setKeyboardType(type!!)
            editText.customKeyboard = true
        } else {
            // The field is detached from keyboard and customKeyboard is cleared.
            keyboard.editText = null
            editText.customKeyboard = false
            // A password of null or false both give plain text.
            if (password == true) {
                editText.inputType = (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
            } else {
                editText.inputType = (InputType.TYPE_CLASS_TEXT)
            }
        }

    }

    override fun initInput(editText: EditorInput) {
        setConfirmType(editText, showParams.confirmType)
    }

    override fun setInputValue(editText: EditorInput, value: String?) {
        // The value is read as an alignment: center, right or left. Anything else, null included,
        // aligns to the start and centers vertically.
        when(value) {
            "center" -> {
                editText.gravity = Gravity.CENTER
            }
            "right" -> {
                editText.gravity = Gravity.END or Gravity.CENTER_VERTICAL
            }
            "left" -> {
                editText.gravity = Gravity.START or Gravity.CENTER_VERTICAL
            }
            else -> {
                editText.gravity = Gravity.START or Gravity.CENTER_VERTICAL
            }
        }
    }

    override fun getUpdateParams(param: String?): UpdateParams? {
        // Null or empty input gives null without parsing. A parse error is printed and also gives
        // null.
        return if (param.isNullOrEmpty()) {
            null
        } else {
            try {
                gSon.fromJson(param, UpdateInputParams::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
    }

    override fun setConfirmType(editText: EditorInput, type: String?) {
        // A null or unknown type falls back to IME_ACTION_DONE.
        val flag = when (type) {
            "send" -> EditorInfo.IME_ACTION_SEND
            "search" -> EditorInfo.IME_ACTION_SEARCH
            "next" -> EditorInfo.IME_ACTION_NEXT
            "go" -> EditorInfo.IME_ACTION_GO
            else -> EditorInfo.IME_ACTION_DONE
        }
        // IME_FLAG_NO_EXTRACT_UI stops the IME from switching to its full-screen extract editor,
        // for example in landscape.
        editText.imeOptions = flag or EditorInfo.IME_FLAG_NO_EXTRACT_UI
    }
}
