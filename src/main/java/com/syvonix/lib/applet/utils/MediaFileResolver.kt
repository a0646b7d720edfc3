package com.syvonix.lib.applet.utils

import android.content.Context
import android.net.Uri
import java.io.InputStream

/**
 * Opens the content of a file picked in another app.
 */
object MediaFileResolver {

    /**
     * Null when the providing app can't open it.
     */
    fun resolve(context: Context, uri: Uri, mimeType: String?): Resolved? {
        return try {
            // openInputStream can return null. The caller owns the stream in Resolved and has to
            // close it.
            context.contentResolver.openInputStream(uri)?.let { Resolved(it) }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    class Resolved(val source: InputStream)
}
