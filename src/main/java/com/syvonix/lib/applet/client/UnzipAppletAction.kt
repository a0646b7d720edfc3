/*
 * Extracts a local applet archive before launch. It resolves the applet's root directory, creates
 * it if missing, and unzips the file at appletPath with the password into a per-applet temporary
 * cache folder. UnzipAppletListener handles the rest. A null appletPath skips all of this and
 * reports the unzip failure resource right away.
 */
package com.syvonix.lib.applet.client

import android.content.Context
import android.util.Log
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.utils.StorageUtil
import com.syvonix.lib.applet.utils.ZipUtils
import java.io.File

internal class UnzipAppletAction(
    val manager: FinAppManager,
    private val appletPath: String?,
    val onFailure: StartLocalAppletFailureHandler,
    val appInfo: FinAppInfo,
    private val context: Context,
    val appId: String,
    private val appletPassword: String,
    val appletUseCache: Boolean?,
    val launchApplet: LaunchAppletAction
) : () -> Unit {


    override fun invoke() {
        Log.d("FinAppManager", "unzipApplet")
        appletPath?.also { path ->
            val appletFile = File(path)
            val appDir = StorageUtil.getMiniAppRootDir(
                manager.application,
                appInfo
            ).absolutePath

            val targetDir = File(appDir)
            // If mkdirs throws, the exception is only printed and extraction still goes ahead.
            if (!targetDir.exists()) {
                try {
                    targetDir.mkdirs()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // Temporary directory the archive is extracted into
            val cacheTmpDir = "${context.cacheDir}/temp/$appId"

            // The listener receives appDir as its destination folder and cacheTmpDir as the folder
            // holding the extracted files.
            ZipUtils.unzip(
                appletFile.path,
                cacheTmpDir,
                appletPassword,
                listener = UnzipAppletListener(this, appDir, cacheTmpDir, appletFile)
            )
        } ?: onFailure(R.string.fin_applet_unzip_failed)
    }
}
