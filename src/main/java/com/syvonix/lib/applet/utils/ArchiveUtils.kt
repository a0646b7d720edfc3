/*
 * Builds archive locations under the applet storage dir, one folder per store and appId. No
 * directories are created here.
 */
package com.syvonix.lib.applet.utils

import android.content.Context
import java.io.File

/**
 * Downloaded archives: `<appArchiveDir>/<appType>/<version>/<fileMd5>/<appId|package>.zip`.
 */
object ArchiveUtils {

    @JvmStatic
    fun getAppArchiveDir(context: Context, storeName: String, appId: String): File {
        return File(File(File(StorageUtil.getAppletDir(context), storeName), "archives"), appId)
    }

    @JvmStatic
    fun getArchivePath(
        context: Context,
        storeName: String,
        appId: String,
        appType: String,
        version: String,
        fileMd5: String
    ): String {
        // Store "demo", app "a1", type "release", version "1.0.2" and md5 "abc" give
        // <appletDir>/demo/archives/a1/release/1.0.2/abc.
        return File(getAppArchiveDir(context, storeName, appId), "$appType/$version/$fileMd5").absolutePath
    }
}
