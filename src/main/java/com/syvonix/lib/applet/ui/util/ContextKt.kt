/*
 * Context extensions for reading screen metrics, orientation, status bar height and declared
 * permissions, converting dp to pixels, showing toasts and applying activity transitions.
 * Density-based values come from the context's current resources, so they follow that context's
 * configuration.
 */
@file:JvmName("ContextKt")

package com.syvonix.lib.applet.ui.util

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.util.DisplayMetrics
import android.view.WindowManager
import com.syvonix.lib.applet.main.FinAppHomeActivity

internal val Context.density: Float
    get() {
        return resources.displayMetrics.density
    }

fun Context.getStatusBarHeight(): Int {
    var result = 0
    // Looks up the platform dimen by name; if the resource is not found the id is 0, and the
    // height stays 0.
    val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
    if (resourceId > 0) {
        result = resources.getDimensionPixelSize(resourceId)
    }
    return result
}

fun Context.getScreenOrientation(): Int {
        // The applet home activity reports its container's orientation; any other context uses its
        // configuration, falling back to portrait when that is null.
        return if (this is FinAppHomeActivity) {
            this.finAppletContainer.getScreenOrientation()
        } else {
            resources?.configuration?.orientation ?: Configuration.ORIENTATION_PORTRAIT
        }
}

val Context.windowHeight: Int
    get() {
        val dm = DisplayMetrics()
        (getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getRealMetrics(dm)
        return dm.heightPixels
    }

val Context.windowWidth: Int
    get() {
        val dm = DisplayMetrics()
        (getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getRealMetrics(dm)
        return dm.widthPixels
    }

/**
 * 在主线程Toast
 */
fun Context.toastOnUiThread(stringRes: Int) {
    runOnUiThread {
        showToast(stringRes)
    }
}

/**
 * 在主线程Toast
 */
fun Context.toastOnUiThread(message: CharSequence) {
    runOnUiThread {
        showToast(message)
    }
}

fun Context.overridePendingTransition(enterAnim: Int, exitAnim: Int) {
    // For non-Activity contexts this does nothing.
    if (this is Activity) overridePendingTransition(enterAnim, exitAnim)
}

fun Context.dp2pixels(dp: Number): Int {
    val density = resources.displayMetrics.density
    // The result is truncated, e.g. 1.5 dp at density 3.0 gives 4.5 and returns 4.
    return (dp.toFloat() * density).toInt()
}

fun Number.dp2px(context: Context): Int = context.dp2pixels(this)

fun Context.isPermissionDeclared(permission: String): Boolean {
    val info = packageManager.getPackageInfo(
        packageName,
        PackageManager.GET_PERMISSIONS
    )
    // A package that requests no permissions has null requestedPermissions, which yields false.
    return info.requestedPermissions?.contains(permission) ?: false
}
