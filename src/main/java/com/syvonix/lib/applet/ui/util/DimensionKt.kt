/*
 * Converts between dp, sp and pixels using the display metrics of a Context; the View overloads
 * delegate to the view's context.
 */
package com.syvonix.lib.applet.ui.util

import android.content.Context
import android.view.View

fun Context.dip(dip: Int): Int {
    val r = resources
    // Truncates toward zero, e.g. 10 dip at density 2.75 gives 27.5 and returns 27.
    return (dip * r.displayMetrics.density).toInt()
}

fun Context.px2dip(pixels: Int): Float {
    val metrics = resources.displayMetrics
    return pixels / metrics.density
}


fun Context.px2sp(pixels: Int): Float {
    val metrics = resources.displayMetrics
    // scaledDensity includes the user's font scale, so the result changes with the system font
    // size setting.
    return pixels / metrics.scaledDensity
}

fun Context.dip(dip: Float): Int {
    val r = resources
    return (dip * r.displayMetrics.density).toInt()
}

fun View.px2sp(pixels: Int): Float {
    return context.px2sp(pixels)
}

fun View.dip(dip: Int): Int {
    return context.dip(dip)
}

fun View.dip(dip: Float): Int {
    return context.dip(dip)
}
