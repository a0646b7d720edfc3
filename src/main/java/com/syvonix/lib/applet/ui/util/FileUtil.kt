package com.syvonix.lib.applet.ui.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.webkit.MimeTypeMap
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileFilter

object FileUtil {

    /**
     * A document type such as "pdf" or "docx"; an unknown or blank type gives null.
     */
    @JvmStatic
    fun getMimeTypeForFileType(fileType: String?): String? {
        if (fileType.isNullOrBlank()) {
            return null
        }
        // MimeTypeMap matches lowercase extensions, so "PDF" is lowercased first.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileType.lowercase())
    }

    @JvmStatic
    fun getMimeTypeForFile(file: File): String {
        return getMimeTypeForFileType(file.extension) ?: "*/*"
    }

    /**
     * Re-encodes the image at src into dst until it fits maxSize bytes: JPEG loses quality in
     * steps of 10, PNG (lossless) is scaled down by a tenth at a time. Returns false when src is
     * not an image or dst can't be written.
     */
    @JvmStatic
    fun compressBitmapFile(src: String, dst: String, format: Bitmap.CompressFormat, maxSize: Long): Boolean {
        var bitmap = BitmapFactory.decodeFile(src) ?: return false
        var quality = 100
        // Full quality first, so an image already small enough is written unchanged in quality.
        var bytes = encode(bitmap, format, quality)
        while (bytes.size > maxSize) {
            if (format == Bitmap.CompressFormat.PNG) {
                // e.g. 1000×800 becomes 900×720, then 810×648.
                val width = (bitmap.width * 0.9f).toInt()
                val height = (bitmap.height * 0.9f).toInt()
                // Stops before a side reaches 0 px; dst then gets the last bytes, though still
                // over maxSize.
                if (width < 1 || height < 1) break
                bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true)
            } else {
                // Quality 10 is the floor, reached from 100 in nine steps; its bytes are written
                // even if still over maxSize.
                if (quality <= 10) break
                quality -= 10
            }
            bytes = encode(bitmap, format, quality)
        }
        return try {
            // The parent directories of dst must exist; writeBytes does not create them.
            File(dst).writeBytes(bytes)
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    private fun encode(bitmap: Bitmap, format: Bitmap.CompressFormat, quality: Int): ByteArray {
        val out = ByteArrayOutputStream()
        bitmap.compress(format, quality, out)
        return out.toByteArray()
    }

    /**
     * Creates the directory with its parents when missing; null does nothing.
     */
    @JvmStatic
    fun ensureDirectory(dir: File?) {
        if (dir != null && !dir.exists()) {
            dir.mkdirs()
        }
    }

    /**
     * Every file below dir, at any depth, that the filter accepts; directories are not returned.
     */
    @JvmStatic
    fun filterFiles(dir: File, filter: FileFilter): List<File> {
        return dir.walkTopDown().filter { it.isFile && filter.accept(it) }.toList()
    }

    @JvmStatic
    fun deleteFiles(files: List<File>?) {
        // A directory in the list goes with all its contents; null does nothing.
        files?.forEach { it.deleteRecursively() }
    }
}

/**
 * The file's bytes as Base64 on one line, as a data URL carries them.
 */
fun File.encodeBase64(): String = android.util.Base64.encodeToString(readBytes(), android.util.Base64.NO_WRAP)
