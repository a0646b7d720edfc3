/*
 * Shows a cover's label in a single TextView that fills the cover. bindCoverParams maps the
 * label's wrapping, ellipsis, size, letter spacing, alignment, colour and weight onto the view. It
 * then calls applyLineSpacing, which takes the requested line height and caps it with
 * getMaxLineHeight: the cover's box height divided by the number of lines the current text needs
 * at the box width.
 */
package com.syvonix.lib.applet.bridge.components.cover

import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.text.TextUtils
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams
import com.syvonix.lib.applet.ui.util.dp2pixels
import com.syvonix.lib.applet.ui.util.getTextLineCount
import com.syvonix.lib.applet.ui.util.orZero
import com.syvonix.lib.applet.utils.ColorUtils

class TextCoverAdapter(context: Context, iCover: Cover<TextCoverAdapter>, coverView: FrameLayout) :
    BaseCoverAdapter(context, iCover, coverView) {

    private val textView = lazy {
        TextView(context).apply {
            maxLines = 1
        }
    }

    companion object {
    }

    /**
     * Returns null when there is no position, the box has zero width or height, the text needs no
     * lines, or the padding leaves a negative height. Example: a 100 px high box with no padding
     * and 2 lines gives 50 px.
     */
    private fun getMaxLineHeight(): Int? {
        val position = getCover().coverParams.position ?: return null
        val width = context.dp2pixels(position.width.orZero())
        val height = context.dp2pixels(position.height.orZero())
        if (width < 1 || height < 1) return null
        val paddingTop = getTextView().paddingTop
        val paddingBottom = getTextView().paddingBottom
        val lineCount = getTextView().getTextLineCount(width)
        FinAppTrace.d("CoverViewAdapter", "getMaxLineHeight lineCount: $lineCount")
        if (lineCount < 1) return null
        val lineHeight = (height - paddingTop - paddingBottom) / lineCount
        if (lineHeight < 0) return null
        return lineHeight
    }

    override fun attachTo(contentView: FrameLayout) {
        contentView.addView(
            getTextView(),
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
    }

    override fun bindCoverParams(coverParams: CoverParams) {
        // Font padding is turned off so line heights follow the font metrics used in
        // applyLineSpacing.
        getTextView().includeFontPadding = false
        // Without a label the view keeps its previous settings.
        getCover().coverParams.label?.let { label ->
            getTextView().text = label.content ?: ""
            if ("nowrap" == label.whiteSpace) {
                getTextView().isSingleLine = true
                getTextView().maxLines = 1
            } else {
                getTextView().isSingleLine = false
                getTextView().maxLines = Int.MAX_VALUE
            }
            if ("ellipsis" == label.lineBreak) {
                getTextView().ellipsize = TextUtils.TruncateAt.END
            } else {
                getTextView().ellipsize = null
            }
            // The setter takes sp, while the getter below returns pixels; the check keeps a zero
            // font size from being divided by.
            getTextView().textSize = label.fontSize.orZero().toFloat()
            if (getTextView().textSize > 0) {
                // Letter spacing is converted to ems: 2 with font size 16 gives 0.125.
                getTextView().letterSpacing =
                    label.letterSpacing.orZero().toFloat() / label.fontSize.orZero().toFloat()
            }
            val gravity = toGravity(label.textAlign)
            getTextView().gravity = gravity
            (getTextView().layoutParams as FrameLayout.LayoutParams).gravity = gravity
            getTextView().setTextColor(ColorUtils.parseColor(label.color))
            getTextView().typeface = if ("bold" == label.fontWeight) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            applyLineSpacing(label.lineHeight)
        }
    }

    /**
     * Null or unknown values fall back to START.
     */
    private fun toGravity(text: String?): Int {
        return when (text) {
            "center" -> Gravity.CENTER
            "right" -> Gravity.END
            "left" -> Gravity.START
            else -> Gravity.START
        }
    }

    /**
     * maxHeight is in dp; this must run after the text and size are set, because getMaxLineHeight
     * measures the current text.
     */
    private fun applyLineSpacing(maxHeight: Double?) {
        if (Build.VERSION.SDK_INT >= 28) {
            // Keeps fallback fonts from making lines taller than the computed height.
            getTextView().setFallbackLineSpacing(false)
        }
        val spacingExtra = getTextView().lineSpacingExtra
        val lineSpacingMultiplier = getTextView().lineSpacingMultiplier
        val fontHeight = getTextView().paint.getFontMetricsInt(null)
        var newlineHeight = maxHeight?.let { context.dp2pixels(it) }.orZero()
        // Without a usable box the requested height is its own limit.
        val limitHeight = getMaxLineHeight() ?: newlineHeight
        if (newlineHeight > limitHeight) {
            newlineHeight = limitHeight
        }
        FinAppTrace.d(
            "CoverViewAdapter",
            "newlineHeight: $newlineHeight, maxLineHeight: $limitHeight " +
                    "spacingExtra: $spacingExtra, lineSpacingMultiplier: $lineSpacingMultiplier, fontHeight: $fontHeight"
        )
        // With a font height of 20 px, a multiplier of 1.0 and a target of 30 px, 10 px are added.
        // A result of zero or less leaves the current spacing as it is, so lines are never made
        // shorter than the font.
        val add = newlineHeight - fontHeight * lineSpacingMultiplier
        if (add > 0) {
            FinAppTrace.d(
                "CoverViewAdapter",
                "setLineSpacing add: $add, lineSpacingMultiplier: $lineSpacingMultiplier"
            )
            getTextView().setLineSpacing(add, lineSpacingMultiplier)
        }
    }

    private fun getTextView(): TextView {
        return textView.value
    }


}
