package com.syvonix.lib.applet.media.frame

import android.app.Activity
import android.graphics.Bitmap
import android.util.Base64
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.media.YuvUtil
import com.syvonix.lib.applet.ui.util.AsyncExecutor
import java.nio.ByteBuffer

/**
 * Keeps the latest camera preview frame (NV21) while the frame listener runs and hands it to the
 * applet as RGBA on request: {width, height, data (base64)}, scaled to the listener's frame width
 * (a face SDK gets the full preview size).
 */
class FrameRecorder(private val activity: Activity, private val eventName: String) {

    private class Frame(val data: ByteArray, val width: Int, val height: Int, val faceSdkMode: Boolean, val targetWidth: Int)

    @Volatile
    var isRunning = false
        private set

    @Volatile
    private var latest: Frame? = null

    fun start() {
        isRunning = true
    }

    fun stop() {
        isRunning = false
        latest = null
    }

    /**
     * Called on the camera's thread for each preview frame.
     */
    fun pushFrame(data: ByteArray, width: Int, height: Int, faceSdkMode: Boolean, targetWidth: Int) {
        if (!isRunning) {
            return
        }
        latest = Frame(data.copyOf(), width, height, faceSdkMode, targetWidth)
    }

    /**
     * Answers with the latest frame, converted off the main thread; fails when there is none yet.
     */
    fun deliverFrame(callback: ICallback?) {
        val frame = latest
        if (frame == null) {
            callback?.onFail(apiFail(eventName, "no frame"))
            return
        }
        AsyncExecutor.submit {
            val result = runCatching { toRgba(frame) }
            activity.runOnUiThread {
                result.onSuccess { callback?.onSuccess(it) }
                    .onFailure { callback?.onFail(apiFail(eventName, it)) }
            }
        }
    }

    private fun toRgba(frame: Frame): org.json.JSONObject {
        val rgba = ByteArray(frame.width * frame.height * 4)
        YuvUtil.nv21ToRgba(frame.data, rgba, frame.width, frame.height)
        var bitmap = Bitmap.createBitmap(frame.width, frame.height, Bitmap.Config.ARGB_8888)
        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(rgba))
        if (!frame.faceSdkMode && frame.targetWidth in 1 until frame.width) {
            val height = frame.height * frame.targetWidth / frame.width
            bitmap = Bitmap.createScaledBitmap(bitmap, frame.targetWidth, height, true)
        }
        val pixels = ByteBuffer.allocate(bitmap.byteCount)
        bitmap.copyPixelsToBuffer(pixels)
        return apiOk(eventName)
            .put("width", bitmap.width)
            .put("height", bitmap.height)
            .put("data", Base64.encodeToString(pixels.array(), Base64.NO_WRAP))
    }
}
