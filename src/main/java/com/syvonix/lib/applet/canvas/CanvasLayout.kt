/*
 * Keeps CanvasView children inside a frame layout and drives them from JSON requests sent through
 * the page bridge. Each entry point parses CanvasParams with Gson, then creates a view or finds an
 * existing one by the canvasId stored as its tag, and applies the dp position as pixel size and
 * margins. After that it reports success to pageCore under the given callbackId. bindPageCore must
 * run before any request, because pageCore is lateinit. Null or unparsable JSON and unknown ids
 * return without ever invoking the callback.
 */
package com.syvonix.lib.applet.canvas

import android.content.Context
import android.widget.FrameLayout
import com.syvonix.lib.applet.api.apiOkString
import com.syvonix.lib.applet.bridge.PageView
import com.syvonix.lib.applet.canvas.draw.CanvasView
import com.syvonix.lib.applet.model.CanvasParams
import com.syvonix.lib.applet.ui.util.dp2pixels
import com.syvonix.lib.applet.ui.util.orZero
import com.syvonix.lib.applet.widget.BaseFrameLayout
import com.google.gson.Gson

class CanvasLayout(context: Context) : BaseFrameLayout(context) {
    companion object

    private lateinit var pageCore: PageView

    private val gson = Gson()

    fun insertCanvas(json: String?, callbackId: String?) {
        json ?: return
        // A parse failure prints the stack trace and returns, so the caller gets no callback.
        val canvasParams = try {
            gson.fromJson(json, CanvasParams::class.java)
        } catch (e: Throwable) { e.printStackTrace(); return }
        val position = canvasParams.position

        val canvas = CanvasView(context)
        // The tag is the only lookup key for update and remove. If two canvases share an id,
        // findViewWithTag acts on the first one it finds.
        canvas.tag = canvasParams.canvasId
        addView(canvas, FrameLayout.LayoutParams(
                position.width?.let(context::dp2pixels).orZero(),
                position.height?.let(context::dp2pixels).orZero()
        ).apply {
            leftMargin = position.left?.let(context::dp2pixels).orZero()
            topMargin = position.top?.let(context::dp2pixels).orZero()
        })

        pageCore.invokeCallbackHandler(callbackId, apiOkString("insertCanvas"))
    }

    fun updateCanvas(json: String?, callbackId: String?) {
        json ?: return
        val canvasParams = try {
            gson.fromJson(json, CanvasParams::class.java)
        } catch (e: Throwable) { e.printStackTrace(); return }
        val position = canvasParams.position
        // An unknown canvasId ends silently with no callback.
        val canvas = findViewWithTag<CanvasView>(canvasParams.canvasId) ?: return

        (canvas.layoutParams as FrameLayout.LayoutParams).apply {
            width = position.width?.let(context::dp2pixels).orZero()
            height = position.height?.let(context::dp2pixels).orZero()
            leftMargin = position.left?.let(context::dp2pixels).orZero()
            topMargin = position.top?.let(context::dp2pixels).orZero()
        }
        canvas.requestLayout()

        pageCore.invokeCallbackHandler(callbackId, apiOkString("updateCanvas"))
    }

    fun removeCanvas(json: String?, callbackId: String?) {
        json ?: return
        val canvasParams = try {
            gson.fromJson(json, CanvasParams::class.java)
        } catch (e: Throwable) { e.printStackTrace(); return }
        val canvas = findViewWithTag<CanvasView>(canvasParams.canvasId) ?: return

        // The context's cache is cleared before the view is detached from the layout.
        canvas.canvasContext.clearCache()
        removeView(canvas)

        pageCore.invokeCallbackHandler(callbackId, apiOkString("removeCanvas"))
    }

    fun bindPageCore(pageCore: PageView) {
        this.pageCore = pageCore
    }
}
