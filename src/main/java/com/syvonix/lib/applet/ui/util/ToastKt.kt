/*
 * Short toasts from any Context, by string resource or by text. Java callers reach them as static
 * methods of ToastKt.
 */
@file:JvmName("ToastKt")

package com.syvonix.lib.applet.ui.util

import android.content.Context
import android.widget.Toast
import androidx.annotation.StringRes

fun Context.showToast(@StringRes stringRes: Int) {
    Toast.makeText(this, stringRes, Toast.LENGTH_SHORT).show()
}

fun Context.showToast(message: CharSequence) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}
