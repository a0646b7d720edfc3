/*
 * Finishes a local applet load after extraction. On success it first clears the applet's source
 * directory unless appletUseCache is true. It then copies results into archivePath: with no
 * packages, the original archive becomes "<appId>.zip" there and appDir is removed; with packages,
 * each named file is copied from appDir. The launch action runs next in both cases. Failure or
 * cancellation removes appDir and reports the unzip failure resource.
 */
package com.syvonix.lib.applet.client

import android.util.Log
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.ui.util.isFalse
import com.syvonix.lib.applet.utils.FileUtils
import com.syvonix.lib.applet.utils.StorageUtil
import com.syvonix.lib.applet.utils.UnzipListener
import java.io.File

/**
 * archivePath is the destination folder for copied archives, and appDir is the folder holding the
 * extracted files.
 */
internal class UnzipAppletListener(
    private val parent: UnzipAppletAction,
    private val archivePath: String,
    private val appDir: String,
    private val appletFile: File
) : UnzipListener {

    override fun onSuccess() {
        Log.d("FinAppManager", "unzip success")
        // A null or false appletUseCache both delete the source directory for this store,
        // framework version and appId.
        if (parent.appletUseCache != true) {
            val fileDir = StorageUtil.getMiniAppSourceDir(
                parent.manager.application,
                parent.appInfo.finStoreConfig.storeName,
                parent.appInfo.frameworkVersion,
                parent.appId
            )
            FileUtils.deleteFile(fileDir.absolutePath)
        }
        val packages = parent.appInfo.packages
        if (packages.isNullOrEmpty()) {
            // 普通小程序
            val path = "$archivePath/${parent.appId}.zip"
            // The original archive is first copied into appDir as app.zip, and then from there to
            // its final path.
            val appTempZip = File(appDir, "app.zip")
            FileUtils.copyFile(appletFile.absolutePath, appTempZip.absolutePath)
            val archiveFile = File(path)
            // An existing archive is kept only when reuse is allowed by isFalse.
            if (!archiveFile.exists() || isFalse(
                    parent.appletUseCache
                )
            ) {
                Log.d("FinAppManager", "copy ${appTempZip.absolutePath}")
                FileUtils.copyFile(appTempZip.absolutePath, path)
            }
            FileUtils.deleteFile(appDir)
            // appPath is set before launching, so the appInfo sent over IPC carries the new
            // archive location.
            parent.appInfo.appPath = path
            parent.launchApplet()
        } else {
            // 按包加载小程序
            packages.forEach { ite ->
                val pkgPath = "$archivePath/${ite.filename}"
                // A package file already present in archivePath is overwritten only when
                // isFalse(appletUseCache) returns true.
                if (!File(pkgPath).exists() || isFalse(parent.appletUseCache)) {
                    Log.d("FinAppManager", "copy $appDir/${ite.filename}")
                    FileUtils.copyFile("$appDir/${ite.filename}", pkgPath)
                }
            }
            parent.launchApplet()
        }
    }

    fun onProgress(percent: Int) {
    }

    override fun onStarted() {
    }

    override fun onFailure(errorMessage: String?) {
        // appDir is deleted before the failure is reported, so no partial extraction remains
        // there.
        FileUtils.deleteFile(appDir)
        parent.onFailure(R.string.fin_applet_unzip_failed)
    }

    fun onCancelled() {
        FileUtils.deleteFile(appDir)
        parent.onFailure(R.string.fin_applet_unzip_failed)
    }
}
