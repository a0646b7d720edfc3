/*
 * Crops a region from a bitmap, scales it to the target size and writes it as PNG or JPEG to a new
 * file named from the current time, then returns that file. The source bitmap is recycled here, so
 * callers must not use it afterwards.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Bitmap
import com.syvonix.lib.applet.ui.util.FileUtil
import com.syvonix.lib.applet.utils.CallbackContext
import java.io.File
import java.io.FileOutputStream
import kotlin.math.min

internal class SaveBitmapToFileTask(
    private val bitmap: Bitmap,
    private val x: Int, private val y: Int,
    private val width: Int, private val height: Int,
    private val targetWidth: Int, private val targetHeight: Int,
    private val dir: File, private val extension: String,
    private val isPng: IsPngFormat, private val quality: Int
) : (CallbackContext) -> File {

    override fun invoke(context: CallbackContext): File {
        // Clamps the crop to the bitmap's edge: a width of 500 at x 200 on a 600-wide bitmap gives
        // 400.
        val w = min(width, bitmap.width - x)
        val h = min(height, bitmap.height - y)
        val trim = Bitmap.createBitmap(bitmap, x, y, w, h, null, true)
        val result = Bitmap.createScaledBitmap(trim, targetWidth, targetHeight, true)
        FileUtil.ensureDirectory(dir)
        val file = File(dir, "tmp_${System.currentTimeMillis()}.$extension")
        // Android ignores the quality value for PNG because that format is lossless; it only
        // affects JPEG.
        val format = if (isPng()) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
        val fos = FileOutputStream(file)
        result.compress(format, quality, fos)
        fos.flush()
        fos.close()
        // All three bitmaps are recycled only after compress has written the file.
        bitmap.recycle()
        trim.recycle()
        result.recycle()
        return file
    }

}
