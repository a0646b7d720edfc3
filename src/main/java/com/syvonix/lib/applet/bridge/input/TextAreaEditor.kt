/*
 * A TextEditor for multi-line text areas. canShow and getUpdateParams parse page JSON with gSon
 * and keep the autoHeight and showConfirmBar flags between calls. The base class reads those flags
 * through isFixedHeight and hasConfirmBar. Keyboard confirmations and changes in line count are
 * reported to the page through sendEvent. These reports give heights in dip and in rpx, where the
 * screen width maps to 750 units, and they use the confirm bar height owned by PageView.
 */
package com.syvonix.lib.applet.bridge.input

import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.ShowTextAreaParams
import com.syvonix.lib.applet.model.UpdateParams
import com.syvonix.lib.applet.model.UpdateTextAreaParams
import com.syvonix.lib.applet.bridge.PageView
import com.syvonix.lib.applet.ui.util.floatAppScreenWidth
import com.syvonix.lib.applet.ui.util.getCursorLine
import com.syvonix.lib.applet.ui.util.px2dip
import org.json.JSONException
import org.json.JSONObject
import kotlin.math.min

internal class TextAreaEditor(
    activity: FinAppHomeActivity,
    pageCore: PageView,
    textEditorLayout: FrameLayout
) : TextEditor(activity, pageCore, textEditorLayout) {

    companion object {}

    /**
     * For text areas, laying out the input only sends the current keyboard value.
     */
    override fun layoutInput(editorInput: EditorInput) {
       sendKeyboardValue(editorInput)
    }

    // 多行时取光标所在行（至少为 1），单行时为 1
    private val cursorLine: Int
        get() = if (getCurrentInput().lineCount > 1) getCursorLine(getCurrentInput()).coerceAtLeast(1) else 1

    /**
     * Assigned by canShow, and only after the JSON has parsed successfully.
     */
    override lateinit var showParams: ShowTextAreaParams
    private var autoHeight = false
    private var showConfirmBar: Boolean = false

    /**
     * -1 differs from every real line count, so the first resetInput call always sends a
     * line-change event.
     */
    private var lineCount: Int = -1

    /**
     * The keyboard height reported here includes the confirm bar above the keyboard. For example,
     * a 600 px keyboard plus a 120 px bar on a 1080 px wide screen gives 720 px, which is 720 ×
     * 750 / 1080 = 500 rpx.
     */
    fun sendKeyboardConfirm() {
        val bar = pageCore.textAreaConfirmBar
        val keyboardHeight = getKeyboardHeight() + bar.height
        val heightRpx = (keyboardHeight * (750f / activity.floatAppScreenWidth)).toInt()
        val jsonObject = JSONObject().apply {
            // If a put fails, the error is printed and the event is still sent with whatever
            // fields were already added.
            try {
                put("inputId", getInputId())
                put("height", activity.px2dip(keyboardHeight).toInt())
                put("heightRpx", heightRpx)
                putOpt("cursor", getCurrentInput().selectionStart)
                putOpt("value", getCurrentInput().text.toString())
                put(
                        "lineCount",
                        getCurrentInput().lineCount
                )
                put(
                    "lineHeight",
                    activity.px2dip(getCurrentInput().lineHeight).toInt()
                )
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        sendEvent("custom_event_onKeyboardConfirm", jsonObject.toString())
    }

    /**
     * Empty, null or unparsable JSON returns false and leaves showParams and both flags as the
     * previous successful call left them.
     */
    override fun canShow(ev: String?): Boolean {
        if (ev.isNullOrEmpty()) {
            return false
        }
        val params: ShowTextAreaParams? = try {
            gSon.fromJson(
                    ev,
                    ShowTextAreaParams::class.java
            )
        } catch (ignored: Exception) {
            null
        }
        if (params == null) {
            return false
        }
        showParams = params
        autoHeight = params.autoHeight
        showConfirmBar = params.showConfirmBar
        return true
    }

    /**
     * The callback with the inputId is invoked only when super.update yields UpdateTextAreaParams.
     * Any other result returns null and sends no callback from here.
     */
    override fun update(ev: String?, callbackId: String?): UpdateTextAreaParams? {
        FinAppTrace.d("TextArea", "updateTextArea $ev, $callbackId")
        val updateInputParams = super.update(ev, callbackId)
        if (updateInputParams is UpdateTextAreaParams) {
            val success = JSONObject().apply {
                try {
                    put("inputId", updateInputParams.inputId)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
            pageCore.invokeCallbackHandler(callbackId, success.toString())
            return updateInputParams
        }

        return null
    }

    /**
     * The page is notified only when the line count has changed since the previous call. The
     * height is the text layout's height or, when there is no layout yet, lineCount × lineHeight;
     * for example, 3 lines at 40 px give 120 px. After the event is sent, the input is
     * repositioned against the current keyboard height.
     */
    override fun resetInput() {
        val previousLineCount = lineCount
        lineCount = getCurrentInput().lineCount
        if (previousLineCount != lineCount) {
            val lineHeight = getCurrentInput().lineHeight
            val height = getCurrentInput().layout?.height ?: lineCount * lineHeight
            val heightRpx = (height * (750f / activity.floatAppScreenWidth)).toInt()
            val jsonObject = JSONObject().apply {
                put("inputId", getInputId())
                put("height", activity.px2dip(height).toInt())
                put("heightRpx", heightRpx)
                put("lineCount", lineCount)
                put("lineHeight", activity.px2dip(lineHeight).toInt())
            }
            sendEvent("custom_event_onTextareaLineChange", jsonObject.toString())
            FinAppTrace.d("TextArea", "custom_event_onTextareaLineChange : $jsonObject")
            adjustInputPositionDelayed(getKeyboardHeight())
        }
    }

    /**
     * Only the IME options are configured when a text area input is initialised.
     */
    override fun initInput(editorInput: EditorInput) {
        setConfirmType(editorInput)
    }

    /**
     * The password and type arguments are ignored, because a text area is always multi-line.
     */
    override fun setInputType(editorInput: EditorInput, password: Boolean?, type: String?) {
        editorInput.setSingleLine(false)
    }

    /**
     * Despite its name, this method only sets the text gravity from alignType. A null or unknown
     * value falls back to start/top, the same as "left".
     */
    override fun setInputValue(editorInput: EditorInput, alignType: String?) {
        when (alignType) {
            "left" -> {
                editorInput.gravity = Gravity.START or Gravity.TOP
            }
            "right" -> {
                editorInput.gravity = Gravity.END or Gravity.TOP
            }
            "center" -> {
                editorInput.gravity = Gravity.CENTER
            }
            else -> {
                editorInput.gravity = Gravity.START or Gravity.TOP
            }
        }
    }

    /**
     * The keyboard shows no action key and no full-screen extract editor, whatever confirmType is
     * passed.
     */
    override fun setConfirmType(editorInput: EditorInput, confirmType: String?) {
        editorInput.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI or EditorInfo.IME_ACTION_NONE
    }

    /**
     * The available height is either measured on screen (when isFixedHeight is true) or taken as
     * the editor layout's own height. The content height is the text layout's height, or
     * cursorLine × lineHeight when there is no layout. The result is the smaller of the two,
     * capped at maxHeight when that is positive. For example, 800 available, 120 content and
     * maxHeight 100 give 100.
     */
    override fun getInputHeight(editText: EditorInput): Int {
        val height = if (isFixedHeight()) {
            val parent = IntArray(2).apply {
                textEditorLayout.getLocationOnScreen(this)
            }[1]
            // This is the distance from the editor layout's top to the bottom of the content view,
            // shifted by the layout's translationY. For example, a 2000 px content view, a top at
            // y 1500 and a translationY of -300 give 200.
            activity.window.decorView.findViewById<View>(android.R.id.content)!!.height - parent + textEditorLayout.translationY
        } else {
            textEditorLayout.height.toFloat()
        }.let { avaliableHeight ->
            val contentHeight = editText.layout?.height ?: cursorLine * editText.lineHeight

            val maxHeight = editText.maxHeight

            if (maxHeight > 0) {
                min(avaliableHeight.toInt(), contentHeight).coerceAtMost(maxHeight)
            } else {
                min(avaliableHeight.toInt(), contentHeight)
            }
        }

        return height
    }

    /**
     * Empty input or a parse failure returns null and leaves both flags unchanged. Fields present
     * in the update overwrite the stored flags, and absent (null) fields keep the previous values.
     */
    override fun getUpdateParams(jsonString: String?): UpdateParams? {
        if (jsonString.isNullOrEmpty()) {
            return null
        }
        val params: UpdateTextAreaParams? = try {
            gSon.fromJson(jsonString, UpdateTextAreaParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }?.apply {
            showConfirmBar?.let {
                this@TextAreaEditor.showConfirmBar = it
            }

            autoHeight?.let {
                this@TextAreaEditor.autoHeight = it
            }
        }
        return params
    }

    override fun attachInput(editText: EditorInput) {
    }

    /**
     * This returns the autoHeight flag, so autoHeight true selects the screen-measured branch of
     * getInputHeight.
     */
    override fun isFixedHeight(): Boolean {
        return autoHeight
    }

    override fun hasConfirmBar(): Boolean {
        return showConfirmBar
    }
}
