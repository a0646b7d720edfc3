package com.syvonix.lib.applet.media.util

import android.media.MediaMetadataRetriever

/**
 * Releases the retriever; a failure to release is only logged.
 */
fun releaseSafely(retriever: MediaMetadataRetriever?) {
    try {
        retriever?.release()
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

@JvmName("releaseRetrieverSafely")
fun MediaMetadataRetriever?.releaseSafely() = releaseSafely(this)
