/*
 * Keeps one accessory view per input id inside the shared KeyboardAccessoryLayout and reports each
 * bridge call's outcome through the page's callback handler. insert, update and remove each parse
 * a JSON string into KeyboardAccessoryParams first. update and remove then find their target
 * through findAccessory, which needs both the input id and the accessory id to match. show and
 * hide switch the visibility of the shared layout together with the single view. getVisibleHeight
 * reads that same visibility state, and onDestroy hides and empties both the layout and the map.
 */
package com.syvonix.lib.applet.bridge.keyboard.accessory

import android.content.res.Configuration
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.api.apiOkString
import com.syvonix.lib.applet.bridge.PageView
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.model.KeyboardAccessoryParams
import com.syvonix.lib.applet.ui.util.getScreenOrientation
import com.syvonix.lib.applet.ui.util.orZero
import com.google.gson.Gson

class KeyboardAccessoryManager(
    private val pageCore: PageView,
    private val keyboardAccessoryLayout: KeyboardAccessoryLayout) : KeyboardAccessoryHandler {

    companion object {}

    /**
     * Keyed by input id, so the map holds at most one view per input. It is kept in step with the
     * children of keyboardAccessoryLayout.
     */
    private val keyboardAccessories by lazy { mutableMapOf<Long, KeyboardAccessoryView>() }

    private val context by lazy { pageCore.context }

    private val gSon by lazy { Gson() }

    /**
     * A null errMsg is sent as an empty string.
     */
    fun callbackFail(callbackId: String?, apiName: String, errMsg: String?) {
        pageCore.invokeCallbackHandler(callbackId, apiFailString(apiName, errMsg.orEmpty()))
    }

    fun callbackSuccess(callbackId: String?, apiName: String) {
        pageCore.invokeCallbackHandler(callbackId, apiOkString(apiName))
    }

    override fun onDestroy() {
        keyboardAccessoryLayout.visibility = View.GONE
        keyboardAccessoryLayout.removeAllViews()
        keyboardAccessories.clear()
    }

    /**
     * Returns null when no view exists for the input, or when the stored view's accessory id
     * differs from params.id.
     */
    fun findAccessory(params: KeyboardAccessoryParams): KeyboardAccessoryView? {
        val accessoryView = getAccessory(params.inputId)
        if (accessoryView?.params?.id != params.id) {
            return null
        }
        return accessoryView
    }

    override fun insert(bottomMargin: Int, params: String?, callbackId: String?) {
        FinAppTrace.d("KeyboardAccessory", "insertKeyboardAccessory $bottomMargin, $params, $callbackId")
        if (params.isNullOrBlank()) {
            callbackFail(callbackId, "insertKeyboardAccessory", "Params is $params")
            return
        }
        // A parse exception reports failure. If parsing returns null without throwing, the method
        // returns without any callback.
        var keyboardAccessoryParams: KeyboardAccessoryParams? = null
        try {
            keyboardAccessoryParams = gSon.fromJson(params, KeyboardAccessoryParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            callbackFail(callbackId, "insertKeyboardAccessory", e.localizedMessage)
        }
        if (keyboardAccessoryParams == null) {
            return
        }
        // A view already stored under the input id is removed first so the layout never holds two
        // views for the same input.
        var accessoryView = getAccessory(keyboardAccessoryParams.inputId)
        if (accessoryView != null) {
            keyboardAccessoryLayout.removeView(accessoryView)
            keyboardAccessories.remove(keyboardAccessoryParams.inputId)
        }
        // A view under the same input id is removed from the layout even if its accessory id
        // differs.
        accessoryView = KeyboardAccessoryView(context, keyboardAccessoryParams)
        val layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.BOTTOM
        }
        keyboardAccessoryLayout.addView(accessoryView, layoutParams)
        val inputId = keyboardAccessoryParams.inputId
        keyboardAccessories[inputId] = accessoryView
        // Success is reported before show runs, so a refused show (for example, in landscape)
        // still counts as success.
        callbackSuccess(callbackId, "insertKeyboardAccessory")
        // A bottomMargin of zero or less adds the view but leaves the layout's visibility as it
        // was.
        if (bottomMargin > 0) {
            show(inputId, bottomMargin)
        }
    }

    override fun update(params: String?, callbackId: String?) {
        FinAppTrace.d("KeyboardAccessory", "updateKeyboardAccessory $params, $callbackId")
        if (params.isNullOrBlank()) {
            callbackFail(callbackId, "updateKeyboardAccessory", "Params is $params")
            return
        }
        var keyboardAccessoryParams: KeyboardAccessoryParams? = null
        try {
            keyboardAccessoryParams = gSon.fromJson(params, KeyboardAccessoryParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            callbackFail(callbackId, "updateKeyboardAccessory", e.localizedMessage)
        }
        if (keyboardAccessoryParams == null) {
            return
        }
        val accessoryView = findAccessory(keyboardAccessoryParams)
        if (accessoryView == null) {
            callbackFail(callbackId, "updateKeyboardAccessory", "The keyboard-accessory was not found")
            return
        }
        accessoryView.update(keyboardAccessoryParams)
        callbackSuccess(callbackId, "updateKeyboardAccessory")
    }

    override fun remove(params: String?, callbackId: String?) {
        FinAppTrace.d("KeyboardAccessory", "removeKeyboardAccessory $params, $callbackId")
        if (params.isNullOrBlank()) {
            callbackFail(callbackId, "removeKeyboardAccessory", "Params is $params")
            return
        }
        var keyboardAccessoryParams: KeyboardAccessoryParams? = null
        try {
            keyboardAccessoryParams = gSon.fromJson(params, KeyboardAccessoryParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            callbackFail(callbackId, "removeKeyboardAccessory", e.localizedMessage)
        }
        if (keyboardAccessoryParams == null) {
            return
        }
        val accessoryView = findAccessory(keyboardAccessoryParams)
        if (accessoryView == null) {
            callbackFail(callbackId, "removeKeyboardAccessory", "The keyboard-accessory was not found")
            return
        }
        keyboardAccessoryLayout.removeView(accessoryView)
        keyboardAccessories.remove(keyboardAccessoryParams.inputId)
        // The shared layout is hidden only once the last accessory is gone.
        if (keyboardAccessories.isEmpty()) {
            keyboardAccessoryLayout.visibility = View.GONE
        }
        callbackSuccess(callbackId, "removeKeyboardAccessory")
    }

    // Accessories are only shown in portrait orientation.
    override fun show(inputId: Long, bottomMargin: Int): Boolean {
        val view = keyboardAccessories[inputId]
        if (view != null) {
            val orientation = context.getScreenOrientation()
            if (orientation != Configuration.ORIENTATION_PORTRAIT) {
                return false
            }
            keyboardAccessoryLayout.visibility = View.VISIBLE
            view.showWithMargin(bottomMargin)
            return true
        }
        return false
    }

    /**
     * The whole shared layout is hidden, even when no view exists for inputId.
     */
    override fun hide(inputId: Long) {
        keyboardAccessoryLayout.visibility = View.GONE
        keyboardAccessories[inputId]?.hide()
    }

    // Height of the accessory with the greatest visible height.
    override fun getVisibleHeight(): Int {
        if (keyboardAccessoryLayout.visibility != View.VISIBLE) {
            return 0
        }
        if (keyboardAccessories.isEmpty()) {
            return 0
        }
        // The first entry seeds the result. A later entry replaces it only when its visible height
        // is strictly greater, and hidden views count as 0. With a visible height of 40 and a gone
        // height of 60, the result is 40.
        var result: Map.Entry<Long, KeyboardAccessoryView>? = null
        keyboardAccessories.forEach {
            if (result == null) {
                result = it
                return@forEach
            }
            val resultHeight = if (result!!.value.visibility == View.VISIBLE) result!!.value.height else 0
            val itHeight = if (it.value.visibility == View.VISIBLE) it.value.height else 0
            if (resultHeight < itHeight) {
                result = it
            }
        }
        return result?.value?.height.orZero()
    }

    override fun getAccessory(inputId: Long) = keyboardAccessories[inputId]

}
