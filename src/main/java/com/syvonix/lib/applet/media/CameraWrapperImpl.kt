/*
 * Maps the CameraWrapper calls of an applet's camera component onto a CameraDevice and keeps the
 * settings that outlive a single open. prepare must run first to supply the device and output
 * directories; open then stores the params, facing, flash and frame size, and every later reopen
 * (resume, start preview, switch camera) reuses those stored values through openDevice. The
 * encoder field is both the active recording and the isRecording flag.
 */
package com.syvonix.lib.applet.media

import android.content.Context
import com.syvonix.lib.applet.bridge.component.camera.ZXingScanner
import com.syvonix.lib.applet.media.encoder.AvEncoderManager
import com.syvonix.lib.applet.model.CameraParams
import com.google.zxing.Result
import java.io.File

/**
 * The camera behind CameraManager's proxy: opens the CameraDevice given in prepare on the side the
 * params ask for, scans codes in scan-code mode, takes photos and records MP4 through
 * AvEncoderManager. Stopping the preview releases the device; starting it opens it again.
 */
internal class CameraWrapperImpl(private val cameraId: Int, context: Context) : CameraWrapper {

    private val context = context.applicationContext
    private var cameraDevice: CameraDevice? = null
    private var dirs: CameraWrapper.OutputDirs? = null
    private var params: CameraParams? = null
    private var frontFacing = false
    /**
     * Kept apart from params so that setFlashMode survives a reopen: openDevice passes this value,
     * not params.flash.
     */
    private var flashMode = "auto"
    private var frameSize = "medium"
    private var photoPath: String? = null
    private var scanner: ZXingScanner? = null
    private var scanCallback: CameraWrapper.ScanCallback? = null
    private var previewFrameCallback: CameraWrapper.PreviewFrameCallback? = null
    private var encoder: AvEncoderManager? = null

    /**
     * Attached to the device only while a preview frame callback is set; it reads
     * previewFrameCallback on each frame, so clearing that field stops delivery even before
     * removal.
     */
    private val frameAdapter = object : CameraDevice.FrameCallback {
        override fun onFrame(data: ByteArray, size: CameraDevice.Size) {
            previewFrameCallback?.onFrame(data, size.width, size.height)
        }
    }

    /**
     * Without an earlier prepare there is no device, so the callback gets false.
     */
    override fun open(context: Context, params: CameraParams, callback: (Boolean) -> Unit) {
        this.params = params
        frontFacing = params.devicePosition == "front"
        flashMode = params.flash
        frameSize = params.frameSize
        openDevice(callback)
    }

    private fun openDevice(callback: (Boolean) -> Unit) {
        val device = cameraDevice
        val ids = device?.getSupportedCameraIds()
        // Front only when asked for and present, else back when present, else whatever frontId
        // holds; with no id list the id is -1. Example: frontFacing on a device without a front
        // camera falls to backId.
        val id = when {
            ids == null -> -1
            frontFacing && ids.hasFrontId() -> ids.frontId
            ids.hasBackId() -> ids.backId
            else -> ids.frontId
        }
        // A negative id, as when neither side exists, reports false without opening.
        if (device == null || id < 0) {
            callback(false)
            return
        }
        // Scanning starts only after a successful open in scan-code mode, and before the caller
        // hears the result.
        device.open(id, imageWidth(), flashMode) { opened ->
            if (opened && isScanMode()) startScanning(device)
            callback(opened)
        }
    }

    /**
     * Width asked of the device: low 480, high 1080, anything else, null included, 720.
     */
    private fun imageWidth(): Int = when (params?.resolution) {
        "low" -> 480
        "high" -> 1080
        else -> 720
    }

    private fun startScanning(device: CameraDevice) {
        // Drops any earlier scanner so only one scans the device at a time.
        stopScanning()
        scanner = ZXingScanner(context, device, true, true).also {
            it.startScanning(object : ZXingScanner.ScanCallback {
                override fun onScanned(result: Result): Boolean {
                    scanCallback?.onScanned(result)
                    return true
                }
            })
        }
    }

    private fun stopScanning() {
        scanner?.stopScanning()
        scanner = null
    }

    /**
     * Only stores the device and directories and reports ready at once; open, capture and
     * recording all depend on it.
     */
    override fun prepare(cameraDevice: CameraDevice, dirs: CameraWrapper.OutputDirs, callback: CameraWrapper.CameraReadyCallback?) {
        this.cameraDevice = cameraDevice
        this.dirs = dirs
        callback?.onReady(this)
    }

    override fun takePhoto(path: String?) {
        savePhoto(path, null)
    }

    override fun takePhoto(quality: String, callback: CameraWrapper.TakePhotoCallback) {
        val size = cameraDevice?.getFixedSurfaceSize()
        // Scales the fixed surface size, e.g. 1920x1080 with normal gives 1440x810; without a
        // device both are 0 and capture reports an error.
        val scale = when (quality) {
            "low" -> 0.5f
            "normal" -> 0.75f
            else -> 1f
        }
        capture(((size?.width ?: 0) * scale).toInt(), ((size?.height ?: 0) * scale).toInt(), null, callback)
    }

    override fun savePhoto(path: String?, callback: CameraWrapper.TakePhotoCallback?) {
        capture(0, 0, path, callback)
    }

    private fun capture(width: Int, height: Int, path: String?, callback: CameraWrapper.TakePhotoCallback?) {
        val device = cameraDevice
        val dir = dirs
        // A photo needs a device and either an explicit path or prepared output directories.
        if (device == null || (path == null && dir == null)) {
            callback?.onError(IllegalStateException("The camera is not prepared"))
            return
        }
        // Without a path the photo goes into photoDir, named by the current time in milliseconds.
        val output = path ?: File(dir!!.photoDir, "${System.currentTimeMillis()}.jpg").absolutePath
        device.takePicture(width, height, output) { saved ->
            if (saved) {
                photoPath = output
                callback?.onSuccess(output)
            } else {
                callback?.onError(IllegalStateException("Failed to take a photo"))
            }
        }
    }

    override fun startRecord() {
        val device = cameraDevice ?: return
        val dir = dirs ?: return
        val size = device.getPreviewSize()
        val output = File(dir.videoDir, "${System.currentTimeMillis()}.mp4").absolutePath
        encoder = AvEncoderManager(context).also {
            it.start(output, size.width, size.height)
            // The device feeds frames into the encoder's yuvSink, which pauseRecord and stopRecord
            // later remove by the same reference.
            device.setFrameCallback(it.yuvSink)
        }
    }

    /**
     * Stops feeding camera frames to the recording; sound is still recorded.
     */
    override fun pauseRecord() {
        encoder?.let { cameraDevice?.removeFrameCallback(it.yuvSink) }
    }

    override fun stopRecord(callback: CameraWrapper.RecordCallback?) {
        val recording = encoder
        if (recording == null) {
            callback?.onError(IllegalStateException("Not recording"))
            return
        }
        // Cleared before stopping so isRecording turns false at once and a second stop reports Not
        // recording.
        encoder = null
        cameraDevice?.removeFrameCallback(recording.yuvSink)
        recording.stop({ callback?.onSuccess(it) }, { callback?.onError(it) })
    }

    override fun startPreview() {
        resumeCamera(null)
    }

    override fun resumeCamera(callback: ((Boolean) -> Unit)?) {
        // Reopening needs the params stored by open; before that the callback gets false.
        if (params == null) {
            callback?.invoke(false)
            return
        }
        openDevice { callback?.invoke(it) }
    }

    override fun stopPreview() {
        // The scanner is stopped and dropped first; the next scan-mode open builds a new one.
        stopScanning()
        cameraDevice?.close()
    }

    override fun isCameraReady(): Boolean = cameraDevice != null

    override fun setFlashMode(flashMode: String) {
        this.flashMode = flashMode
        cameraDevice?.setFlashMode(flashMode)
    }

    override fun getFlashMode(): String = flashMode

    override fun setZoom(value: Float): Float = cameraDevice?.setZoom(value) ?: 1f

    override fun setPreviewFrameCallback(callback: CameraWrapper.PreviewFrameCallback?) {
        previewFrameCallback = callback
        if (callback != null) {
            cameraDevice?.setFrameCallback(frameAdapter)
        } else {
            cameraDevice?.removeFrameCallback(frameAdapter)
        }
    }

    override fun setScanCallback(callback: CameraWrapper.ScanCallback?) {
        scanCallback = callback
    }

    override fun getCameraId(): Int = cameraId

    override fun getPhotoPath(): String? = photoPath

    override fun isRunning(): Boolean = cameraDevice?.isPreviewing() == true

    override fun isRecording(): Boolean = encoder != null

    override fun isScanMode(): Boolean = params?.isScanCodeMode == true

    override fun faceSdkMode(): Boolean? = params?.faceSdkMode

    /**
     * small 288, medium 480, large 720; any other value gives null.
     */
    override fun frameWidth(): Int? = when (frameSize) {
        "small" -> 288
        "medium" -> 480
        "large" -> 720
        else -> null
    }

    override fun switchCamera() {
        // Flips the side, closes, and reopens with the stored settings; the open result is
        // ignored.
        frontFacing = !frontFacing
        stopPreview()
        openDevice { }
    }

    override fun setFrameSize(frameSize: String) {
        this.frameSize = frameSize
    }

    override fun close() {
        // An active recording is stopped with no callback, then frame delivery, scanning and the
        // device are shut down.
        if (isRecording()) stopRecord(null)
        previewFrameCallback = null
        cameraDevice?.removeFrameCallback(frameAdapter)
        stopPreview()
    }
}
