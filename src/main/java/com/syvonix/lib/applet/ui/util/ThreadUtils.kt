package com.syvonix.lib.applet.ui.util

import android.os.Looper

/**
 * Checks whether you are currently running on the main thread.
 *
 * @return `true` if you are currently running on the main thread, `false` otherwise.
 */
fun isMainThread(): Boolean = Looper.getMainLooper().thread === Thread.currentThread()

inline fun <T> containsItem(item: T?, vararg ts: T): Boolean {
    // A null item always gives false, even if ts holds null; other items are compared with equals.
    if (item == null) {
        return false
    }

    var isContains = false

    for (i in ts) {
        if (i == item) {
            isContains = true
            break
        }
    }

    return isContains
}

/**
 * An unchecked cast: a wrong T is not caught here but fails where the result is used.
 */
@Suppress("UNCHECKED_CAST")
fun <T> Any.justAs(): T {
    return this as T
}

/**
 * castTo<T>(any) is any.justAs<T>().
 */
fun <T> castTo(any: Any): T = any.justAs()
