/*
 * Draws a rounded-square outline in a fixed 84dp box and moves a dot bitmap around it without
 * stopping. The init block builds the path once, measures its length and starts a repeating
 * animator. The animator stores its 0..1 value in progress and invalidates the view. onDraw turns
 * progress into a distance along the path, reads the position and tangent there, rotates to the
 * tangent and draws the dot centred on that point. Detaching cancels the animator and attaching
 * starts it again.
 */
package com.syvonix.lib.applet.modules.appletloadinglayout

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.util.AttributeSet
import android.view.View

import androidx.core.content.ContextCompat

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.ui.util.dip

internal class FinAppletLoadingView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Fraction of the loop travelled, from 0 to 1; written by the animator listener and read by
     * onDraw.
     */
    private var progress: Float = 0.toFloat()

    private val paint: Paint
    /**
     * These private values shadow View's width and height inside this class, so measuring and path
     * building use the fixed 84dp, not the laid-out size.
     */
    private val width: Int
    private val height: Int
    private val path: Path
    private val pathMeasure: PathMeasure
    /**
     * Full loop length, measured once; onDraw multiplies it by progress.
     */
    private val length: Float
    /**
     * Output arrays for getPosTan, reused on every frame instead of being allocated in onDraw.
     */
    private val position: FloatArray
    private val tangent: FloatArray
    private val dotBitmap: Bitmap
    private val animator: ValueAnimator

    init {
        val strokeWidth = context.dip(1f).toFloat()
        // Half the stroke width; inset by it so the 1dp stroke lies inside the margin instead of
        // straddling it.
        val offset = strokeWidth / 2
        // Corner radius, drawn as a quadratic curve at each corner.
        val fillet = context.dip(7f)
        paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = strokeWidth.toFloat()
        paint.color = ContextCompat.getColor(context, R.color.color_ebeced)
        width = context.dip(84f)
        height = context.dip(84f)
        val margin = context.dip(10f)
        path = Path()
        // Goes clockwise from just after the top-left corner. At density 1 (margin 10, offset 0.5,
        // fillet 7) it starts at (17.5, 10.5), and the top edge ends at x = 84 - 10 - 0.5 - 7 =
        // 66.5.
        path.moveTo(margin.toFloat() + offset.toFloat() + fillet.toFloat(), margin.toFloat() + offset.toFloat())
        path.lineTo(width.toFloat() - margin.toFloat() - offset.toFloat() - fillet.toFloat(), margin.toFloat() + offset.toFloat())
        path.quadTo(
            width.toFloat() - margin.toFloat(), 0f + margin.toFloat(),
            width.toFloat() - margin.toFloat() - offset.toFloat(), margin.toFloat() + offset.toFloat() + fillet.toFloat()
        )
        path.lineTo(width.toFloat() - margin.toFloat() - offset.toFloat(), height.toFloat() - margin.toFloat() - offset.toFloat() - fillet.toFloat())
        path.quadTo(
            width.toFloat() - margin.toFloat() - offset.toFloat(), height.toFloat() - margin.toFloat() - offset.toFloat(),
            width.toFloat() - margin.toFloat() - offset.toFloat() - fillet.toFloat(), height.toFloat() - margin.toFloat() - offset.toFloat()
        )
        path.lineTo(margin.toFloat() + offset.toFloat() + fillet.toFloat(), height.toFloat() - margin.toFloat() - offset.toFloat())
        path.quadTo(
            margin.toFloat() + offset.toFloat(), height.toFloat() - margin.toFloat() - offset.toFloat(),
            margin.toFloat() + offset.toFloat(), height.toFloat() - margin.toFloat() - offset.toFloat() - fillet.toFloat()
        )
        path.lineTo(margin.toFloat() + offset.toFloat(), margin.toFloat() + offset.toFloat() + fillet.toFloat())
        path.quadTo(
            margin.toFloat() + offset.toFloat(), margin.toFloat() + offset.toFloat(),
            margin.toFloat() + offset.toFloat() + fillet.toFloat(), margin.toFloat() + offset.toFloat()
        )
        pathMeasure = PathMeasure()
        // Not force-closed, but the last curve ends at the start point, so length covers the whole
        // loop.
        pathMeasure.setPath(path, false)
        length = pathMeasure.length

        animator = ValueAnimator.ofFloat(0f, 1f)
        animator.addUpdateListener { valueAnimator ->
            progress = valueAnimator.animatedValue as Float
            invalidate()
        }
        // 1000 * 1.2 gives 1200 ms per lap.
        animator.duration = (1000 * 1.2).toLong()
        // Repeats until cancelled in onDetachedFromWindow.
        animator.repeatCount = ValueAnimator.INFINITE
        animator.start()
        position = FloatArray(2)
        tangent = FloatArray(2)
        dotBitmap = BitmapFactory.decodeResource(resources, R.drawable.fin_applet_ic_applet_loading_dot)
    }

    /**
     * EXACTLY takes the parent's size, AT_MOST caps 84dp at the parent's limit (for example 60px
     * if the limit is 60), and UNSPECIFIED uses 84dp.
     */
    private fun measureWidth(widthMeasureSpec: Int): Int {
        val specMode = View.MeasureSpec.getMode(widthMeasureSpec)
        val specSize = View.MeasureSpec.getSize(widthMeasureSpec)
        val w: Int
        when (specMode) {
            View.MeasureSpec.EXACTLY -> w = specSize
            View.MeasureSpec.AT_MOST -> w = width.coerceAtMost(specSize)
            else -> w = width
        }
        return w
    }

    private fun measureHeight(heightMeasureSpec: Int): Int {
        val specMode = View.MeasureSpec.getMode(heightMeasureSpec)
        val specSize = View.MeasureSpec.getSize(heightMeasureSpec)
        val h: Int
        when (specMode) {
            View.MeasureSpec.EXACTLY -> h = specSize
            View.MeasureSpec.AT_MOST -> h = height.coerceAtMost(specSize)
            else -> h = height
        }
        return h
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The rotation below must not leak into later drawing, so it is undone by restore.
        canvas.save()
        canvas.translate(0f, 0f)

        // The outline is drawn before rotating, so it stays upright.
        canvas.drawPath(path, paint)

        // For example, progress 0.25 puts the dot a quarter of the way round, measured from the
        // start point.
        pathMeasure.getPosTan(length * progress, position, tangent)
        // atan2 of the tangent gives the travel direction in radians, converted to degrees.
        // Rotating about the dot's point turns the dot in place.
        val degrees = (Math.atan2(tangent[1].toDouble(), tangent[0].toDouble()) * 180.0 / Math.PI).toFloat()
        canvas.rotate(degrees, position[0], position[1])

        // Centres the bitmap on the path point. The bitmap size is an Int, so halving it drops any
        // odd pixel before the float subtraction.
        val x = position[0] - dotBitmap.width / 2
        val y = position[1] - dotBitmap.height / 2
        canvas.drawBitmap(dotBitmap, x, y, paint)

        canvas.restore()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // After a cancel isStarted is false, so reattaching restarts the animation; an animator
        // that is still running is left alone.
        if (!animator.isStarted) {
            animator.start()
        }
    }

    override fun onDetachedFromWindow() {
        // Stops the updates, so invalidate is no longer called on a detached view.
        animator.cancel()
        super.onDetachedFromWindow()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec))
    }
}
