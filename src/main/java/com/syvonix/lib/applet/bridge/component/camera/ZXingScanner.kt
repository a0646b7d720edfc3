/*
 * Decodes barcodes and QR codes from camera preview frames, one frame at a time, on a background
 * HandlerThread. startScanning registers a one-shot preview callback through the main thread. Each
 * frame that arrives is posted to the scan handler and decoded, first in the camera's orientation
 * and then unrotated. A miss requests the next frame; a hit goes to the ScanCallback and plays a
 * beep, and a new frame is requested only if the callback returns true. lastResult and
 * continuousMode suppress reporting the same text twice in a row, and stopScanning clears that
 * state, releases the player on the scan thread and quits it.
 */
package com.syvonix.lib.applet.bridge.component.camera

import android.content.Context
import android.media.MediaPlayer
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.media.CameraDevice
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.Result
import com.google.zxing.common.HybridBinarizer

internal class ZXingScanner(context: Context, private val camera: CameraDevice, enableOneD: Boolean, enableQrCode: Boolean) {
    companion object {
        private val TAG: String = ZXingScanner::class.java.simpleName
        /**
         * Message what for a decode job whose obj is the NV21 frame byte array.
         */
        private const val MSG_DECODE = 1
    }

    interface ScanCallback {
        /**
         * Returning true keeps requesting frames and turns on duplicate suppression; returning
         * false stops the frame loop.
         */
        fun onScanned(result: Result): Boolean
    }

    private var resultCallback: ScanCallback? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    private val scanThread = HandlerThread("Scanning")
    /**
     * The Handler is built on first use, and it must not be touched before scanThread has started,
     * because the thread's looper only exists after start.
     */
    private val scanHandlerLazy: Handler by lazy {
        Handler(scanThread.looper, Handler.Callback {
            when (it.what) {
                MSG_DECODE -> {
                    val result = decodeFrame(it.obj as ByteArray)
                    if (result == null) {
                        // Nothing was found, so the loop continues with another one-shot frame.
                        requestFrame()
                    } else {
                        // In continuous mode the same code seen again is not reported twice
                        if (continuousMode &&
                                lastResult != null &&
                                result.text == lastResult!!.text) {
                            lastResult = result
                            requestFrame()
                            return@Callback true
                        }
                        // A local copy is taken because stopScanning may null the field from
                        // another thread between the check and the call.
                        val resultCallback = resultCallback
                        if (resultCallback != null) {
                            val moreFrame = resultCallback.onScanned(result)
                            startBeep()
                            // For example, if onScanned returns false, no frame is requested and
                            // continuousMode becomes false, so the loop halts and a later
                            // identical code would be reported again.
                            if (moreFrame) requestFrame()
                            continuousMode = moreFrame
                        }
                    }
                    if (result != null) lastResult = result
                    true
                }
                else -> true
            }

        })
    }

    /**
     * Guards start and stop against repeats, and lets onFrame drop frames that arrive after
     * stopScanning.
     */
    private var running = false

    private var lastResult: Result? = null

    private var continuousMode = false

    /**
     * Each one-shot registration delivers at most one frame. frameSize is ignored here, because
     * decodeFrame reads the camera's preview size instead.
     */
    private val previewCallback = object: CameraDevice.FrameCallback {
        override fun onFrame(nv21Frame: ByteArray, frameSize: CameraDevice.Size) {
            if (!running) return
            scanHandlerLazy.obtainMessage(MSG_DECODE, nv21Frame).sendToTarget()
        }
    }

    private val reader = MultiFormatReader()

    init {
        // With only enableOneD this gives 11 formats, with both flags it gives 12, and with only
        // enableQrCode it gives just QR_CODE.
        val possibleFormats = ArrayList<BarcodeFormat>()
        if (enableOneD) {
            possibleFormats.addAll(ArrayList<BarcodeFormat>(11).apply {
                add(BarcodeFormat.UPC_A)
                add(BarcodeFormat.UPC_E)
                add(BarcodeFormat.EAN_13)
                add(BarcodeFormat.EAN_8)
                add(BarcodeFormat.RSS_14)
                add(BarcodeFormat.RSS_EXPANDED)
                add(BarcodeFormat.CODE_39)
                add(BarcodeFormat.CODE_93)
                add(BarcodeFormat.CODE_128)
                add(BarcodeFormat.ITF)
                add(BarcodeFormat.CODABAR)
            })
        }
        if (enableQrCode) {
            possibleFormats.add(BarcodeFormat.QR_CODE)
        }
        // The hints are set once here, and decodeWithState reuses them for every frame instead of
        // passing them again.
        reader.setHints(mapOf(
                DecodeHintType.POSSIBLE_FORMATS to possibleFormats,
                DecodeHintType.TRY_HARDER to true,
                DecodeHintType.CHARACTER_SET to Charsets.UTF_8
        ))
    }

    /**
     * The player is created with the scanner and released only inside stopScanning.
     */
    private val beepPlayer: MediaPlayer = MediaPlayer.create(context, R.raw.beep)

    fun startScanning(callback: ScanCallback) {
        if (running) return

        resultCallback = callback

        // The thread starts before the first frame request, so scanHandlerLazy can get its looper
        // when onFrame first runs.
        scanThread.start()

        beepPlayer.setVolume(0.1F, 0.1F)

        requestFrame()

        running = true
    }

    fun stopScanning() {
        if (!running) return

        lastResult = null

        resultCallback = null

        // Messages already due still run. Later ones are dropped. The player is released on the
        // scan thread after those messages.
        scanHandlerLazy.post {
            beepPlayer.stop()
            beepPlayer.release()
        }
        scanThread.quitSafely()

        running = false
    }

    private fun decodeFrame(nv21Frame: ByteArray): Result? {
        // Uses the camera's current preview size rather than a size carried with the frame.
        return decodeWithRotation(nv21Frame, camera.getPreviewSize())
    }

    // Tries the camera orientation first, then the unrotated frame
    private fun decodeWithRotation(nv21Frame: ByteArray, frameSize: CameraDevice.Size): Result? {
        return (decodeBitmap(BinaryBitmap(HybridBinarizer(buildLuminanceSource(nv21Frame, frameSize.width, frameSize.height, camera.getOrientationDegrees()))))
                ?: decodeBitmap(BinaryBitmap(HybridBinarizer(buildLuminanceSource(nv21Frame, frameSize.width, frameSize.height, 0)))))
    }

    private fun decodeBitmap(bitmap: BinaryBitmap): Result? {
        val result = try {
            // decodeWithState keeps the hints from init. Any throw, such as finding no code in the
            // frame, is turned into null below.
            reader.decodeWithState(bitmap)
        } catch (e: Throwable) {
            // The reader is reset after both a failure and a success, so no state carries over to
            // the next frame.
            reader.reset()
            return null
        }
        reader.reset()
        return result
    }

    // Only a rotation of 90 degrees turns the luminance plane; any other value keeps it as is
    private fun buildLuminanceSource(nv21Frame: ByteArray, width: Int, height: Int, rotation: Int): PlanarYUVLuminanceSource {
        return if (rotation == 90) {
            // Only the first width*height luminance bytes are rotated into a buffer of the same
            // size; the chroma bytes stay zero, and the luminance source does not read them.
            val rotatedFrame = ByteArray(nv21Frame.size)
            for (y in 0 until height) {
                for (x in 0 until width)
                    // This is a clockwise turn. For example, with width 4 and height 3, pixel x=1,
                    // y=0 at index 1 moves to 1*3+3-0-1=5, which is row 1, column 2 of the 3-wide,
                    // 4-tall result.
                    rotatedFrame[x * height + height - y - 1] = nv21Frame[x + y * width]
            }
            // Width and height are swapped to match the rotated buffer, and the final true asks
            // the source to mirror each row.
            PlanarYUVLuminanceSource(rotatedFrame, height, width, 0, 0, height, width, true)
        } else {
            PlanarYUVLuminanceSource(nv21Frame, width, height, 0, 0, width, height, true)
        }
    }

    private fun startBeep() {
        beepPlayer.start()
    }

    @Synchronized
    private fun requestFrame() {
        // Registration always happens on the main thread, and each call asks for exactly one more
        // frame.
        mainHandler.post {
            camera.setOneShotFrameCallback(previewCallback)
        }
    }
}
