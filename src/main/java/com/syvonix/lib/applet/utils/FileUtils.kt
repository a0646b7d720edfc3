/*
 * Helpers for the applet's file work: hashing files, copying streams and files into place,
 * deleting trees, reading contents, saving and shrinking bitmaps, and mapping between files, Uris
 * and MIME types. Many methods catch any exception, print it and report failure as null, false or
 * "", so callers check the result instead of catching. copyStream is the shared write path:
 * copyFile, saveToFile and copyToPublicDirectory all reach it, and it creates the target folder
 * and closes the input. Hex encoding of digests is left to HashUtils.toHex.
 */
package com.syvonix.lib.applet.utils

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaScannerConnection
import android.net.Uri
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.security.MessageDigest

object FileUtils {

    @JvmStatic
    fun getFileMd5(file: File?): String? = digest(file, "MD5")

    @JvmStatic
    fun getFileSha1(path: String): String? = digest(File(path), "SHA-1")

    /**
     * Returns null for a null path, a missing path or a folder, and the catch below also turns an
     * unknown algorithm name or a read failure into null.
     */
    private fun digest(file: File?, algorithm: String): String? {
        if (file == null || !file.isFile) {
            return null
        }
        return try {
            val messageDigest = MessageDigest.getInstance(algorithm)
            FileInputStream(file).use { input ->
                val buffer = ByteArray(8192)
                // Streams the file in 8 KB chunks, so large files are hashed without loading them
                // whole; read gives -1 at the end, which ends the loop.
                var len = input.read(buffer)
                while (len >= 0) {
                    messageDigest.update(buffer, 0, len)
                    len = input.read(buffer)
                }
            }
            // Two lower-case hex digits per byte, so MD5 gives 32 characters and SHA-1 gives 40.
            HashUtils.toHex(messageDigest.digest())
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * The suffix of the path's last segment with its dot, e.g. ".png"; "" when there is none.
     */
    @JvmStatic
    fun getFileSuffix(path: String?): String {
        // Only '/' separates segments, so a dot in a folder name is ignored: "a.b/c" gives "", and
        // "/x/photo.tar.gz" gives ".gz".
        val name = path?.substringAfterLast('/') ?: return ""
        val index = name.lastIndexOf('.')
        // A leading dot counts, so ".nomedia" returns ".nomedia" itself.
        return if (index < 0) "" else name.substring(index)
    }

    /**
     * File.length gives 0 for a missing file, so a zero result does not prove that the file is
     * empty.
     */
    @JvmStatic
    fun getFileSize(path: String): Long = File(path).length()

    /**
     * Writes the stream to dstPath, creating its folder, and closes the stream.
     */
    @JvmStatic
    fun copyStream(input: InputStream?, dstPath: String): Boolean {
        // A null stream fails before any folder is created.
        input ?: return false
        return try {
            val dst = File(dstPath)
            // The mkdirs result is ignored; a folder that can't be made shows up as the
            // FileOutputStream exception, which is caught below.
            dst.parentFile?.mkdirs()
            // use closes both streams, even when the copy throws.
            input.use { source -> FileOutputStream(dst).use { source.copyTo(it) } }
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    @JvmStatic
    fun copyFile(srcPath: String, dstPath: String): Boolean {
        val src = File(srcPath)
        // Folders and missing paths fail here, before copyStream creates any target folder.
        if (!src.isFile) {
            return false
        }
        // copyStream takes over this stream and closes it.
        return copyStream(FileInputStream(src), dstPath)
    }

    /**
     * Deletes a file or a folder with everything in it; a missing path counts as deleted.
     */
    @JvmStatic
    fun deleteFile(path: String?): Boolean {
        // A null or empty path returns false, unlike a missing path, which returns true.
        if (path.isNullOrEmpty()) {
            return false
        }
        val file = File(path)
        // deleteRecursively keeps deleting the rest after a part fails, but then returns false.
        return !file.exists() || file.deleteRecursively()
    }

    /**
     * The file's text, or null when it can't be read.
     */
    @JvmStatic
    fun readFileData(file: File): String? {
        return try {
            file.readText()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    @JvmStatic
    fun readBytes(file: File): ByteArray? {
        return try {
            file.readBytes()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    @JvmStatic
    fun isGif(bytes: ByteArray?): Boolean {
        // Matches the "GIF8" prefix shared by GIF87a and GIF89a; fewer than 4 bytes is never a
        // GIF.
        return bytes != null && bytes.size >= 4 && String(bytes, 0, 4, Charsets.US_ASCII) == "GIF8"
    }

    /**
     * Writes the stream as dir/fileName and returns that path (empty when nothing was written).
     */
    @JvmStatic
    fun saveToFile(input: InputStream?, dir: String, fileName: String, mimeType: String?): String {
        // File(dir, fileName) joins the two; a failed copy gives "" rather than null.
        val file = File(dir, fileName)
        return if (copyStream(input, file.absolutePath)) file.absolutePath else ""
    }

    @JvmStatic
    fun saveBitmap(file: File, bitmap: Bitmap, format: Bitmap.CompressFormat, quality: Int): Boolean {
        return try {
            file.parentFile?.mkdirs()
            // The result is compress's own report; the folder is made first, as in copyStream.
            FileOutputStream(file).use { bitmap.compress(format, quality, it) }
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    @JvmStatic
    fun compressByQuality(srcPath: String, dstPath: String, format: Bitmap.CompressFormat, quality: Int): Boolean {
        // decodeFile returns null for a missing or undecodable file, which fails the call without
        // writing anything.
        val bitmap = BitmapFactory.decodeFile(srcPath) ?: return false
        return saveBitmap(File(dstPath), bitmap, format, quality)
    }

    /**
     * Scales both sides to percent of their size, e.g. 50 halves them.
     */
    @JvmStatic
    fun compressWithScale(srcPath: String, dstPath: String, format: Bitmap.CompressFormat, percent: Int): Boolean {
        val bitmap = BitmapFactory.decodeFile(srcPath) ?: return false
        // Integer math truncates, so a 301-pixel side at 50 percent gives 150; coerceAtLeast keeps
        // at least one pixel, so percent 0 gives a 1×1 image, which is saved at quality 100.
        val width = (bitmap.width * percent / 100).coerceAtLeast(1)
        val height = (bitmap.height * percent / 100).coerceAtLeast(1)
        return saveBitmap(File(dstPath), Bitmap.createScaledBitmap(bitmap, width, height, true), format, 100)
    }

    /**
     * A content Uri other apps may read, served by the SDK's FileProvider
     * (authority `<package>.applet.fileprovider`).
     */
    @JvmStatic
    fun getUriForFile(context: Context, file: File): Uri {
        // FileProvider throws IllegalArgumentException for a file outside the paths configured for
        // this authority.
        return FileProvider.getUriForFile(context, "${context.packageName}.applet.fileprovider", file)
    }

    /**
     * The file path behind a file or media Uri, or null when it has none.
     */
    @JvmStatic
    fun getPath(context: Context, uri: Uri?): String? {
        uri ?: return null
        if (ContentResolver.SCHEME_FILE == uri.scheme) {
            return uri.path
        }
        return try {
            // Other Uris are asked for the DATA column; an empty result, a provider without that
            // column or any exception gives null.
            context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0) else null
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    @JvmStatic
    fun getMimeType(context: Context, uri: Uri): String? {
        // A content Uri takes the type its provider reports.
        if (ContentResolver.SCHEME_CONTENT == uri.scheme) {
            return context.contentResolver.getType(uri)
        }
        // getFileExtensionFromUrl returns "" for names it won't parse (such as ones with spaces),
        // so the suffix of the path is used instead.
        val extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString()).ifEmpty {
            getFileSuffix(uri.path).removePrefix(".")
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.lowercase())
    }

    /**
     * Copies the file into a shared folder (pictures, downloads) and has the media scanner list it.
     */
    @JvmStatic
    fun copyToPublicDirectory(context: Context, file: File, dir: File, fileName: String, mimeType: String?): Boolean {
        val dst = File(dir, fileName)
        if (!copyFile(file.absolutePath, dst.absolutePath)) {
            return false
        }
        // The scan runs with no callback, so true means the copy succeeded, not that the scan has
        // finished.
        MediaScannerConnection.scanFile(context, arrayOf(dst.absolutePath), arrayOf(mimeType), null)
        return true
    }
}
