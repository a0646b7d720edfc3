package com.syvonix.lib.applet.modules.media

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import com.syvonix.lib.applet.utils.FileUtils

/**
 * A file the user picked in another app, known by its Uri.
 */
class MediaPicker(private val uri: Uri) {

    fun getUri(): Uri = uri

    /**
     * The type the providing app or the name's extension gives; any binary data otherwise.
     */
    fun getMimeType(context: Context): String = FileUtils.getMimeType(context, uri) ?: "application/octet-stream"

    /**
     * The name the providing app shows for it, else the last segment of the Uri.
     */
    fun getName(context: Context): String? {
        // The provider may refuse the query or have no name. Any error or null value falls back to
        // the Uri's last segment, which may itself be null.
        try {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst() && !it.isNull(0)) {
                    return it.getString(0)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return uri.lastPathSegment
    }

    companion object {

        /**
         * The Uris of a picker's result: those of its clip data when several were picked, else its
         * data.
         */
        fun parseIntent(data: Intent?): List<Uri>? {
            data ?: return null
            val clipData = data.clipData
            // Clip data wins over data when both are set. Clip items without a Uri are dropped, so
            // the list can be empty.
            if (clipData != null && clipData.itemCount > 0) {
                return (0 until clipData.itemCount).mapNotNull { clipData.getItemAt(it).uri }
            }
            // Null when the intent carries neither clip data nor data.
            return data.data?.let { listOf(it) }
        }

        /**
         * Some pickers hand the Uris over as streams in the extras.
         */
        @Suppress("DEPRECATION")
        fun parseExtras(extras: Bundle?): List<Uri>? {
            extras ?: return null
            // The extra may hold either a list of Uris or a single Uri; anything else gives null.
            return extras.getParcelableArrayList(Intent.EXTRA_STREAM)
                ?: (extras.get(Intent.EXTRA_STREAM) as? Uri)?.let { listOf(it) }
        }

        fun resolveItems(context: Context, uris: List<Uri>?): List<MediaPicker> {
            // A null list gives an empty one. No Uri is opened here.
            return uris.orEmpty().map { MediaPicker(it) }
        }
    }
}
