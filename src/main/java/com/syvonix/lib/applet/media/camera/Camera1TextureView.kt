/*
 * Shows a live camera preview in a TextureView through the android.hardware.Camera API and serves
 * it as a CameraDevice. Opening waits until the surface texture exists. It then picks preview,
 * thumbnail and picture sizes from the surface size and a requested image width, and crops the
 * preview to fill the view with a transform matrix. SurfaceListener records the surface size, runs
 * a deferred open and closes the camera when the surface is destroyed. Preview frames fan out
 * through PreviewCallbackAdapter to a callback list, which is hooked to the camera only while it
 * is non-empty. Stills go through takePicture, and the capturing flag refuses a new capture while
 * one is running.
 */
package com.syvonix.lib.applet.media.camera

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.view.Surface
import android.view.TextureView
import com.syvonix.lib.applet.media.CameraDevice
import java.io.FileOutputStream
import java.util.LinkedList
import kotlin.comparisons.compareValues
import kotlin.math.max
import kotlin.math.min

class Camera1TextureView(context: Context) : TextureView(context), CameraDevice {

    /**
     * Holds an open request made before the surface texture existed; SurfaceListener runs it once
     * the surface is available, and a later early call replaces an earlier one.
     */
    private var pendingOpen: Runnable? = null

    /**
     * Stays -1 until an open succeeds; open compares it with the requested id to decide between
     * doing nothing and reopening.
     */
    private var cameraId: Int = -1

    /**
     * Written only by SurfaceListener and read by open, chooseSize and computeTransform, so it
     * must be set before open divides by its width.
     */
    private val surfaceSize = CameraDevice.Size(0, 0)

    /**
     * Set in open to imageWidth by a height scaled to the surface aspect, e.g. imageWidth 720 on a
     * 1080x1920 surface gives 720x1280.
     */
    private val fixedSurfaceSize = CameraDevice.Size(0, 0)

    /**
     * One shared instance that getPreviewSize overwrites on every call, so callers see later
     * changes to it.
     */
    private val previewSize = CameraDevice.Size(0, 0)

    /**
     * Clockwise rotation in degrees (0, 90, 180 or 270) from calculateDisplayOrientation; it is
     * also handed to JPEG callbacks as the rotation to apply.
     */
    private var displayOrientation: Int = 0

    private var camera: Camera? = null

    // 是否正在预览
    private var previewing = false

    // 是否正在拍照
    private var capturing = false

    private var cameraIds: CameraDevice.SupportedCameraIds? = null

    /**
     * The camera's own preview callback is installed only while this list has entries, so the
     * camera delivers no frames when nobody listens.
     */
    private val previewCallbacks = LinkedList<CameraDevice.FrameCallback>()

    private val previewCallback = PreviewCallbackAdapter(this)

    /**
     * Casts the context to Activity, so the view must be built with an Activity context or open
     * throws ClassCastException.
     */
    private val activityOrientation: Int
        get() = (context as Activity).windowManager.defaultDisplay.rotation

    init {
        // Goes to super because this class's own override throws; the internal listener is the
        // only one allowed.
        super.setSurfaceTextureListener(
                SurfaceListener(this)
        )
    }

    fun getSurfaceSize(): CameraDevice.Size {
        return surfaceSize
    }

    override fun getFixedSurfaceSize(): CameraDevice.Size {
        return fixedSurfaceSize
    }

    /**
     * Reads the camera's current parameters on each call and reports 0x0 when no camera is open.
     */
    override fun getPreviewSize(): CameraDevice.Size {
        if (!isPrepared()) {
            previewSize.setSize(0, 0)
        } else {
            val cameraSize = camera!!.parameters.previewSize
            previewSize.setSize(cameraSize.width, cameraSize.height)
        }
        return previewSize
    }

    override fun getOrientationDegrees(): Int {
        return displayOrientation
    }

    override fun getSupportedCameraIds(): CameraDevice.SupportedCameraIds {
        var backCameraId = -1
        var frontCameraId = -1
        val cameraInfo = Camera.CameraInfo()
        // When several cameras share a facing, the highest index wins; the pair is cached on first
        // call and never rebuilt.
        for (i in 0 until Camera.getNumberOfCameras()) {
            Camera.getCameraInfo(i, cameraInfo)
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                frontCameraId = i
            }
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                backCameraId = i
            }
        }
        return cameraIds ?: CameraDevice.SupportedCameraIds(frontCameraId, backCameraId).also {
            cameraIds = it
        }
    }

    fun getMaxZoom(): Int {
        if (!isPrepared()) return 0
        camera?.parameters?.let {
            // The largest zoom ratio is stored in hundredths, so integer division by 100 gives
            // the multiple. For example, 400 / 100 gives 4. Without zoom support the result is 1.
            val maxZoomRatio = it.zoomRatios?.max()?.div(100) ?: 1
            return maxZoomRatio
        }
        return 1
    }

    fun getFlashMode(): String {
        return camera?.parameters?.flashMode ?: ""
    }

    /**
     * Returns early when the mode is already set, leaving preview running; an unsupported mode is
     * ignored but preview is still stopped and restarted.
     */
    override fun setFlashMode(flashMode: String) {
        if (!isPrepared()) return
        camera?.applyParameters {
            if (flashMode == this.flashMode) return@applyParameters
            stopPreview()
            supportedFlashModes?.apply {
                if (contains(flashMode)) {
                    this@applyParameters.flashMode = flashMode
                }
            }
            startPreview()
        }
    }

    /**
     * Duplicates are ignored; the first registration hooks the adapter to the camera, and if no
     * camera is open yet, open hooks it later.
     */
    override fun setFrameCallback(callback: CameraDevice.FrameCallback) {
        if (previewCallbacks.contains(callback)) return
        if (previewCallbacks.isEmpty()) {
            camera?.setPreviewCallback(previewCallback)
        }
        previewCallbacks.add(callback)
    }

    override fun setSurfaceTextureListener(listener: TextureView.SurfaceTextureListener?) {
        throw UnsupportedOperationException("Do not call this for Camera1")
    }

    /**
     * Starts a focus pass with a no-op result, then takes a single frame and afterwards
     * re-installs the continuous adapter when frame callbacks are registered.
     */
    override fun setOneShotFrameCallback(callback: CameraDevice.FrameCallback) {
        setStateCallback(NoOpFocusCallback())
        camera?.setOneShotPreviewCallback { frame, _ ->
            frame?.let {
                callback.onFrame(it, getPreviewSize())
            }
            if (previewCallbacks.isNotEmpty()) {
                camera?.setPreviewCallback(previewCallback)
            }
        }
    }

    /**
     * Removing the last callback unhooks the camera's preview callback so frames stop arriving.
     */
    override fun removeFrameCallback(callback: CameraDevice.FrameCallback) {
        if (!previewCallbacks.contains(callback)) return
        previewCallbacks.remove(callback)
        if (previewCallbacks.isEmpty()) {
            camera?.setPreviewCallback(null)
        }
    }

    /**
     * Takes a JPEG still, not a preview frame, and passes displayOrientation as the second
     * argument. Preview restarts and capturing clears only when the callback returns true; on
     * false both stay as they are and later captures are refused.
     */
    override fun setPreviewCallback(callback: CameraDevice.PreviewCallback) {
        if (!isPrepared()) return
        if (capturing) return
        capturing = true
        val jpegCallback =
                Camera.PictureCallback { data, _ ->
                    val continuePreview =
                            callback.onFrame(
                                    data,
                                    displayOrientation
                            )
                    if (continuePreview) {
                        // Camera.takePicture stops the preview, so it has to be started again here
                        // before previewing is set back to true.
                        camera?.startPreview()
                        previewing = true
                        capturing = false
                    }
                }

        camera?.takePicture(null, null, jpegCallback)
    }

    /**
     * Runs autoFocus only when the current focus mode is flagged true in FOCUS_MODES, which is
     * just "auto"; in other modes the callback is never called. Failures are logged and swallowed.
     */
    override fun setStateCallback(callback: CameraDevice.ResultCallback?) {
        if (!isPrepared()) return
        try {
            val bestFocusMode = camera!!.parameters.focusMode
            FOCUS_MODES.find { it.first == bestFocusMode }
                    ?.takeIf { it.second }
                    ?.run {
                        camera?.autoFocus(AutoFocusAdapter(callback))
                    }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Clamps zoom into 1..maxZoom and maps it to a fraction of the camera's zoom range, e.g.
     * maxZoom 4 and zoom 2.5 give 1.5 / 4 = 0.375. The clamped factor is returned, not the
     * truncated step that is applied.
     */
    override fun setZoom(zoom: Float): Float {
        if (!isPrepared()) return 1f
        val maxZoom = getMaxZoom()
        val zoomFactor = min(max(zoom, 1f), maxZoom.toFloat())
        camera?.applyParameters(ZoomParamsAction((zoomFactor - 1f) / maxZoom))
        return zoomFactor
    }

    override fun isPrepared(): Boolean {
        return camera != null
    }

    override fun isPreviewing(): Boolean {
        return previewing
    }

    /**
     * Unhooks callbacks before stopping and releasing; clearing camera makes isPrepared false,
     * while cameraId keeps its last value.
     */
    override fun close() {
        if (!isPrepared()) return
        camera?.let {
            it.setErrorCallback(null)
            it.setPreviewCallback(null)
            stopPreview()
            it.release()
        }
        camera = null
    }

    /**
     * Reports false at once when no camera is open or a capture is running; otherwise the result
     * of saveJpeg is reported later, and returning true restarts preview and clears capturing.
     */
    override fun takePicture(width: Int, height: Int, output: String, callback: (Boolean) -> Unit) {
        if (!isPrepared() || capturing) {
            callback(false)
            return
        }
        setPreviewCallback(object : CameraDevice.PreviewCallback {
            override fun onFrame(data: ByteArray, size: Int): Boolean {
                callback(saveJpeg(data, size, width, height, output))
                return true
            }
        })
    }

    /**
     * Turns the JPEG upright by the display orientation and scales it to width x height when both
     * are positive.
     */
    private fun saveJpeg(data: ByteArray, orientation: Int, width: Int, height: Int, output: String): Boolean {
        return try {
            // A null decode means the bytes are not an image, reported as false.
            val picture = BitmapFactory.decodeByteArray(data, 0, data.size) ?: return false
            val matrix = Matrix().apply { postRotate(orientation.toFloat()) }
            var bitmap = Bitmap.createBitmap(picture, 0, 0, picture.width, picture.height, matrix, true)
            if (width > 0 && height > 0) {
                bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true)
            }
            // Overwrites output and returns whatever compress reports; any exception on the way
            // becomes false.
            FileOutputStream(output).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        } catch (e: Throwable) {
            e.printStackTrace()
            false
        }
    }

    override fun open(
        cameraId: Int,
        imageWidth: Int,
        flashMode: String,
        openCallback: (Boolean) -> Unit
    ) {
        // With no surface yet, the open is parked and replayed by SurfaceListener with the same
        // arguments.
        if (surfaceTexture == null) {
            pendingOpen = Runnable { open(cameraId, imageWidth, flashMode, openCallback) }
            return
        }

        // The same id already open is a no-op and openCallback is not called; a different id is
        // closed and the recursive call takes the fresh-open path below.
        if (isPrepared()) {
            if (this@Camera1TextureView.cameraId != cameraId) {
                close()
            } else {
                return
            }
            open(cameraId, imageWidth, flashMode, openCallback)
            return
        }

        // Computed before Camera.open so it can be applied right after; this reads the Activity's
        // current display rotation.
        this.displayOrientation = calculateDisplayOrientation(cameraId)

        try {
            // On failure the callback gets false and camera is left null, so isPrepared stays
            // false.
            camera = Camera.open(cameraId)
        } catch (e: Throwable) {
            e.printStackTrace()
            openCallback(false)
            camera?.release()
            camera = null
            return
        }

        camera?.setDisplayOrientation(displayOrientation)

        // surfaceSize is known here because open only gets this far once the surface texture
        // exists.
        fixedSurfaceSize.setSize(
                imageWidth,
                (imageWidth * 1.0f / surfaceSize.width * surfaceSize.height).toInt()
        )

        // All sizes, format, focus and flash are edited on one Parameters object, which
        // applyParameters writes back in a single set.
        camera?.applyParameters {
            val parameters = this
            // 预览尺寸
            val previewSize = parameters.supportedPreviewSizes
            val selectedPreviewSize = chooseSize(
                    surfaceSize.width,
                    surfaceSize.height,
                    displayOrientation,
                    imageWidth,
                    previewSize
            )
            parameters.setPreviewSize(
                    selectedPreviewSize.width,
                    selectedPreviewSize.height
            )

            // JPEG 缩略图尺寸
            val jpegSizes = parameters.supportedJpegThumbnailSizes
            val selectedThumbnailSize = chooseSize(
                    surfaceSize.width,
                    surfaceSize.height,
                    displayOrientation,
                    imageWidth,
                    jpegSizes
            )
            parameters.setJpegThumbnailSize(
                    selectedThumbnailSize.width,
                    selectedThumbnailSize.height
            )

            // 拍照图片尺寸
            val pictureSizes = parameters.supportedPictureSizes
            // The picture size is steered toward the chosen preview size so stills keep the
            // preview's aspect ratio.
            val selectedPictureSize = chooseSize(
                    surfaceSize.width,
                    surfaceSize.height,
                    displayOrientation,
                    imageWidth,
                    pictureSizes,
                    selectedPreviewSize
            )
            parameters.setPictureSize(
                    selectedPictureSize.width,
                    selectedPictureSize.height
            )

            // 预览格式 NV21
            if (parameters.supportedPreviewFormats.contains(ImageFormat.NV21)) {
                parameters.previewFormat = ImageFormat.NV21
            }

            parameters.focusMode = bestFocusMode

            if (parameters.supportedFlashModes != null && parameters.supportedFlashModes.contains(flashMode)) {
                parameters.flashMode = flashMode
            }

            // Posted so setTransform runs later on the view's message queue; the surface size is
            // read when the runnable runs.
            post {
                setTransform(
                        computeTransform(
                                selectedPreviewSize,
                                displayOrientation,
                                surfaceSize.width,
                                surfaceSize.height
                        )
                )
            }
        }

        // The texture is attached after parameters are written, so preview starts with the chosen
        // settings.
        camera?.setPreviewTexture(surfaceTexture)
        camera?.setErrorCallback(errorCallback)

        startPreview()

        // Recorded only after a successful open, so a failed open does not block a retry with the
        // same id.
        this.cameraId = cameraId

        // Frame callbacks registered before the camera existed are hooked up now.
        if (previewCallbacks.isNotEmpty()) {
            camera?.setPreviewCallback(previewCallback)
        }

        openCallback.invoke(true)
    }

    /**
     * Picks the first FOCUS_MODES entry the camera supports, falling back to its first supported
     * mode; e.g. support for only "auto" and "fixed" gives "auto".
     */
    private val bestFocusMode: String
        get() {
            camera!!.parameters.run {
                val supportFocusModes = supportedFocusModes
                var bestFocusMode = supportFocusModes[0]
                for (focus in FOCUS_MODES) {
                    if (supportFocusModes.contains(focus.first)) {
                        bestFocusMode = focus.first
                        break
                    }
                }
                return bestFocusMode
            }
        }

    /**
     * Guarded by previewing so repeated calls are harmless; when startPreview throws, the error is
     * logged and previewing stays false.
     */
    private fun startPreview() {
        val camera = camera ?: return
        if (previewing) return
        try {
            camera.startPreview()
            previewing = true
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Same guard as startPreview in reverse; a thrown stopPreview leaves previewing true.
     */
    private fun stopPreview() {
        val camera = camera ?: return
        if (!previewing) return
        try {
            camera.stopPreview()
            previewing = false
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * With a preferred size, returns it when the list contains it, or else the last entry with the
     * same width and height ratios whose short side reaches both minimums. Otherwise sizes are
     * turned to display orientation and kept when the short side reaches imageWidth. Those that
     * also cover the minimum width and height win, in SizeComparator order. E.g. surface
     * 1080x1920, imageWidth 720, orientation 90: 1280x720 and 1920x1080 both qualify, and 1280x720
     * wins with factor 1280 against 693120. An empty list throws NoSuchElementException.
     */
    private fun chooseSize(
            surfaceWidth: Int,
            surfaceHeight: Int,
            orientation: Int,
            imageWidth: Int,
            sizes: List<Camera.Size>,
            preferredSize: Camera.Size? = null
    ): Camera.Size {
        val minimumWidth = imageWidth
        // The height the viewfinder needs at imageWidth, keeping the surface's aspect ratio.
        val minimumHeight = (imageWidth * 1.0f / surfaceWidth * surfaceHeight).toInt()

        preferredSize?.let { preferred ->
            if (sizes.contains(preferred)) return preferred

            sizes.filter {
                        val widthSide = it.width.toFloat() / preferred.width
                        val heightSide = it.height.toFloat() / preferred.height
                        val aspectRatio = widthSide == heightSide

                        aspectRatio && min(it.width, it.height) >= max(minimumWidth, minimumHeight)
                    }
                    .takeIf { it.isNotEmpty() }
                    ?.run {
                        return last()
                    }
        }

        val chosenIndices = mutableListOf<IndexedSize>()

        when (orientation) {
            0, 180 ->
                sizes.forEachIndexed { index, aSize ->
                    chosenIndices.add(IndexedSize(index, aSize.width, aSize.height))
                }
            else ->
                sizes.forEachIndexed { index, aSize ->
                    chosenIndices.add(IndexedSize(index, aSize.height, aSize.width))
                }
        }

        val goodEnough =
                chosenIndices
                        .filter {
                            min(it.width, it.height) >= minimumWidth
                        }
                        .sortedWith(SizeComparator(imageWidth))

        val matchViewfinder = goodEnough.filter { it.width >= minimumWidth && it.height >= minimumHeight }

        val index =
                when {
                    matchViewfinder.isNotEmpty() -> matchViewfinder.first().getIndex()
                    goodEnough.isNotEmpty() -> goodEnough.first().getIndex()
                    else -> chosenIndices.first().getIndex()
                }

        return sizes[index]
    }

    // 根据摄像头朝向和屏幕旋转角度计算预览的显示角度
    private fun calculateDisplayOrientation(cameraId: Int): Int {
        val cameraInfo = Camera.CameraInfo()
        Camera.getCameraInfo(cameraId, cameraInfo)

        val degrees =
                when (activityOrientation) {
                    Surface.ROTATION_0 -> 0
                    Surface.ROTATION_90 -> 90
                    Surface.ROTATION_180 -> 180
                    Surface.ROTATION_270 -> 270
                    else -> 0
                }

        return if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            val orientation = (cameraInfo.orientation + degrees) % 360
            (360 - orientation) % 360
        } else {
            (cameraInfo.orientation - degrees + 360) % 360
        }
    }

    /**
     * Builds a centre-crop matrix: the preview is scaled by the larger axis ratio so it covers the
     * view, and the overflow is split evenly. E.g. preview 1280x720 at 90 degrees is 720x1280; on
     * 1080x2160 the scale is max(1.5, 1.6875) = 1.6875, giving 1215x2160 and a buffer rect from
     * -67.5 to 1147.5 horizontally.
     */
    private fun computeTransform(
            size: Camera.Size,
            orientation: Int,
            surfaceWidth: Int,
            surfaceHeight: Int
    ): Matrix {
        val previewSize =
                when (orientation) {
                    0, 180 -> CameraDevice.Size(size.width, size.height)
                    else -> CameraDevice.Size(size.height, size.width)
                }

        val matrix = Matrix()
        val viewRect = RectF(0f, 0f, surfaceWidth.toFloat(), surfaceHeight.toFloat())

        val xScale = surfaceWidth / previewSize.width.toFloat()
        val yScale = surfaceHeight / previewSize.height.toFloat()

        val maxScale = max(xScale, yScale)
        // centerX and centerY hold the preview width and height after scaling.
        val centerX = previewSize.width * maxScale
        val centerY = previewSize.height * maxScale

        val bufferRect = RectF(-(centerX - surfaceWidth) / 2, -(centerY - surfaceHeight) / 2, (centerX + surfaceWidth) / 2, (centerY + surfaceHeight) / 2)

        matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL)

        return matrix
    }

    /**
     * All three listed error codes are ignored, so the camera stays open and no caller is told.
     */
    private val errorCallback =
            Camera.ErrorCallback { error, _ ->
                when (error) {
                    Camera.CAMERA_ERROR_UNKNOWN -> {
                        // do nothing
                    }
                    Camera.CAMERA_ERROR_SERVER_DIED -> {
                        // do nothing
                    }
                    Camera.CAMERA_ERROR_EVICTED -> {
                        // do nothing
                    }
                }
            }

    /**
     * Orders by (shortSide - minSide + 1) * longSide, smallest first, so sizes just above the
     * minimum with short long sides come first; e.g. minSide 720 and 1280x720 give 1 * 1280 =
     * 1280. It casts both items to IndexedSize, so it fits only lists of those.
     */
    private class SizeComparator<T>(private val minSide: Int) : Comparator<T> {
        override fun compare(o1: T, o2: T): Int {
            val size1 = o1 as IndexedSize
            size1.apply {
                val smallSize = min(size1.width, size1.height)
                val longSide = max(size1.width, size1.height)
                val size1FitFactor = (smallSize - minSide + 1) * longSide

                val size2 = o2 as IndexedSize
                size2.apply {
                    val smallSize = min(size2.width, size2.height)
                    val longSide = max(size2.width, size2.height)
                    val size2FitFactor = (smallSize - minSide + 1) * longSide

                    return compareValues(size1FitFactor, size2FitFactor)
                }
            }
        }
    }

    /**
     * Keeps the position in the camera's list so chooseSize can return the original Camera.Size
     * after swapping width and height.
     */
    private class IndexedSize(private val index: Int, width: Int, height: Int) : CameraDevice.Size(width, height) {
        fun getIndex(): Int {
            return index
        }
    }

    /**
     * Turns a 0..1 fraction into a zoom step, e.g. 0.375 with maxZoom 60 gives 22 after
     * truncation; it does nothing when zoom is unsupported.
     */
    private class ZoomParamsAction(private val zoomFraction: Float) :
            (Camera.Parameters) -> Unit {
        override fun invoke(p1: Camera.Parameters) {
            if (p1.isZoomSupported) p1.zoom = (zoomFraction * p1.maxZoom).toInt()
        }
    }

    private class AutoFocusAdapter(private val callback: CameraDevice.ResultCallback?) :
            Camera.AutoFocusCallback {
        override fun onAutoFocus(success: Boolean, camera: Camera?) {
            callback?.onResult(success)
        }
    }

    companion object {
        private const val TAG = "b"

        /**
         * List order is the preference used by bestFocusMode; the Boolean marks modes for which
         * setStateCallback triggers autoFocus.
         */
        private val FOCUS_MODES =
                listOf(
                        "continuous-video" to false,
                        "continuous-picture" to false,
                        "auto" to true,
                        "infinity" to false,
                        "fixed" to false
                )
    }

    class NoOpFocusCallback : CameraDevice.ResultCallback {
        override fun onResult(success: Boolean) {
        }
    }

    /**
     * Hands each preview frame to every registered frame callback.
     */
    private class PreviewCallbackAdapter(private val view: Camera1TextureView) : Camera.PreviewCallback {
        /**
         * Null frames are dropped.
         */
        override fun onPreviewFrame(data: ByteArray?, camera: Camera?) {
            val frame = data ?: return
            // Iterates over a copy so callbacks may add or remove themselves during delivery;
            // getPreviewSize is read again for each callback.
            ArrayList(view.previewCallbacks).forEach { it.onFrame(frame, view.getPreviewSize()) }
        }
    }

    /**
     * Tracks the surface size, runs an open that waited for the surface and closes the camera
     * when the surface goes away.
     */
    private class SurfaceListener(private val view: Camera1TextureView) : SurfaceTextureListener {
        override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
            // The size is stored before the pending open runs, because open divides by the surface
            // width.
            view.surfaceSize.setSize(width, height)
            view.pendingOpen?.run()
            view.pendingOpen = null
        }

        /**
         * Only records the size; the sizes and transform chosen in open are not recomputed.
         */
        override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
            view.surfaceSize.setSize(width, height)
        }

        override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
            view.close()
            // Returning true lets TextureView release the SurfaceTexture after the camera is
            // closed.
            return true
        }

        override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
        }
    }
}

/**
 * Reads the parameters, changes them with block and sets them back on the camera.
 */
private fun Camera.applyParameters(block: Camera.Parameters.() -> Unit) {
    val params = parameters
    params.block()
    // Edits to a Parameters object take effect on the camera only after it is set back.
    parameters = params
}
