/*
 * Handles bridge requests that insert, update, remove and animate cover views, each given a JSON
 * parameter string and a callback id. Every request is logged, parsed with Gson, resolved to a
 * target by its viewId or parentId tag, acted on, and answered through sendOk or sendFail on the
 * PageView callback. Covers without a parentId go into the fixed or scroll layout, and nested
 * covers go inside an existing cover found by tag. Touch, scroll and image-size events from the
 * created covers travel back the other way as JSON notifications through the same callback.
 */
package com.syvonix.lib.applet.bridge.components.cover

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.api.apiOkString
import com.syvonix.lib.applet.bridge.PageView
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.page.components.coverview.model.AnimateParams
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams
import com.syvonix.lib.applet.page.components.coverview.model.RemoveParams
import com.syvonix.lib.applet.ui.util.dip
import com.syvonix.lib.applet.ui.util.orDefault
import com.syvonix.lib.applet.ui.util.orZero
import com.google.gson.Gson
import org.json.JSONArray
import org.json.JSONObject

/**
 * callback may be null, in which case requests still run but no reply or event is sent.
 * otherParents are searched last, when a tag is found in neither cover layout. When touchEnabled
 * is false, covers are built with no touch callback, so they produce no tap or scroll events.
 */
internal class CoversManager(
    private val callback: PageView?,
    private val scrollCoversLayout: CoverLayout,
    private val fixedCoversLayout: CoverLayout,
    private val otherParents: List<View>,
    private val touchEnabled: Boolean = true,
    private val onLoad: (() -> Unit)? = null
) : CoverOperations {

    /**
     * Read lazily from the scroll layout on first use, so every cover is built with that layout's
     * context.
     */
    private val context by lazy { scrollCoversLayout.context }

    fun insertImageCover(params: String?, callbackId: String?) {
        // The lambda only builds the view for the parent that insertCover chose; a tap forwards to
        // onCoverViewTap and a size change forwards to onCoverImageLoad.
        insertCover(params, callbackId, "insertImageView") { parent, coverParams ->
            CoverImageView(
                context,
                parent,
                coverParams,
                if (touchEnabled) object : Cover.CoverCallback {

                    override fun onCoverTouch(cover: Cover<out BaseCoverAdapter>, event: MotionEvent) {
                        this@CoversManager.onCoverViewTap(cover, event)
                    }
                } else null,
                object : CoverImageView.SizeChangedListener {

                    override fun onSizeChanged(coverImage: CoverImageView, width: Int, height: Int) {
                        this@CoversManager.onCoverImageLoad(coverImage, width, height)
                    }
                }
            )
        }
    }

    fun insertScrollCover(params: String?, callbackId: String?) {
        // Scroll containers differ from the other two kinds: besides taps, their move events
        // report the current scroll offset through onCoverViewScroll.
        insertCover(params, callbackId, "insertScrollView") { parent, coverParams ->
            CoverContainer(
                context,
                parent,
                coverParams,
                if (touchEnabled) object : CoverContainer.TouchCallback {

                    override fun onCoverTouch(cover: Cover<out BaseCoverAdapter>, event: MotionEvent) {
                        this@CoversManager.onCoverViewTap(cover, event)
                    }

                    override fun onDispatchTouch(cover: Cover<out BaseCoverAdapter>, ev: MotionEvent) {
                        if (ev.action == MotionEvent.ACTION_DOWN) {
                        }
                    }

                    override fun onTouchMove(cover: Cover<out BaseCoverAdapter>, event: MotionEvent) {
                        onCoverViewScroll(cover, event)
                    }
                } else null
            )
        }
    }

    fun insertTextCover(params: String?, callbackId: String?) {
        insertCover(params, callbackId, "insertTextView") { parent, coverParams ->
            CoverView(
                context,
                parent,
                coverParams,
                if (touchEnabled) object : Cover.CoverCallback {

                    override fun onCoverTouch(cover: Cover<out BaseCoverAdapter>, event: MotionEvent) {
                        this@CoversManager.onCoverViewTap(cover, event)
                    }
                } else null
            )
        }
    }

    /**
     * The remove and update entry points differ only in the method name used in logs and in the ok
     * or fail reply.
     */
    fun removeImageCover(params: String?, callbackId: String?) {
        removeCover(params, callbackId, "removeImageView")
    }

    fun removeScrollCover(params: String?, callbackId: String?) {
        removeCover(params, callbackId, "removeScrollView")
    }

    fun removeTextCover(params: String?, callbackId: String?) {
        removeCover(params, callbackId, "removeTextView")
    }

    fun updateImageCover(params: String?, callbackId: String?) {
        updateCover(params, callbackId, "updateImageView")
    }

    fun updateScrollCover(params: String?, callbackId: String?) {
        updateCover(params, callbackId, "updateScrollView")
    }

    fun updateTextCover(params: String?, callbackId: String?) {
        updateCover(params, callbackId, "updateTextView")
    }

    /**
     * Fails when params are blank or unparsable, when finalStyle is missing, or when the viewId
     * resolves to nothing or to a view that is not a Cover.
     */
    fun animateCover(params: String?, callbackId: String?) {
        FinAppTrace.d("CoversManager", "animateCoverView : $params, $callbackId")
        if (params.isNullOrBlank()) {
            sendFail(callbackId, "animateCoverView")
            return
        }
        // A Gson parse error is caught and leads to the same fail reply as a blank string.
        val animateParams = try {
            gSon.fromJson(params, AnimateParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        if (animateParams == null) {
            sendFail(callbackId, "animateCoverView")
            return
        }
        val finalStyle = animateParams.finalStyle
        if (finalStyle != null) {
            val viewId = animateParams.viewId
            // Lookup order is scroll layout, then fixed layout, then otherParents, so when two
            // views share a tag, the one in the scroll layout wins.
            val coverView = scrollCoversLayout.findViewWithTag<View>(viewId)
                ?: fixedCoversLayout.findViewWithTag<View>(viewId)
                ?: findCoverView(viewId)
            if (coverView != null) {
                if (coverView is Cover<*>) {
                    // A null position is treated as left 0 and top 0 by the orZero calls below.
                    val position = coverView.coverParams.position
                    // All targets are set on one ViewPropertyAnimator, so they run together over
                    // animateParams.duration, and the ok reply is sent as soon as start is called
                    // rather than when the animation ends.
                    val animate = coverView.animate().setDuration(animateParams.duration)

                    // Missing style values default to rotation 0 and opacity and scale 1.
                    // Translation is relative to the cover's own position, converted from dip. For
                    // example, position.left 10 and finalStyle.left 50 give translationX =
                    // dip(40).
                    animate.rotation(finalStyle.rotate.orZero().toFloat())
                        .alpha(finalStyle.opacity.orDefault(1f).toFloat())
                        .scaleX(finalStyle.scaleX.orDefault(1f).toFloat())
                        .scaleY(finalStyle.scaleY.orDefault(1f).toFloat())
                        .translationX(
                            context.dip(
                                (finalStyle.left.orZero() - position?.left.orZero())
                                    .toFloat()
                            ).toFloat()
                        )
                        .translationY(
                            context.dip(
                                (finalStyle.top.orZero() - position?.top.orZero()).toFloat()
                            ).toFloat()
                        ).start()
                    sendOk(callbackId, "animateCoverView")
                    return
                }
            }
        }
        sendFail(callbackId, "animateCoverView")
    }

    /**
     * Parses a full CoverParams and passes it to the found cover's own updateCover; the reply is
     * ok whenever a Cover is found, whatever the cover then does with the values.
     */
    fun updateCover(params: String?, callbackId: String?, methodName: String) {
        FinAppTrace.d("CoversManager", "$methodName : $params, $callbackId")
        if (params.isNullOrBlank()) {
            sendFail(callbackId, methodName)
            return
        }
        val removeParams = try {
            gSon.fromJson(params, CoverParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        if (removeParams == null) {
            sendFail(callbackId, methodName)
            return
        }
        val viewId = removeParams.viewId
        val targetView = scrollCoversLayout.findViewWithTag<View>(viewId)
            ?: fixedCoversLayout.findViewWithTag<View>(viewId)
            ?: findCoverView(viewId)

        if (targetView == null) {
            sendFail(callbackId, methodName)
            return
        }
        if (targetView !is Cover<*>) {
            sendFail(callbackId, methodName)
            return
        }
        targetView.updateCover(removeParams)
        sendOk(callbackId, methodName)
    }

    fun removeCover(params: String?, callbackId: String?, methodName: String) {
        FinAppTrace.d("CoversManager", "$methodName : $params, $callbackId")
        if (params.isNullOrBlank()) {
            sendFail(callbackId, methodName)
            return
        }
        val removeParams = try {
            gSon.fromJson(params, RemoveParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        if (removeParams == null) {
            sendFail(callbackId, methodName)
            return
        }
        val viewId = removeParams.viewId
        val targetView = scrollCoversLayout.findViewWithTag<View>(viewId)
            ?: fixedCoversLayout.findViewWithTag<View>(viewId)
            ?: findCoverView(viewId)

        if (targetView == null) {
            sendFail(callbackId, methodName)
            return
        }
        if (targetView !is Cover<*>) {
            sendFail(callbackId, methodName)
            return
        }
        // The view is removed from whatever parent it has, which for a nested cover is the
        // enclosing cover rather than a top layout. If that parent is not a ViewGroup, nothing is
        // removed, yet ok is still sent.
        val targetParent = targetView.parent as? ViewGroup
        targetParent?.removeView(targetView)
        sendOk(callbackId, methodName)
    }

    /**
     * constructor returns Unit: insertCover chooses the parent and passes it in, but attaching the
     * new view is left to the lambda and the view class it builds.
     */
    fun insertCover(
        params: String?,
        callbackId: String?,
        methodName: String,
        constructor: (FrameLayout, CoverParams) -> Unit
    ) {
        FinAppTrace.d("CoversManager", "insert $methodName : $params, $callbackId")
        if (params.isNullOrBlank()) {
            FinAppTrace.d("CoversManager", "$methodName : fail with NullOrBlank")
            sendFail(callbackId, methodName)
            return
        }
        val coverParams = try {
            gSon.fromJson(params, CoverParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            FinAppTrace.d("CoversManager", "$methodName : fail with ${e.message}")
            null
        }
        if (coverParams == null) {
            sendFail(callbackId, methodName)
            return
        }
        val parentId = coverParams.parentId
        // Without a parentId, fixed true selects the fixed layout, and fixed false or missing
        // selects the scroll layout; for example {"fixed":true} goes to fixedCoversLayout and {}
        // goes to scrollCoversLayout.
        if (parentId.isNullOrBlank()) {
            if (coverParams.fixed == true) {
                constructor.invoke(fixedCoversLayout, coverParams)
            } else {
                constructor.invoke(scrollCoversLayout, coverParams)
            }
        } else {
            // A parentId is resolved with the same three-step lookup as a viewId. The as? cast
            // binds only to the otherParents result, so a match there that is not a FrameLayout
            // counts as not found.
            val parent = scrollCoversLayout.findViewWithTag<FrameLayout>(parentId)
                ?: fixedCoversLayout.findViewWithTag<FrameLayout>(parentId)
                ?: findCoverView(parentId)
                        as? FrameLayout
            if (parent == null) {
                FinAppTrace.d("CoversManager", "$methodName : fail with null parent cover view")
                sendFail(callbackId, methodName)
                return
            }
            constructor.invoke(parent, coverParams)
        }
        // Ok is sent once the constructor returns; an exception thrown by it leaves this method
        // before any reply is sent.
        sendOk(callbackId, methodName)
    }

    /**
     * Checks each of otherParents in order, first its own tag and then its descendants; the lazy
     * sequence stops at the first match and yields null when no parent holds the tag.
     */
    private fun findCoverView(id: String) = otherParents.asSequence().mapNotNull {
        if (it.tag == id) it else it.findViewWithTag<View>(id)
    }.firstOrNull()

    /**
     * Both replies go to the given callbackId; with no callback, nothing is delivered.
     */
    fun sendOk(callbackId: String?, methodName: String) {
        callback?.invokeCallbackHandler(callbackId, apiOkString(methodName))
    }

    fun sendFail(callbackId: String?, methodName: String) {
        callback?.invokeCallbackHandler(callbackId, apiFailString(methodName))
    }

    /**
     * Reports a single touch point with identifier fixed at 0: clientX and clientY come from the
     * view-local x and y, and pageX and pageY from the raw screen coordinates. Image covers use
     * their own event name, while text and scroll covers share the cover view name.
     */
    fun onCoverViewTap(cover: Cover<out BaseCoverAdapter>, event: MotionEvent) {
        if (callback != null) {
            val coverParams = cover.coverParams
            val viewId = coverParams.viewId
            FinAppTrace.d(
                "CoversManager",
                "onCoverViewTapEvent $viewId $coverParams ${event.actionIndex}"
            )
            val touchesArray = JSONArray()
            touchesArray.put(
                JSONObject()
                    .put("clientX", event.x)
                    .put("clientY", event.y)
                    .put("pageX", event.rawX)
                    .put("pageY", event.rawY)
                    .put("force", event.pressure)
                    .put("identifier", 0)
            )
            val arg = JSONObject()
                .put("viewId", viewId)
                .put("touches", touchesArray)
                .toString()
            callback.notifySubscribeHandler(
                if (cover is CoverImageView) "custom_event_onCoverImageTapEvent" else "custom_event_onCoverViewTapEvent",
                arg
            )
        }
    }

    /**
     * Only CoverContainer covers produce this event, and scrollTop is the container's scrollY,
     * sent without dip conversion.
     */
    fun onCoverViewScroll(cover: Cover<out BaseCoverAdapter>, event: MotionEvent) {
        if (callback != null) {
            val viewId = cover.coverParams.viewId
            FinAppTrace.d("CoversManager", "onCoverViewScrollEvent $viewId ${event.actionIndex}")
            if (cover is CoverContainer) {
                val arg = JSONObject()
                    .put("viewId", viewId)
                    .put("scrollTop", cover.scrollY)
                    .toString()
                callback.notifySubscribeHandler("custom_event_onCoverViewScrollEvent", arg)
            }
        }
    }

    /**
     * When onLoad is set, it replaces the load notification entirely: it is called, width and
     * height are dropped, and nothing is sent to the callback.
     */
    fun onCoverImageLoad(coverImage: CoverImageView, width: Int, height: Int) {
        onLoad?.let {
            it()
            return
        }
        if (callback != null) {
            val viewId = coverImage.coverParams.viewId
            FinAppTrace.d(
                "CoversManager",
                "onCoverImageViewLoad $viewId, $width, $height"
            )
            val arg = JSONObject()
                .put("viewId", viewId)
                .put("width", width)
                .put("height", height)
                .toString()
            callback.notifySubscribeHandler("custom_event_onCoverImageViewLoad", arg)
        }
    }

    /**
     * Created on first parse and shared by every request kind.
     */
    private val gSon by lazy { Gson() }
}
