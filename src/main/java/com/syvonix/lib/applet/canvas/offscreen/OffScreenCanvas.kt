/*
 * Draws into a private ARGB_8888 bitmap of the given size and serves as a CanvasHost backed by an
 * OffscreenCanvasContext. requestDraw clears the bitmap, has that context replay its drawing into
 * this canvas, then passes the result to an overlay that can mirror it on the activity. The
 * overlay adds an ImageView to the decor view and finds it again by tag. The Context is held
 * weakly, so getContext fails once it has been collected.
 */
package com.syvonix.lib.applet.canvas.offscreen

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import com.syvonix.lib.applet.canvas.CanvasHost
import com.syvonix.lib.applet.canvas.draw.clearCanvas
import com.syvonix.lib.applet.ui.util.dp2pixels
import java.lang.ref.WeakReference

class OffScreenCanvas(private val canvasId: String, context: Context, width: Int, height: Int) :
    Canvas(), CanvasHost {

    companion object {
        /**
         * Tag used to find the overlay ImageView anywhere in the decor view tree, so an activity
         * gets at most one.
         */
        private const val DISPLAY_VIEW_TAG = "FIN_OFFSCREEN_CANVAS_DISPLAY_TAG"
    }

    // Overlay that mirrors the offscreen bitmap on top of the activity; currently always disabled.
    private object OffscreenDisplay {
        /**
         * addDisplayView and updateDisplay both return at once while this is false.
         */
        private val isEnabled: Boolean
            get() {
                return false
            }

        fun setEnabled(enabled: Boolean) {

        }

        private fun findDisplayView(activity: Activity): ImageView? {
            return activity.window.decorView.findViewWithTag<ImageView>(DISPLAY_VIEW_TAG)
        }

        private fun hasDisplayView(activity: Activity): Boolean {
            return findDisplayView(activity) != null
        }

        fun addDisplayView(activity: Activity) {
            if (!isEnabled) {
                return
            }

            // Stops a second overlay being added when the canvas is created again in the same
            // activity.
            if (hasDisplayView(activity)) {
                return
            }

            val context = activity

            val imageView = ImageView(context)
            imageView.tag = DISPLAY_VIEW_TAG

            // Gives the overlay a dashed border: 1dp wide, with 4dp dashes and 2dp gaps.
            val gd = GradientDrawable()
            gd.setStroke(
                imageView.context.dp2pixels(1),
                0xffcccccc.toInt(),
                imageView.context.dp2pixels(4).toFloat(),
                imageView.context.dp2pixels(2).toFloat()
            )

            imageView.background = gd

            // Requires the decor view to be a FrameLayout; otherwise the cast throws
            // ClassCastException.
            val rootView = activity.window.decorView as FrameLayout
            rootView.addView(
                imageView,
                FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER
                )
            )
        }

        fun updateDisplay(canvasContext: OffscreenCanvasContext) {
            if (!isEnabled) {
                return
            }

            // The drawing context must come from an Activity, or the cast throws.
            val activity = canvasContext.context as Activity
            if (!hasDisplayView(activity)) {
                return
            }

            val displayView = findDisplayView(activity)
            displayView?.let {
                // Shows the live drawing bitmap, not the copy that getBitmap returns.
                it.setImageBitmap((canvasContext.iCanvas as OffScreenCanvas).drawingBitmap)
            }
        }
    }

    /**
     * Weak, so the canvas does not keep a finished Activity alive.
     */
    private val contextRef: WeakReference<Context> = WeakReference(context)

    /**
     * Built with this canvas before drawingBitmap is assigned, because properties initialize in
     * declaration order.
     */
    private val offscreenContext = OffscreenCanvasContext(this)

    /**
     * Width and height must be positive, or createBitmap throws IllegalArgumentException.
     */
    private val drawingBitmap: Bitmap = Bitmap.createBitmap(
        width,
        height,
        Bitmap.Config.ARGB_8888
    )

    init {
        // Makes every draw call on this Canvas write into drawingBitmap.
        setBitmap(drawingBitmap)

        OffscreenDisplay.setEnabled(false)
        // The cast runs even while the overlay is off, so the context passed in must be an
        // Activity.
        OffscreenDisplay.addDisplayView(context as Activity)
    }

    override fun getBitmap(): Bitmap {
        // Returns an immutable bitmap made from the drawing bitmap, so callers cannot draw on the
        // live target.
        return Bitmap.createBitmap(drawingBitmap)
    }

    override fun getContext(): Context {
        val context = contextRef.get()
        if (context == null) {
            throw IllegalStateException("Do not use a destroyed Canvas")
        } else {
            return context
        }
    }

    /**
     * The canvas is cleared first so that the previous frame does not show beneath the redrawn
     * content.
     */
    override fun requestDraw() {
        clearCanvas(this)
        offscreenContext.draw(this)
        OffscreenDisplay.updateDisplay(canvasContext)
    }

    override val canvasContext: OffscreenCanvasContext
        get() = offscreenContext

    override fun clear() {
        clearCanvas(this)
    }

    override fun getCanvasId(): String {
        return canvasId
    }
}
