/*
 * Reads the host app's own PackageInfo and returns its version name and code as text.
 */
package com.syvonix.lib.applet.utils

import android.content.Context
import android.content.pm.PackageInfo
import android.os.Build

/**
 * The host app's version; null when the package can't be read.
 */
object AppVersionUtils {

    @JvmStatic
    fun getAppVersionName(context: Context): String? = getPackageInfo(context)?.versionName

    @JvmStatic
    fun getAppVersionCode(context: Context): String? {
        val info = getPackageInfo(context) ?: return null
        // From Android 9, longVersionCode also holds the major version in its top 32 bits. Before
        // that, the int versionCode is all there is.
        val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            info.versionCode.toLong()
        }
        return code.toString()
    }

    private fun getPackageInfo(context: Context): PackageInfo? {
        return try {
            // Any failure, such as an unreadable package, yields null instead of an exception.
            context.packageManager.getPackageInfo(context.packageName, 0)
        } catch (e: Exception) {
            null
        }
    }
}
