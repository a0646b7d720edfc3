package com.syvonix.lib.applet.utils

import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.main.AppletManager
import java.io.File

/**
 * A path relative to the applet's root, as "./images/a.png" or "../images/a.png".
 */
fun String.isRelativePath(): Boolean = startsWith("./") || startsWith("../")

/**
 * The file's absolute path in the running applet's source; "." and ".." steps are dropped, so
 * the path stays inside the source.
 */
fun String.toSourcePath(): String {
    val appConfig = AppletManager.AppConfigManager.getAppConfig()
    // Throws IllegalStateException when no applet activity is running.
    val activity = checkNotNull(FinAppProcessClient.getAppletProcessActivity())
    // e.g. "../images/./a.png" becomes "images/a.png" under the source folder.
    val relative = split('/').filter { it.isNotEmpty() && it != "." && it != ".." }.joinToString(File.separator)
    return File(appConfig.getMiniAppSourcePath(activity), relative).absolutePath
}

/**
 * Copies the file at this path to path; null when it does not exist or can't be copied.
 */
fun String.writeToFile(path: String): File? {
    if (!File(this).isFile || !FileUtils.copyFile(this, path)) {
        return null
    }
    return File(path)
}
