/*
 * Extends Android's Paint with HTML-canvas-style state: separate fill and stroke colors or
 * shaders, a global opacity, font style, weight and family, and a text baseline. Setters only
 * record this state, and the font setters also rebuild a cached Typeface. None of it reaches the
 * underlying Paint until useFill, useStroke or useFillAndStroke copies it over, so one of these
 * must run right before each draw. reset restores the defaults and set copies all of it from
 * another CanvasPaint.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Color
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.Typeface
import com.syvonix.lib.applet.client.FinAppTrace
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class CanvasPaint : Paint() {

    private var fillShader: Shader? = null
    private var fillColor = Color.BLACK
    private var strokeShader: Shader? = null
    private var strokeColor = Color.BLACK
    /**
     * Global opacity on the 0..255 scale, multiplied into the color's alpha by scaledAlpha, or
     * used directly while a shader is active.
     */
    private var opacity = 255

    private var fontStyle = "normal"
    private var fontWeight = "normal"
    private var fontFamily = "sans-serif"
    private var fontTypeface: Typeface = Typeface.DEFAULT
    private var textBaseline = "normal"

    init {
        isAntiAlias = true
        strokeWidth = 1.4f
    }

    override fun reset() {
        // super.reset() also clears the anti-alias flag and the stroke width, so both are set
        // again to match init.
        super.reset()

        isAntiAlias = true
        strokeWidth = 1.4f

        fillShader = null
        fillColor = Color.BLACK
        opacity = 255

        strokeShader = null
        strokeColor = Color.BLACK

        fontStyle = "normal"
        fontWeight = "normal"
        fontFamily = "sans-serif"
        fontTypeface = Typeface.DEFAULT
        textBaseline = "normal"
    }

    /**
     * Copies canvas state only from another CanvasPaint, including its fontTypeface.
     */
    override fun set(src: Paint?) {
        super.set(src)
        if (src != null && src is CanvasPaint) {
            fillShader = src.fillShader
            fillColor = src.fillColor
            strokeShader = src.strokeShader
            strokeColor = src.strokeColor
            opacity = src.opacity

            fontStyle = src.fontStyle
            fontWeight = src.fontWeight
            fontFamily = src.fontFamily
            fontTypeface = src.fontTypeface
            textBaseline = src.textBaseline
        }
    }

    fun setFillShader(style: Shader) {
        this.fillShader = style
    }

    fun setStrokeShader(style: Shader) {
        this.strokeShader = style
    }

    /**
     * Choosing a color drops any fill shader so useFill applies the color; setFillShader, in turn,
     * leaves fillColor in place for later.
     */
    fun setFillColor(color: Int) {
        this.fillShader = null
        this.fillColor = color
    }

    fun setStrokeColor(color: Int) {
        this.strokeShader = null
        this.strokeColor = color
    }

    fun setOpacity(opacity: Int) {
        this.opacity =  opacity
    }

    /**
     * The value is the opacity itself, on the 0..255 scale ColorGetter and ColorSetter pass to
     * setOpacity.
     */
    fun setGlobalAlpha(alpha: Float) {
        setOpacity(alpha.toInt())
    }

    private fun createTypeface(): Typeface {
        // Only the exact values "bold" and "italic" select those styles; numeric weights such as
        // "700" give normal, and any family besides serif and monospace gives sans-serif.
        val bold = fontWeight == "bold"
        val baseTypeface = when (fontFamily) {
            "serif" -> Typeface.SERIF
            "monospace" -> Typeface.MONOSPACE
            else -> Typeface.SANS_SERIF
        }
        val style = if (fontStyle == "italic") {
            if (bold) Typeface.BOLD_ITALIC else Typeface.ITALIC
        } else {
            if (bold) Typeface.BOLD else Typeface.NORMAL
        }
        return Typeface.create(baseTypeface, style)
    }

    fun setFontStyle(style: String) {
        this.fontStyle = style
        fontTypeface = createTypeface()
    }

    fun setFontWeight(weight: String) {
        this.fontWeight = weight
        fontTypeface = createTypeface()
    }

    fun setFontFamily(family: String) {
        this.fontFamily = family
        fontTypeface = createTypeface()
    }

    /**
     * Shifts y so text drawn on Android's alphabetic baseline lands on the requested one, with
     * ascent negative. For example, ascent -20, descent 5 and y 100 give top 120, middle 107.5 and
     * bottom 95. The metrics come from the current text size and typeface, so set those first;
     * "normal" and unknown values return y unchanged.
     */
    fun adjustBaseline(y: Float): Float {
        FinAppTrace.d(
            "MyPaint",
            "getTextBaselineYOf(leading=${fontMetrics.leading}, top=${fontMetrics.top}, ascent=${fontMetrics.ascent}, descent=${fontMetrics.descent}, bottom=${fontMetrics.bottom}) "
        )

        //['alphabetic', 'top', 'hanging', 'middle', 'ideographic', 'bottom']
        return when (textBaseline) {
            "alphabetic" -> y // by default
            "hanging", "top" -> y - fontMetrics.ascent
            "middle" -> y - (fontMetrics.ascent + fontMetrics.descent) / 2  //基准线平均分割内容
            "ideographic", "bottom" -> y - fontMetrics.descent  //在该模式下，小写字母"d"的底端与bottom模式的基线对齐
            else -> y
        }
    }

    fun setTextBaseline(baseline: String) {
        this.textBaseline = baseline
    }

    private fun Int.scaledAlpha(): Int {
        // Example: opacity 128 on a color whose alpha is 128 gives 128/255*128, about 64; the
        // result is clamped to 0..255.
        return max(0, min(255, (opacity / 255f * Color.alpha(this)).roundToInt()))
    }

    fun useFill(): CanvasPaint {
        style = Style.FILL
        color = fillColor
        shader = fillShader
        typeface = fontTypeface
        // Assigned after color, because setting color also overwrites alpha; with a shader only
        // opacity applies, since the color itself is not painted.
        alpha = if (fillShader != null) opacity else fillColor.scaledAlpha()

        return this@CanvasPaint
    }

    fun useStroke(): CanvasPaint {
        style = Style.STROKE
        color = strokeColor
        shader = strokeShader
        typeface = fontTypeface
        alpha = if (strokeShader != null) opacity else strokeColor.scaledAlpha()

        return this@CanvasPaint
    }

    fun useFillAndStroke(): CanvasPaint {
        // Keeps the color and typeface left by the last useFill or useStroke, drops any shader and
        // applies opacity as the alpha without scaling.
        style = Style.FILL_AND_STROKE
        shader = null
        alpha = opacity

        return this@CanvasPaint
    }

    companion object
}
