package com.syvonix.lib.applet.media

import android.content.Context
import com.syvonix.lib.applet.model.CameraParams
import com.google.zxing.Result
import java.io.File

interface CameraWrapper {
    interface ScanCallback {
        fun onScanned(result: Result)
    }

    interface RecordCallback {
        fun onSuccess(path: String)
        fun onError(t: Throwable)
    }

    interface TakePhotoCallback {
        fun onSuccess(path: String)
        fun onError(t: Throwable)
    }

    companion object

    interface PreviewFrameCallback {
        fun onFrame(data: ByteArray, width: Int, height: Int)
    }

    interface CameraReadyCallback {
        fun onReady(camera: CameraWrapper)
    }

    /**
     * Photos and videos are written under separate directories, passed in through prepare.
     */
    class OutputDirs(
        val photoDir: File,
        val videoDir: File,
    )

    fun open(context: Context, params: CameraParams, callback: ((Boolean) -> Unit))

    /**
     * A null callback prepares the camera without any readiness notice.
     */
    fun prepare(cameraDevice: CameraDevice, dirs: OutputDirs, callback: CameraReadyCallback?)

    fun takePhoto(path: String?)

    /**
     * Takes a photo into the photo dir; quality "low" and "normal" shrink it to a half and three
     * quarters of the full size.
     */
    fun takePhoto(quality: String, callback: TakePhotoCallback)

    fun startRecord()

    fun pauseRecord()

    /**
     * The callback defaults to null, so a caller may stop recording without learning the saved
     * path or the error.
     */
    fun stopRecord(callback: RecordCallback? = null)

    fun startPreview()

    /**
     * The callback is optional. With none, whether the camera resumed is not reported.
     */
    fun resumeCamera(callback: ((Boolean) -> Unit)? = null)

    fun stopPreview()

    fun isCameraReady(): Boolean

    fun setFlashMode(flashMode: String)

    fun getFlashMode(): String

    /**
     * Returns the zoom actually applied.
     */
    fun setZoom(value: Float): Float

    fun setPreviewFrameCallback(callback: PreviewFrameCallback?)

    fun setScanCallback(callback: ScanCallback?)

    fun savePhoto(path: String?, callback: TakePhotoCallback?)

    fun getCameraId(): Int

    fun getPhotoPath(): String?

    fun isRunning(): Boolean

    fun isRecording(): Boolean

    fun isScanMode(): Boolean

    /**
     * Null until the camera is opened.
     */
    fun faceSdkMode(): Boolean?

    /**
     * Width of the frames handed to a frame listener, from the frame size; null when unknown.
     */
    fun frameWidth(): Int?

    /**
     * Reopens the camera on the other side.
     */
    fun switchCamera()

    fun setFrameSize(frameSize: String)

    /**
     * Through CameraManager's proxy, close pops this camera and resumes the one below it.
     */
    fun close()
}
