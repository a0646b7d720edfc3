package com.syvonix.lib.applet.utils

import android.content.Context
import android.webkit.MimeTypeMap
import android.webkit.WebResourceResponse
import com.syvonix.lib.applet.main.FinAppHomeActivity
import java.io.File
import java.io.FileInputStream

/**
 * Serves the applet's `finfile://` files (user data, temporary and saved files) to its web views.
 */
object FinFileResourceUtil {

    @JvmStatic
    fun getFinFileResource(context: Context, url: String?): WebResourceResponse? {
        if (url == null || !url.startsWith("finfile://")) {
            return null
        }
        val appConfig = (context as? FinAppHomeActivity)?.finAppletContainer?.appConfig ?: return null
        val file = File(appConfig.getFinFileAbsolutePath(context, url.substringBefore("?")))
        if (!file.isFile) {
            return null
        }
        // An unknown extension is served as a byte stream.
        val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension) ?: "application/octet-stream"
        return WebResourceResponse(mimeType, null, FileInputStream(file))
    }
}
