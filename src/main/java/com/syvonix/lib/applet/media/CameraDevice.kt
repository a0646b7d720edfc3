/*
 * Declares the camera device contract: a resizable Size value, the front and back camera ids, and
 * callback types for success results, sized frames and raw preview frames that report whether they
 * were handled. Its methods register and remove frame callbacks, query prepared, previewing and
 * orientation state, set zoom and flash, take a picture to an output path, and open and close the
 * device.
 */
package com.syvonix.lib.applet.media

interface CameraDevice {
    open class Size(
        width: Int,
        height: Int
    ) {
        /**
         * Both dimensions can be read by anyone but change only through setSize, which sets them
         * together.
         */
        var width = width
            private set
        var height = height
            private set

        override fun toString(): String = "Size(width=$width, height=$height)"

        fun setSize(width: Int, height: Int) {
            this.width = width
            this.height = height
        }

    }

    class SupportedCameraIds(val frontId: Int, val backId: Int) {
        /**
         * An id of 0 counts as present; only negative ids mean there is no such camera.
         */
        fun hasFrontId() = frontId >= 0

        fun hasBackId() = backId >= 0
    }

    interface ResultCallback {
        fun onResult(isSuccess: Boolean)
    }

    interface FrameCallback {
        fun onFrame(data: ByteArray, size: Size)
    }

    // 回调是否处理了
    interface PreviewCallback {
        fun onFrame(data: ByteArray, size: Int): Boolean
    }

    /**
     * Takes one JPEG picture; the callback gets its bytes and the display orientation.
     */
    fun setPreviewCallback(callback: PreviewCallback)

    fun setFrameCallback(callback: FrameCallback)

    fun removeFrameCallback(callback: FrameCallback)

    // one shot就回调一次
    fun setOneShotFrameCallback(callback: FrameCallback)

    fun isPrepared(): Boolean
    fun isPreviewing(): Boolean

    fun getOrientationDegrees(): Int
    fun getPreviewSize(): Size
    fun getFixedSurfaceSize(): Size

    // zoom代表scale比例
    fun setZoom(zoom: Float): Float

    fun setFlashMode(flashMode: String)
    fun setStateCallback(callback: ResultCallback?)

    fun takePicture(width: Int, height: Int, output: String, callback: (Boolean) -> Unit)

    /**
     * Opens the camera once the surface exists; imageWidth sets the fixed surface size.
     */
    fun open(cameraId: Int, imageWidth: Int, flashMode: String, openCallback: (Boolean) -> Unit)

    fun close()

    fun getSupportedCameraIds(): SupportedCameraIds
}
