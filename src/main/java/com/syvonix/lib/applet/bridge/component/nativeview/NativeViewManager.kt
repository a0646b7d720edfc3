package com.syvonix.lib.applet.bridge.component.nativeview

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.FrameLayout
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.api.apiOkString
import com.syvonix.lib.applet.bridge.PageView
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.ui.util.dip
import org.json.JSONObject

/**
 * The page's native views, children of container tagged with their viewId, and the handlers the
 * host registered for their tasks. Requests are JSON ({viewId, position{left, top, width, height}
 * in dp, eventName, data}); each is answered through its callback id with ok, or fail when the
 * view or handler is not there.
 */
class NativeViewManager(
    private val activity: Activity,
    private val pageView: PageView,
    private val container: FrameLayout
) {

    private val handlers = mutableMapOf<String, ICallback>()

    fun hide(params: String?, callbackId: String?) {
        setVisibility(params, callbackId, "hideNativeView", View.GONE)
    }

    fun show(params: String?, callbackId: String?) {
        setVisibility(params, callbackId, "showNativeView", View.VISIBLE)
    }

    fun update(params: String?, callbackId: String?) {
        val json = parse(params)
        val view = findView(json)
        val position = json?.optJSONObject("position")
        // The view and a position object are both needed. Otherwise the answer is fail and the
        // view keeps its layout.
        if (view == null || position == null) {
            answer(callbackId, "updateNativeView", false)
            return
        }
        // The params are rebuilt from position alone. A missing key counts as 0, so leaving out
        // width gives the view zero width and leaving out left drops its old margin.
        view.layoutParams = activity.layoutParamsOf(position)
        answer(callbackId, "updateNativeView", true)
    }

    /**
     * Hands the task's data to the handler registered under its eventName.
     */
    fun invokeTask(params: String?, callbackId: String?) {
        invokeTask(params) { ok -> answer(callbackId, "invokeNativeViewTask", ok) }
    }

    /**
     * The same for a task the service sends, answered through its callback.
     */
    fun invokeTask(params: String?, callback: ICallback?) {
        invokeTask(params) { ok -> if (ok) callback?.onSuccess(null) else callback?.onFail() }
    }

    private fun invokeTask(params: String?, answer: (Boolean) -> Unit) {
        val json = parse(params)
        // Params that do not parse, or an eventName with no registered handler, answer fail
        // without calling anything.
        val handler = json?.optString("eventName")?.let { handlers[it] }
        if (handler == null) {
            answer(false)
            return
        }
        // The handler gets the task's data object, or an empty one when there is none. Its own
        // result is not awaited, because ok is answered right after it returns.
        handler.onSuccess(json?.optJSONObject("data") ?: JSONObject())
        answer(true)
    }

    fun registerCallback(handler: String, callback: ICallback) {
        // A second registration under the same name replaces the first handler.
        handlers[handler] = callback
    }

    private fun setVisibility(params: String?, callbackId: String?, event: String, visibility: Int) {
        val view = findView(parse(params))
        // A missing view still gets an answer, with fail.
        view?.visibility = visibility
        answer(callbackId, event, view != null)
    }

    private fun findView(json: JSONObject?): View? {
        val viewId = json?.optString("viewId")
        // Without a viewId no lookup is done.
        if (viewId.isNullOrEmpty()) return null
        return container.findViewWithTag(viewId)
    }

    private fun parse(params: String?): JSONObject? {
        return try {
            // Null params give null without a log line. Only JSON that does not parse is logged.
            JSONObject(params ?: return null)
        } catch (e: Exception) {
            FinAppTrace.e(TAG, "bad params $params")
            null
        }
    }

    private fun answer(callbackId: String?, event: String, ok: Boolean) {
        pageView.invokeCallbackHandler(callbackId, if (ok) apiOkString(event) else apiFailString(event))
    }

    companion object {
        private const val TAG = "NativeViewManager"
    }
}

/**
 * Frame layout params placing a view at position {left, top, width, height}, given in dp.
 */
internal fun Context.layoutParamsOf(position: JSONObject): FrameLayout.LayoutParams {
    // dip turns each dp value into pixels for this context. Width, height, left and top all
    // default to 0.
    return FrameLayout.LayoutParams(
        dip(position.optDouble("width", 0.0).toFloat()),
        dip(position.optDouble("height", 0.0).toFloat())
    ).apply {
        leftMargin = dip(position.optDouble("left", 0.0).toFloat())
        topMargin = dip(position.optDouble("top", 0.0).toFloat())
    }
}
