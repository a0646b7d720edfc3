/*
 * Null-aware Boolean checks in which null counts as neither true nor false.
 */
package com.syvonix.lib.applet.ui.util

fun isFalse(b: Boolean?): Boolean {
    return b == false
}

fun isNotFalse(b: Boolean?): Boolean {
    return b != false
}

fun isNotTrue(b: Boolean?): Boolean {
    return b != true
}
