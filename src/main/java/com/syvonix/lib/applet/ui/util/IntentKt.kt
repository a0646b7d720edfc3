/*
 * Builds an explicit intent for cls with string extras. A null value is still put under its name.
 */
package com.syvonix.lib.applet.ui.util

import android.content.Context
import android.content.Intent

fun createIntent(context: Context, cls: Class<*>, vararg extras: Pair<String, String?>): Intent {
    val intent = Intent(context, cls)
    extras.forEach { (name, value) -> intent.putExtra(name, value) }
    return intent
}
