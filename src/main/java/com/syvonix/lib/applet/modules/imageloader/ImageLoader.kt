/*
 * Each load overload gives fetch a converter from the file to its result type. fetch runs on
 * AsyncExecutor, getFile turns the url into a file, and a null from either step, or any exception,
 * ends in onLoadFailure. A download is written to a temporary file and renamed to its cache name,
 * so that name appears only once the copy is done. One shared instance, bound to the application
 * context, comes from get.
 */
package com.syvonix.lib.applet.modules.imageloader

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.webkit.URLUtil
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.ui.util.AsyncExecutor
import com.syvonix.lib.applet.ui.util.FileUtil
import com.syvonix.lib.applet.ui.util.decodeFile
import com.syvonix.lib.applet.utils.HashUtils
import com.syvonix.lib.applet.utils.OkHttpUtil
import okhttp3.Request
import java.io.File

/**
 * Loads images by url on a background thread: a local path or file:// url as it is, an http(s) url
 * through OkHttp into a cache folder (one file per url, reused by later loads).
 */
class ImageLoader private constructor(private val context: Context) {

    /**
     * Created on first use; getFile makes the folder only just before a download.
     */
    private val cacheDir by lazy { File(context.cacheDir, "fin_applet_images") }

    fun load(url: String?, callback: FileCallback) = fetch(url, callback) { it }

    fun load(url: String?, callback: BitmapCallback) = fetch(url, callback) { decodeFile(it, null) }

    /**
     * A file that does not decode gives null here, and so onLoadFailure.
     */
    fun load(url: String?, callback: DrawableCallback) = fetch(url, callback) { file ->
        decodeFile(file, null)?.let { BitmapDrawable(context.resources, it) }
    }

    private fun <T> fetch(url: String?, callback: ImageLoadCallback<T>, convert: (File) -> T?) {
        AsyncExecutor.submit {
            val result = try {
                getFile(url)?.let(convert)
            } catch (e: Exception) {
                FinAppTrace.e(TAG, "load $url: $e")
                null
            }
            if (result != null) callback.onLoadSuccess(result) else callback.onLoadFailure()
        }
    }

    private fun getFile(url: String?): File? {
        if (url.isNullOrEmpty()) return null
        if (!URLUtil.isNetworkUrl(url)) {
            val file = File(if (url.startsWith("file://")) Uri.parse(url).path.orEmpty() else url)
            return if (file.isFile) file else null
        }
        // Named by the url's hash, so a later load of the same url returns here without a request.
        val file = File(cacheDir, HashUtils.hash(url))
        if (file.isFile) return file
        OkHttpUtil.newCall(Request.Builder().url(url).build()).execute().use { response ->
            val body = response.body()
            if (!response.isSuccessful || body == null) return null
            FileUtil.ensureDirectory(cacheDir)
            // A temp file unique to this call keeps two loads of one url from writing the same
            // file at once.
            val temp = File.createTempFile(file.name, ".tmp", cacheDir)
            body.byteStream().use { input -> temp.outputStream().use { input.copyTo(it) } }
            if (temp.renameTo(file)) return file
            temp.delete()
            return null
        }
    }

    companion object {
        private const val TAG = "ImageLoader"

        @Volatile
        private var instance: ImageLoader? = null

        fun get(context: Context): ImageLoader {
            return instance ?: synchronized(this) {
                instance ?: ImageLoader(context.applicationContext).also { instance = it }
            }
        }
    }
}
