package com.syvonix.lib.applet.ui.util

import android.text.Layout
import android.text.StaticLayout
import android.view.View
import android.widget.EditText
import android.widget.TextView

/**
 * The line the cursor is on, counted from 1.
 */
fun getCursorLine(editText: EditText): Int {
    val layout = editText.layout ?: return 1
    // Without a selection selectionStart is -1, read as offset 0.
    return layout.getLineForOffset(editText.selectionStart.coerceAtLeast(0)) + 1
}

/**
 * How many lines the text takes when laid out in width pixels, paddings included.
 */
fun TextView.getTextLineCount(width: Int): Int {
    val textWidth = width - paddingLeft - paddingRight
    // Too narrow for any text gives 0 lines; StaticLayout is never built with a width below 1.
    if (textWidth <= 0) {
        return 0
    }
    @Suppress("DEPRECATION")
    val layout = StaticLayout(
        text ?: "", paint, textWidth, Layout.Alignment.ALIGN_NORMAL,
        lineSpacingMultiplier, lineSpacingExtra, includeFontPadding
    )
    return layout.lineCount
}

fun View.isVisible(): Boolean = visibility == View.VISIBLE
