package com.syvonix.lib.applet.download

import android.content.Context
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.ui.util.MainHandler
import com.syvonix.lib.applet.ui.util.doAsync
import com.syvonix.lib.applet.utils.FileUtils
import com.syvonix.lib.applet.utils.StorageUtil
import com.syvonix.lib.applet.utils.ZipUtils

/**
 * The framework that local applets run on (store "localApplets", version "0.0.0"), unzipped from
 * the archive the host app ships.
 */
object FrameworkDownloader {

    private fun getFrameworkDir(context: Context) =
        StorageUtil.getFrameworkDir(context, FinStoreConfig.storeNameOf("localApplets"), "0.0.0")

    fun isFrameworkReady(context: Context): Boolean = getFrameworkDir(context).list()?.isNotEmpty() == true

    /**
     * Replaces the framework with the archive's content; the callback hears on the main thread
     * whether it worked.
     */
    fun unzipFramework(context: Context, frameworkPath: String, callback: (Boolean) -> Unit) {
        doAsync {
            val frameworkDir = getFrameworkDir(context)
            FileUtils.deleteFile(frameworkDir.absolutePath)
            val success = ZipUtils.unzip(frameworkPath, frameworkDir.absolutePath, null)
            MainHandler.getHandler().post { callback(success) }
        }
    }

    interface Callback {
        fun onResult(isSuccess: Boolean)
    }
}
