package com.syvonix.lib.applet.download

import android.content.Context
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.ui.util.doAsync
import com.syvonix.lib.applet.ui.util.runOnUiThread
import com.syvonix.lib.applet.utils.HashUtils
import com.syvonix.lib.applet.utils.StorageUtil
import com.syvonix.lib.applet.utils.ZipUtils
import java.io.File

/**
 * The framework the host app gives for its local applets (store "localApplets", version "0.0.0").
 * Once it is unzipped, the service of a local applet is the framework's page with the applet's
 * package scripts injected.
 */
object FrameworkDownloader {

    private const val LOCAL_STORE_NAME = "localApplets"

    private const val LOCAL_FRAMEWORK_VERSION = "0.0.0"

    /**
     * The directory depends only on the fixed store name and version, so every call resolves to
     * the same place.
     */
    private fun getFrameworkDir(context: Context): File {
        return StorageUtil.getFrameworkDir(context, LOCAL_STORE_NAME, LOCAL_FRAMEWORK_VERSION)
    }

    fun isFrameworkReady(context: Context): Boolean {
        // Ready means the unzipped service script exists; an unzip that never wrote it counts as
        // not ready.
        return File(getFrameworkDir(context), "script/service.js").exists()
    }

    /**
     * Unzips the framework archive at path off the main thread; the result comes on the main
     * thread.
     */
    fun unzipFramework(context: Context, path: String, onResult: (Boolean) -> Unit) {
        context.doAsync {
            val dir = getFrameworkDir(context)
            // Clears earlier contents first so files from a previous archive never mix with the
            // new ones.
            dir.deleteRecursively()
            // The unzip key is derived from the version, so changing LOCAL_FRAMEWORK_VERSION
            // changes the key too.
            val success = ZipUtils.unzip(path, dir.absolutePath, HashUtils.hash("miniprogram$LOCAL_FRAMEWORK_VERSION"))
            FinAppTrace.d("FrameworkDownloader", "unzipFramework $path: $success")
            context.runOnUiThread { onResult(success) }
        }
    }

    interface Callback {
        fun onResult(isSuccess: Boolean)
    }
}
