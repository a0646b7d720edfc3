package com.syvonix.lib.applet.utils

import android.content.Context
import java.io.File

object AppletLaunchUtils {

    /**
     * The framework counts as loaded once its folder holds files; the applet folder may still be
     * empty then (split applets fetch their packages later).
     */
    @JvmStatic
    fun isFrameworkLoaded(context: Context, appletPath: String, frameworkPath: String): Boolean {
        // list() is null when the folder is missing or unreadable, which gives false.
        return File(frameworkPath).list()?.isNotEmpty() == true
    }
}
