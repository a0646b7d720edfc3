package com.syvonix.lib.applet.ui.util

fun Int?.orZero(): Int = this ?: 0

fun Float?.orZero(): Float = this ?: 0f

fun Double?.orZero(): Double = this ?: 0.0

fun Long?.orZero(): Long = this ?: 0L

/**
 * A receiver and default of different number types meet at Number, e.g. a Double? with 1f.
 */
fun <T> T?.orDefault(default: T): T = this ?: default

/**
 * e.g. NaN with default 1 gives 1.0.
 */
fun Double.orDefaultIfNaN(default: Number): Double = if (isNaN()) default.toDouble() else this

/**
 * Null counts as below every bound, so a missing value fails a minimum check.
 */
fun Int?.isNullOrLessThan(value: Int): Boolean = this == null || this < value

/**
 * Compares the leading digits, so 404 and 40001 both start with 4.
 */
fun Int.startsWithNumber(number: Int): Boolean = toString().startsWith(number.toString())

/**
 * The same for a code given as text, e.g. a store error's errorCode; null starts with nothing.
 */
fun String?.startsWithNumber(number: Int): Boolean = this?.startsWith(number.toString()) == true
