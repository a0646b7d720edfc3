/*
 * Turns JSON lists of 2D canvas commands, each an object with a method name and a data array, into
 * replayable draw steps and paints them onto an Android Canvas. parseActions looks each method up
 * in one factory map and builds a step that parses its data straight away; every step is wrapped
 * with the one shared CanvasPaint. setActions prepares the new steps, keeps the list as the base
 * list and asks the host to redraw. draw runs on the main thread only: it resets scale and paint,
 * replays the pending list (or else the last drawn list) and moves pending steps to the drawn
 * list. Steps pass paint, path, matrix and clip state to each other through the shared paint, the
 * two Path objects, scaleX and scaleY, and DrawState, so their order matters.
 */
package com.syvonix.lib.applet.canvas.draw

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import com.syvonix.lib.applet.canvas.CanvasHost
import com.syvonix.lib.applet.canvas.ICanvasContext
import com.syvonix.lib.applet.canvas.action.step.EmptyDrawStep
import com.syvonix.lib.applet.canvas.action.step.CompositeStep
import com.syvonix.lib.applet.canvas.action.step.DrawStep
import com.syvonix.lib.applet.canvas.action.step.DrawStepFactory
import com.syvonix.lib.applet.canvas.action.step.ImageDrawStep
import com.syvonix.lib.applet.canvas.action.step.NamedStep
import com.syvonix.lib.applet.canvas.style.CanvasStyle
import com.syvonix.lib.applet.cover.path.Path
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.utils.ChooseRequest
import com.syvonix.lib.applet.ui.util.isMainThread
import org.json.JSONArray
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Stack

/**
 * Owns the step lists for one CanvasHost. None of its state is synchronized, and draw returns
 * without painting unless it is called on the main thread.
 */
open class Canvas2DContext(override val iCanvas: CanvasHost) : ICanvasContext {

    val context: Context
        get() = iCanvas.getContext()

    /**
     * Only asks the host to redraw; the steps run when draw is next called with a canvas.
     */
    fun flush() {
        iCanvas.requestDraw()
    }

    /**
     * StepClearer calls start on each wrapper, which releases its step, and then empties the list.
     * A step held by more than one of these lists is released more than once; a ValueAction skips
     * onRecycle once its value is null. The paint stack is emptied as well.
     */
    fun clearCache() {
        StepClearer.runAndClear(drawnActions)
        StepClearer.runAndClear(baseActions)
        StepClearer.runAndClear(actions)
        paintStack.clear()
    }

    /**
     * Measures with the shared paint as the last replay left it, because the paint is reset only
     * at the start of draw and the paint-setting steps change it during replay.
     */
    fun measureText(text: String): Float {
        return defaultPaint.measureText(text)
    }

    /**
     * Device pixels per canvas unit on each axis. draw resets both to 1 and the SizeInit or
     * setSize step at the head of the list sets them again, so outside draw they hold the last
     * replay's values, which getImageData and saveToFile use.
     */
    private var scaleX: Float = 1f
    private var scaleY: Float = 1f
    /**
     * The last prepared step named setSize. It is put at the front of each later non-reserved,
     * non-empty list in place of a SizeInit step.
     */
    private var sizeAction: NamedStep? = null
    /**
     * Readable only while draw runs. It carries the pending state transform and the canvas save
     * counts from step to step.
     */
    private val drawState = DrawState()
    /**
     * The one paint every step is wrapped with, so paint-setting steps change what later drawing
     * steps use; draw resets it before each replay.
     */
    private val defaultPaint = CanvasPaint()
    /**
     * Path steps built while a clip command's contents are parsed write to recordPath; all others
     * write to mainPath. The choice is fixed when the step is created, from the drawing flag.
     */
    private val mainPath = Path()
    private val recordPath = Path()
    /**
     * Steps waiting for the next draw; draw replays them once and then moves them to drawnActions.
     */
    private val actions = mutableListOf<NamedStep>()
    /**
     * The last non-empty list set by setActions. It is the prefix for reserved batches and the
     * list replayed for an empty non-reserved batch.
     */
    private val baseActions = mutableListOf<NamedStep>()
    /**
     * What the last draw painted, replayed whenever draw runs with no pending steps.
     */
    private val drawnActions = mutableListOf<NamedStep>()
    /**
     * Paint copies pushed by save steps and popped by restore steps, paired with the counts in
     * DrawState.saveStack.
     */
    private val paintStack = Stack<CanvasPaint>()
    /**
     * Canvas save count taken by the first clip step to run, -1 until then; only that first clip
     * sets it. putImageData restores to it to drop clips.
     */
    private var clipSaveCount = -1
    /**
     * Count returned by draw's own canvas.save(). draw restores to it at the end, which undoes
     * every save, clip and matrix change the steps made during that call.
     */
    private var saveCount = 0
    /**
     * True only while createClipStep parses its nested commands, so the path steps created then
     * bind to recordPath.
     */
    private var drawing = false

    /**
     * Replays the pending list if there is one, otherwise the last drawn list, so a repeat call
     * with nothing new paints the same picture. Pending steps become the drawn list only after all
     * of them have drawn.
     */
    fun draw(canvas: Canvas) {
        // Off the main thread nothing is drawn and no list changes.
        if (!isMainThread()) return
        // Scale goes back to 1 and the paint is reset, so each replay starts from the same state;
        // the size step at the head of the list then sets the scale again.
        resetState()
        saveCount = canvas.save()
        if (actions.isNotEmpty()) {
            for (action in actions) {
                action.draw(canvas)
            }
            drawnActions.clear()
            drawnActions.addAll(actions)
            actions.clear()
        } else if (drawnActions.isNotEmpty()) {
            for (action in drawnActions) {
                action.draw(canvas)
            }
        }

        canvas.restoreToCount(saveCount)
        endDrawing()
    }

    /**
     * Holds state that only makes sense during a replay. Every getter throws IllegalStateException
     * unless setDrawing(true) has been called; resetState sets the flag and endDrawing clears it.
     */
    private class DrawState {
        private var drawing: Boolean = false
        /**
         * Transform set by the latest state step and not yet used. Path and clip steps apply it
         * and then set it back to null.
         */
        var params: MatrixParams? = null
            get() {
                checkDrawing()
                return field
            }
            set(value) {
                checkDrawing()
                field = value
            }

        /**
         * Canvas save counts pushed by save steps and popped by restore steps. The getter checks
         * the flag, so even a push or a pop throws outside draw.
         */
        val saveStack = Stack<Int>()
            get() {
                checkDrawing()
                return field
            }

        fun setDrawing(drawing: Boolean) {
            this.drawing = drawing
        }

        private fun checkDrawing() {
            if (!drawing) {
                throw IllegalStateException("All fields are only accessible during drawing. Set isDrawing field before use fields.")
            }
        }
    }

    /**
     * Step that carries a Size: detach fills it through onPrepare and draw passes it to onDraw.
     * The size must be prepared, which setActions does by calling stop on the wrapper, before the
     * step draws. attach and release do nothing.
     */
    private abstract class SizedAction : DrawStep {
        private var size: Size = Size(0f, 0f)

        final override fun draw(canvas: Canvas, paint: CanvasPaint) {
            onDraw(canvas, paint, size)
        }

        final override fun detach(paint: CanvasPaint) {
            onPrepare(paint, size)
        }

        override fun release() {
        }

        override fun attach(paint: CanvasPaint) {
        }

        abstract fun onDraw(canvas: Canvas, paint: CanvasPaint, size: Size)
        abstract fun onPrepare(paint: CanvasPaint, size: Size)
    }

    /**
     * Binds a DrawStep to a paint and maps the NamedStep calls onto it: create attaches, stop
     * detaches, start releases, and draw draws with the bound paint. The name starts empty and is
     * set by createFactory or, for SizeInit, by setActions.
     */
    private class ActionWrapper(private val action: DrawStep, private val paint: CanvasPaint) : NamedStep {
        private var stepName: String = ""

        fun create() {
            action.attach(paint)
        }

        override fun start() {
            action.release()
        }

        override fun stop() {
            action.detach(paint)
        }

        override fun draw(canvas: Canvas) {
            action.draw(canvas, paint)
        }

        override fun setName(name: String) {
            stepName = name
        }

        override fun getName(): String {
            return stepName
        }
    }

    class ImageData constructor(val bytes: ByteArray, height: Int, width: Int) {
        val height = width
        val width = height
    }

    /**
     * Reads a region in canvas units. The host's bitmap is scaled by 1/scaleX and 1/scaleY, so
     * 1080 pixels at scale 3 become 360, and the region is cut out and turned into RGBA bytes.
     * Width and height are cut back at the right and bottom edges, so x 300 with width 100 on a
     * 360-wide canvas gives 60. x and y are used as given. The scale is the one left by the last
     * draw.
     */
    fun getImageData(x: Int, y: Int, width: Int, height: Int): ImageData {
        val bitmap = iCanvas.getBitmap()
        val scaledBitmap =
            Bitmap.createScaledBitmap(bitmap, (bitmap.width / scaleX).toInt(), (bitmap.height / scaleY).toInt(), true)
        val canvasWidth = scaledBitmap.width
        val canvasHeight = scaledBitmap.height
        val innerWidth = if (x + width > canvasWidth) canvasWidth - x else width
        val innerHeight = if (y + height > canvasHeight) canvasHeight - y else height
        val imageData = Bitmap.createBitmap(scaledBitmap, x, y, innerWidth, innerHeight)
        val bytes = toRgbaBytes(imageData)
        bitmap.recycle()
        scaledBitmap.recycle()
        imageData.recycle()
        return ImageData(bytes, imageData.width, imageData.height)
    }

    /**
     * Queues a step that draws the RGBA bytes of an rWidth by rHeight image at (x, y) in canvas
     * units, limited to the dirty region. The bitmap is built at once, because wrapping a
     * ValueAction creates its value. Since reserved is true, the step goes after the base list. It
     * is recycled through the recycle block when the step is released.
     */
    fun putImageData(
        imageBytes: ByteArray,
        rWidth: Int,
        rHeight: Int,
        x: Float,
        y: Float,
        dirtyX: Int,
        dirtyY: Int,
        dirtyWidth: Int,
        dirtyHeight: Int
    ) {
        // There must be at least four bytes per pixel; extra bytes are allowed. The product is
        // taken in Long so that large sizes cannot overflow Int before the comparison.
        if (rWidth <= 0 || rHeight <= 0 || imageBytes.size.toLong() < rWidth.toLong() * rHeight.toLong() * 4L)
            throw IllegalArgumentException("Illegal argument image data, size does not match width and height")
        // Only the right and bottom edges are clamped to the image: rWidth 10, dirtyX 4 and
        // dirtyWidth 10 give a right edge of 10 and a width of 6.
        val right = Math.min(dirtyX + dirtyWidth, rWidth)
        val bottom = Math.min(dirtyY + dirtyHeight, rHeight)
        val src = Rect(dirtyX, dirtyY, right, bottom)
        // The destination keeps the size of the clipped source region.
        val width = right - dirtyX
        val height = bottom - dirtyY
        // The dirty offset moves the destination too, so x 20 with dirtyX 4 and width 6 places the
        // pixels from 24 to 30.
        val left = x + dirtyX
        val top = y + dirtyY
        val dst = RectF(left, top, width + left, height + top)
        setActions(
            listOf(
                ValueAction.newBuilder {
                    // Bytes arrive in RGBA order. Turning each group into ARGB and reading them as
                    // big-endian Ints gives the color values that setPixels expects.
                    val image = ByteBuffer.wrap(rotatePixelBytesRight(imageBytes)).order(ByteOrder.BIG_ENDIAN).asIntBuffer()
                    val pixels = IntArray(imageBytes.size / 4)
                    image.get(pixels)
                    val bitmap = Bitmap.createBitmap(rWidth, rHeight, Bitmap.Config.ARGB_8888)
                    bitmap.setPixels(pixels, 0, rWidth, 0, 0, rWidth, rHeight)
                    bitmap
                }.setDrawBlock { canvas, paint, bitmap ->
                    // Drop any clip left over from a previous clip step before drawing raw pixels.
                    if (clipSaveCount > saveCount) {
                        // restoreToCount also pops any saves made after the first clip, such as
                        // those pushed by save steps, so the paired entries in saveStack then
                        // refer to saves that are already gone.
                        canvas.restoreToCount(clipSaveCount)
                    }
                    canvas.drawBitmap(bitmap, src, dst, paint.useFillAndStroke())
                }.setRecycleBlock { bitmap ->
                    bitmap.recycle()
                }.attachTo(this)
            ), true
        )
    }

    /**
     * Moves the first byte of each four-byte group to the end, turning A R G B into R G B A: FF 10
     * 20 30 becomes 10 20 30 FF. The length must be a multiple of 4.
     */
    private fun rotatePixelBytesLeft(bytes: ByteArray): ByteArray {
        if (bytes.size % 4 != 0)
            throw IllegalArgumentException("Illegal argument argb, size must be times of 4")
        val dst = ByteArray(bytes.size)
        var i = 0
        while (i < bytes.size) {
            val a = bytes[i]
            val r = bytes[i + 1]
            val g = bytes[i + 2]
            val b = bytes[i + 3]
            dst[i] = r
            dst[i + 1] = g
            dst[i + 2] = b
            dst[i + 3] = a
            i += 4
        }
        return dst
    }

    /**
     * getPixels gives ARGB Ints, and a ByteBuffer is big-endian by default, so writing them
     * through asIntBuffer lays each pixel out as A, R, G, B before the reorder to R, G, B, A.
     */
    fun toRgbaBytes(bitmap: Bitmap): ByteArray {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val image = ByteBuffer.allocate(pixels.size * 4)
        image.asIntBuffer().put(pixels)
        val bytes = image.array()
        return rotatePixelBytesLeft(bytes)
    }

    /**
     * Reverse of rotatePixelBytesLeft: it moves the last byte of each group to the front, so 10 20
     * 30 FF becomes FF 10 20 30.
     */
    private fun rotatePixelBytesRight(bytes: ByteArray): ByteArray {
        if (bytes.size % 4 != 0)
            throw IllegalArgumentException("Illegal argument argb, size must be times of 4")
        val dst = ByteArray(bytes.size)
        var i = 0
        while (i < bytes.size) {
            val r = bytes[i]
            val g = bytes[i + 1]
            val b = bytes[i + 2]
            val a = bytes[i + 3]
            dst[i] = a
            dst[i + 1] = r
            dst[i + 2] = g
            dst[i + 3] = b
            i += 4
        }
        return dst
    }

    /**
     * Renders the steps into a new bitmap the size of the host, cuts out a region given in canvas
     * units, scales it to the destination size and writes it to a temp file in tempDir, reporting
     * through onSuccess or onFail. The render goes through draw, so it paints nothing off the main
     * thread and, like a host draw, moves the pending steps to the drawn list.
     */
    override fun saveToFile(
        tempDir: File,
        x: Float,
        y: Float,
        width: Float,
        height: Float,
        destWidth: Int,
        destHeight: Int,
        fileType: String,
        quality: Float,
        onSuccess: (File) -> Unit,
        onFail: (Throwable) -> Unit
    ) {
        // Only a fileType of png, in any letter case, gives PNG. Every other type is written as
        // JPEG, while the file still gets .fileType as its suffix.
        val compressFormat = {
            if ("png".equals(fileType, ignoreCase = true)) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
        }
        val bitmap = Bitmap.createBitmap(iCanvas.getWidth(), iCanvas.getHeight(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.save()
        draw(canvas)
        canvas.restore()
        // The region is given in canvas units and converted with the scale of the draw above,
        // which recalculates it first.
        val sX = (x * scaleX).toInt()
        val sY = (y * scaleY).toInt()
        val sWidth = (width * scaleX).toInt()
        val sHeight = (height * scaleY).toInt()
        // -1 keeps the region's pixel size: a width of 100 with scaleX 3 gives 300.
        val dWidth = if (destWidth == -1) sWidth else destWidth
        val dHeight = if (destHeight == -1) sHeight else destHeight
        // Quality is a fraction turned into 0 to 100 and clamped: 0.85 gives 85, 1.5 gives 100 and
        // -0.2 gives 0.
        val qualityValue = Math.max(0, Math.min((quality * 100).toInt(), 100))
        // Cutting, scaling, creating the file and compressing all happen inside the request block.
        // Its result goes to onSuccess, and whatever the request reports through onError goes to
        // onFail.
        ChooseRequest.create {
            val clipped = Bitmap.createBitmap(bitmap, sX, sY, sWidth, sHeight)
            val scaled = Bitmap.createScaledBitmap(clipped, dWidth, dHeight, true)
            val file = File.createTempFile("canvas", ".$fileType", tempDir)
            file.outputStream().use { output ->
                scaled.compress(compressFormat(), qualityValue, output)
            }
            file
        }
            .onSuccess { file -> onSuccess(file) }
            .onError { error -> onFail(error) }
            .execute()
    }

    private fun resetState() {
        scaleX = 1f
        scaleY = 1f
        defaultPaint.reset()
        // Opens DrawState for this replay; endDrawing closes it after the final restore.
        drawState.setDrawing(true)
    }

    /**
     * Logical canvas size in canvas units, filled by a SizedAction's onPrepare.
     */
    private class Size(
        var width: Float,
        var height: Float
    ) {
        fun setSize(width: Float, height: Float) {
            this.width = width
            this.height = height
        }
    }

    /**
     * Square bounds of the circle around (x, y). The angles arrive already in degrees, converted
     * by the arc factory.
     */
    internal class ArcParams(
        x: Float,
        y: Float,
        radius: Float,
        val startAngle: Float,
        val endAngle: Float
    ) {
        val bounds: RectF = RectF(x - radius, y - radius, x + radius, y + radius)
    }

    /**
     * Values of a fillText or strokeText command, in the order of its data array.
     */
    internal data class Text(
        val text: String,
        val x: Float,
        val y: Float,
        val maxWidth: Float
    )

    /**
     * Matrix values for the scale, setTransform and transform steps. Each step reuses the Matrix
     * held here on every draw.
     */
    internal data class Transform(
        val scaleX: Float,
        val scaleY: Float,
        val skewX: Float,
        val skewY: Float,
        val translateX: Float,
        val translateY: Float,
        val matrix: Matrix
    ) {
        /** The 3 × 3 values of the matrix that this transform is, for Matrix.setValues. */
        fun toValues() = floatArrayOf(scaleX, skewX, translateX, skewY, scaleY, translateY, 0f, 0f, 1f)
    }

    internal data class ShadowLayer(
        val radius: Float,
        val dx: Float,
        val dy: Float,
        val shadowColor: Int
    )

    /**
     * Two tangent points and a radius for the arcTo command, passed to Path.addRoundedCorner.
     */
    internal data class ArcTo(
        val x1: Float,
        val y1: Float,
        val x2: Float,
        val y2: Float,
        val radius: Float
    )

    /**
     * bounds turns width and height into right and bottom edges: (10, 20, 30, 40) gives left 10,
     * top 20, right 40 and bottom 60.
     */
    internal class RectParams(
        x: Float,
        y: Float,
        width: Float,
        height: Float
    ) {
        val bounds: RectF = RectF(x, y, x + width, y + height)
    }

    /**
     * Target point for moveTo and lineTo.
     */
    internal data class To(
        val x: Float,
        val y: Float
    )

    /**
     * Two control points and an end point for a cubic curve, in the order of the command's data.
     */
    internal data class BezierCurveTo(
        val cp1x: Float,
        val cp1y: Float,
        val cp2x: Float,
        val cp2y: Float,
        val x: Float,
        val y: Float
    )

    /**
     * One control point and an end point for a quadratic curve.
     */
    internal data class QuadraticCurveTo(
        val cpx: Float,
        val cpy: Float,
        val x: Float,
        val y: Float
    )

    /**
     * The six values of a state command, read from its data in this order.
     */
    internal class MatrixParams(
        val scaleX: Float,
        val scaleY: Float,
        val skewX: Float,
        val skewY: Float,
        val translateX: Float,
        val translateY: Float
    ) {

        private val matrix = Matrix()

        /**
         * Builds scale, then skew, then translate into the one Matrix this object holds, so each
         * call overwrites the result an earlier caller still holds. With scale 2, no skew and
         * translate 5, x 1 maps to 7.
         */
        fun getMatrix(): Matrix {
            val matrix = matrix
            matrix.reset()
            matrix.postScale(scaleX, scaleY)
            matrix.postSkew(skewX, skewY)
            matrix.postTranslate(translateX, translateY)
            return matrix
        }
    }

    /**
     * Entry point for a batch of commands. With reserved true they are added after the current
     * base list; otherwise they replace it.
     */
    fun setActions(newActions: JSONArray, reserved: Boolean) {
        val parsedActions = parseActions(newActions)
        setActions(parsedActions, reserved)
    }

    /**
     * Builds the pending list and, when it is not empty, makes it the new base list, prepares the
     * new steps and asks for a redraw. With base [setSize, A]: [B] reserved gives [setSize, A, B];
     * [B] not reserved gives [setSize, B] using the remembered setSize step; an empty non-reserved
     * batch replays [setSize, A].
     */
    private fun setActions(newActions: List<NamedStep>, reserved: Boolean) {
        actions.clear()
        if (reserved) {
            actions.addAll(baseActions)
            actions.addAll(newActions)
        } else {
            // An empty non-reserved batch just replays the base list.
            if (newActions.isEmpty()) {
                actions.addAll(baseActions)
            } else {
                actions.addAll(newActions)
                val currentSizeAction = sizeAction
                if (currentSizeAction == null) {
                    // Without a setSize step, scale the canvas from its density-independent size.
                    val sizeInitAction = createAction(object : SizedAction() {
                        override fun onPrepare(paint: CanvasPaint, size: Size) {
                            val density = iCanvas.getContext().resources.displayMetrics.density
                            size.setSize(iCanvas.getWidth() / density, iCanvas.getHeight() / density)
                        }

                        override fun onDraw(canvas: Canvas, paint: CanvasPaint, size: Size) {
                            // A 1080 by 1920 pixel view at density 3 gives a size of 360 by 640
                            // and scales of 3 on both axes.
                            scaleX = canvas.width / size.width
                            scaleY = canvas.height / size.height
                            canvas.scale(scaleX, scaleY)
                        }
                    })
                    sizeInitAction.setName("SizeInit")
                    actions.add(0, sizeInitAction)
                    // Prepared here because the loop below prepares only steps from newActions,
                    // and this step's size must be set before it draws.
                    sizeInitAction.stop()
                } else {
                    actions.add(0, currentSizeAction)
                }

            }
        }

        // Only new steps are prepared; base steps carried over were prepared in an earlier call.
        if (actions.isNotEmpty()) {
            baseActions.clear()
            baseActions.addAll(actions)
            for (newAction in newActions) {
                newAction.stop()
                // Names come from createFactory, so this matches the setSize command. If a batch
                // holds more than one, the last one wins.
                if ("setSize" == newAction.getName()) {
                    sizeAction = newAction
                }
            }
            flush()
        }
    }

    /**
     * Each element must be an object with a method string and a data array; otherwise
     * getJSONObject, getString or getJSONArray throws JSONException and the whole batch fails. An
     * unknown method becomes an UnsupportedAction step, whose name stays empty because it skips
     * createFactory. Each step is built, and its value made, as it is parsed.
     */
    private fun parseActions(newActions: JSONArray): MutableList<NamedStep> {
        val parsedActions = mutableListOf<NamedStep>()
        for (i in 0 until newActions.length()) {
            val actionJson = newActions.getJSONObject(i)
            val method = actionJson.getString("method")
            val data = actionJson.getJSONArray("data")
            val factory = actionFactoryMap[method]
            val action = factory?.create(method, data) ?: createAction(UnsupportedAction(method, data))
            parsedActions.add(action)
        }
        return parsedActions
    }

    /**
     * Placeholder that only logs an error, naming the method and data, in each lifecycle call. The
     * command keeps its place in the list but does no drawing of its own.
     */
    private class UnsupportedAction(private val method: String, private val data: JSONArray) : EmptyDrawStep() {
        override fun attach(paint: CanvasPaint) {
            FinAppTrace.e("Canvas2DContext", "onCreate - Not supported action(method=$method, data=$data)")
        }

        override fun detach(paint: CanvasPaint) {
            FinAppTrace.e("Canvas2DContext", "onPrepare - Not supported action(method=$method, data=$data)")
        }

        override fun draw(canvas: Canvas, paint: CanvasPaint) {
            FinAppTrace.e("Canvas2DContext", "onDraw - Not supported action(method=$method, data=$data)")
        }

        override fun release() {
            FinAppTrace.e("Canvas2DContext", "onRecycle - Not supported action(method=$method, data=$data)")
        }
    }

    /**
     * Step whose value is made in attach and passed to every hook afterwards. attach makes it and
     * calls onCreate, detach calls onPrepare, draw draws with it, and release calls onRecycle and
     * drops it. detach and draw throw NullPointerException when no value is held, that is before
     * attach or after release.
     */
    internal abstract class ValueAction<T> : DrawStep {
        private var value: T? = null

        final override fun attach(paint: CanvasPaint) {
            value = createValue()
            onCreate(paint, value!!)
        }

        final override fun detach(paint: CanvasPaint) {
            onPrepare(paint, value!!)
        }

        final override fun draw(canvas: Canvas, paint: CanvasPaint) {
            draw(canvas, paint, value!!)
        }

        /**
         * A second call does nothing more, since the value is already null.
         */
        final override fun release() {
            val current = value
            if (current != null) {
                onRecycle(current)
            }
            value = null
        }

        abstract fun draw(canvas: Canvas, paint: CanvasPaint, value: T)

        open fun onCreate(paint: CanvasPaint, value: T) {
        }

        open fun onRecycle(value: T) {
        }

        abstract fun createValue(): T

        open fun onPrepare(paint: CanvasPaint, value: T) {
        }

        /**
         * Collects lambdas for a ValueAction. attachTo builds the action and wraps it with the
         * shared paint, which attaches it and so runs the create block at once.
         */
        class ActionBuilder<T>(createBlock: () -> T) {
            private var createBlock: (() -> T)? = createBlock
            private var createHook: ((CanvasPaint, T) -> Unit)? = null
            private var prepareBlock: ((CanvasPaint, T) -> Unit)? = null
            private var drawBlock: ((Canvas, CanvasPaint, T) -> Unit)? = null
            private var recycleBlock: ((T) -> Unit)? = null

            // Every block runs once; it is dropped after its first use.
            fun build(): ValueAction<T> {
                return object : ValueAction<T>() {
                    override fun onCreate(paint: CanvasPaint, value: T) {
                        createHook?.invoke(paint, value)
                        createHook = null
                    }

                    /**
                     * The create block is cleared after its first run, so attaching the same built
                     * action again throws NullPointerException.
                     */
                    override fun createValue(): T {
                        val block = createBlock ?: throw NullPointerException()
                        val created = block()
                        createBlock = null
                        return created
                    }

                    /**
                     * The draw block is kept across replays, so the step draws on every replay
                     * until it is released.
                     */
                    override fun draw(canvas: Canvas, paint: CanvasPaint, value: T) {
                        drawBlock?.invoke(canvas, paint, value)
                    }

                    override fun onPrepare(paint: CanvasPaint, value: T) {
                        prepareBlock?.invoke(paint, value)
                        prepareBlock = null
                    }

                    /**
                     * Clears the draw block first, then hands the value to the recycle block once.
                     */
                    override fun onRecycle(value: T) {
                        drawBlock = null
                        recycleBlock?.invoke(value)
                        recycleBlock = null
                    }
                }
            }

            fun attachTo(context: Canvas2DContext): NamedStep {
                return context.createAction(build())
            }

            fun setRecycleBlock(recycleBlock: (T) -> Unit): ActionBuilder<T> {
                this.recycleBlock = recycleBlock
                return this
            }

            fun setDrawBlock(drawBlock: (Canvas, CanvasPaint, T) -> Unit): ActionBuilder<T> {
                this.drawBlock = drawBlock
                return this
            }
        }

        companion object {
            internal fun <T> newBuilder(createBlock: () -> T): ActionBuilder<T> {
                return ActionBuilder(createBlock)
            }
        }
    }

    /**
     * Names accepted for line cap, line join and text align. The internal getters return these
     * array instances themselves, not copies.
     */
    companion object {

        private val lineCapStyles = arrayOf("butt", "round", "square")
        private val lineJoinStyles = arrayOf("miter", "round", "bevel")
        private val textAlignValues = arrayOf("start", "end", "left", "center", "right")

        internal fun getLineCapStyles() = lineCapStyles

        internal fun getLineJoinStyles() = lineJoinStyles

        internal fun getTextAlignValues() = textAlignValues
    }

    /**
     * Every step is wrapped with defaultPaint and create runs at once, so a ValueAction builds its
     * value here, when the command is parsed, not when it draws.
     */
    private fun createAction(action: DrawStep): NamedStep {
        return createAction(defaultPaint, action)
    }

    private fun createAction(paint: CanvasPaint, action: DrawStep): NamedStep {
        return ActionWrapper(action, paint).also {
            it.create()
        }
    }

    /**
     * Step with no value of its own; op receives the canvas and the shared paint on each draw.
     */
    private fun createPaintAction(
        op: (canvas: Canvas, paint: CanvasPaint) -> Unit
    ): NamedStep {
        return createAction(object : DrawStep {
            override fun attach(paint: CanvasPaint) {
            }

            override fun detach(paint: CanvasPaint) {
            }

            override fun draw(canvas: Canvas, paint: CanvasPaint) {
                op(canvas, paint)
            }

            override fun release() {
            }
        })
    }

    /**
     * The path is picked when the step is created, not when it draws: recordPath while a clip
     * command's contents are being parsed, mainPath otherwise. Path steps therefore share one of
     * two Path objects and build on what earlier steps left in it.
     */
    private fun createPathAction(
        draw: (canvas: Canvas, paint: CanvasPaint, path: Path) -> Unit
    ): NamedStep {
        return ValueAction.newBuilder {
            if (drawing) recordPath else mainPath
        }.setDrawBlock(draw).attachTo(this)
    }

    /**
     * Same as above, except that supplier runs once at creation to parse the command's data, and
     * its result is drawn along with the path.
     */
    private fun <T> createPathAction(
        supplier: () -> T,
        op: (canvas: Canvas, paint: CanvasPaint, path: Path, value: T) -> Unit
    ): NamedStep {
        return ValueAction.newBuilder {
            Pair(if (drawing) recordPath else mainPath, supplier())
        }.setDrawBlock { canvas, paint, pathAndValue ->
            op(canvas, paint, pathAndValue.first, pathAndValue.second)
        }.attachTo(this)
    }

    /**
     * start on a wrapper calls release on its step, so each step's value is freed before the list
     * is emptied.
     */
    private object StepClearer {
        fun runAndClear(steps: MutableList<NamedStep>) {
            for (step in steps) {
                step.start()
            }
            steps.clear()
        }

    }

    /**
     * Builds a strokePath or fillPath command, whose data is a nested command list run as one
     * CompositeStep named after the method. Outside a clip's data the nested steps work on
     * mainPath. With an empty list the composite holds no steps.
     */
    private fun createPathStep(method: String, data: JSONArray, stroke: Boolean): NamedStep {
        val actionsList = ArrayList(parseActions(data))
        if (actionsList.isNotEmpty()) {
            // Start from a fresh path unless the actions begin with beginPath.
            if (actionsList[0].getName() != "beginPath") {
                actionsList.add(0, createPathAction { _, _, path -> path.reset() })
            }

            // State transforms need the base scale matrix restored first.
            if (actionsList.containsAction("state")) {
                // Inserted at index 0 after the reset was added, so the base-scale step runs
                // before the reset.
                actionsList.add(0, createStateMatrixStep())
            }

            // Fill closes the path unless the last command already does; stroke leaves it open.
            if (!stroke && actionsList.last().getName() != "closePath") {
                actionsList.add(createPathAction { _, _, path -> path.close() })
            }

            // Apply the pending state transform, then draw the path.
            actionsList.add(createPathAction { canvas, paint, path ->
                val params = drawState.params
                // The pending state is redone against the base scale: scale and translate are
                // multiplied by scaleX and scaleY, skew is not. A state translate of 10 with
                // scaleX 3 gives 30 pixels.
                if (params != null) {
                    val matrix = params.getMatrix()
                    // The Matrix object is reused here; reset clears the canvas values just copied
                    // into it.
                    canvas.getMatrix(matrix)
                    matrix.reset()
                    matrix.postScale(params.scaleX * scaleX, params.scaleY * scaleY)
                    matrix.postSkew(params.skewX, params.skewY)
                    matrix.postTranslate(params.translateX * scaleX, params.translateY * scaleY)
                    // The matrix stays on the canvas after this step, for later steps in the same
                    // replay.
                    canvas.setMatrix(matrix)
                }
                canvas.drawPath(
                    path, if (stroke) {
                        paint.useStroke()
                    } else {
                        paint.useFill()
                    })
                // Used up: later paths draw without this transform unless a new state step runs.
                drawState.params = null
            })
        }
        return CompositeStep(actionsList).also { composite ->
            composite.setName(method)
        }
    }

    private fun List<NamedStep>.containsAction(name: String): Boolean {
        return this.any { action -> action.getName() == name }
    }

    /**
     * Replaces the canvas matrix with the base scale alone, which drops any rotate, translate or
     * transform set earlier. A state step's values then act in canvas units from the origin.
     */
    private fun createStateMatrixStep(): NamedStep {
        return ValueAction.newBuilder { Matrix() }
            .setDrawBlock { canvas, _, matrix ->
                canvas.getMatrix(matrix)
                matrix.reset()
                matrix.postScale(scaleX, scaleY)
                canvas.setMatrix(matrix)
            }.attachTo(this)
    }

    /**
     * Builds a clip command from its nested commands. They are parsed with drawing set, so their
     * path steps bind to recordPath, which is reset here once, at build time. No reset step is
     * added; the final step resets recordPath itself after clipping.
     */
    private fun createClipStep(method: String, data: JSONArray): NamedStep {
        // Clip actions record into a separate path.
        drawing = true
        recordPath.reset()
        val actionsList = ArrayList(parseActions(data))
        if (actionsList.isNotEmpty()) {
            if (actionsList.containsAction("state")) {
                actionsList.add(0, createStateMatrixStep())
            }
            // A close is appended only when no nested command closes the path.
            if (!actionsList.containsAction("closePath") && actionsList.last().getName() != "closePath") {
                actionsList.add(createPathAction { _, _, path -> path.close() })
            }
            actionsList.add(createPathAction { canvas, _, path ->
                val save = canvas.save()
                // The save made here is left open, so the clip lasts until a restore to a lower
                // count, such as the one at the end of draw.
                if (clipSaveCount < 0) {
                    clipSaveCount = save
                }
                val params = drawState.params
                if (params != null) {
                    val matrix = params.getMatrix()
                    canvas.getMatrix(matrix)
                    matrix.reset()
                    matrix.postScale(params.scaleX * scaleX, params.scaleY * scaleY)
                    matrix.postSkew(params.skewX, params.skewY)
                    matrix.postTranslate(params.translateX * scaleX, params.translateY * scaleY)
                    canvas.setMatrix(matrix)
                }
                canvas.clipPath(path)
                // Reset so that on the next replay the clip starts again from an empty recordPath.
                path.reset()
                drawState.params = null
            })
        }
        // Parsing is over; path steps built later go back to mainPath.
        drawing = false
        return CompositeStep(actionsList).also {
            it.setName(method)
        }
    }

    /**
     * A state command holds six values: scale x and y, skew x and y, translate x and y; missing
     * ones read as NaN through optDouble. On draw, a transform still pending from an earlier state
     * step is baked into the path's points, and then this one becomes pending for the next path or
     * clip step.
     */
    private fun createStateStep(method: String, data: JSONArray): NamedStep {
        val stateStep = createPathAction({
            MatrixParams(
                data.optDouble(0).toFloat(),
                data.optDouble(1).toFloat(),
                data.optDouble(2).toFloat(),
                data.optDouble(3).toFloat(),
                data.optDouble(4).toFloat(),
                data.optDouble(5).toFloat()
            )
        }) { _, _, path, params ->
            val current = drawState.params
            if (current != null) {
                path.transform(current.getMatrix())
            }
            drawState.params = params
        }
        stateStep.setName(method)
        return stateStep
    }

    /**
     * The size is read from data when the step is prepared. On draw the step calls clearCanvas,
     * undoes the current scale and applies canvas pixels over the given size, so a 1080-pixel-wide
     * canvas with width 360 gives scaleX 3. A zero width or height makes the draw do nothing.
     */
    private fun createSizeAction(data: JSONArray): NamedStep {
        return createAction(object : SizedAction() {
            override fun onPrepare(paint: CanvasPaint, size: Size) {
                size.setSize(data.optDouble(0).toFloat(), data.optDouble(1).toFloat())
            }

            override fun onDraw(canvas: Canvas, paint: CanvasPaint, size: Size) {
                if (size.width != 0f && size.height != 0f) {
                    clearCanvas(canvas)
                    val one = 1f
                    canvas.scale(one / scaleX, one / scaleY)
                    scaleX = canvas.width / size.width
                    scaleY = canvas.height / size.height
                    canvas.scale(scaleX, scaleY)
                }
            }
        })
    }

    /**
     * Erases a rectangle in current canvas units with a CLEAR transfer mode, which makes those
     * pixels transparent whatever the shared paint holds. A new Paint is made on each draw, and
     * the path argument is ignored.
     */
    private fun createClearRectAction(data: JSONArray): NamedStep {
        return createPathAction { canvas, _, _ ->
            val x = data.optDouble(0).toFloat()
            val y = data.optDouble(1).toFloat()
            val width = data.optDouble(2).toFloat()
            val height = data.optDouble(3).toFloat()
            val clearPaint = Paint().apply {
                xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
            }
            canvas.drawRect(x, y, x + width, y + height, clearPaint)
        }
    }

    /**
     * Text, x, y and maxWidth are parsed at creation. Drawing uses text, x and y with the shared
     * paint in fill or stroke mode.
     */
    private fun createTextAction(data: JSONArray, fill: Boolean): NamedStep {
        return ValueAction.newBuilder {
            Text(
                data.optString(0),
                data.optDouble(1).toFloat(),
                data.optDouble(2).toFloat(),
                data.optDouble(3).toFloat()
            )
        }.setDrawBlock { canvas, paint, text ->
            canvas.drawText(text.text, text.x, text.y, if (fill) paint.useFill() else paint.useStroke())
        }.attachTo(this)
    }

    /**
     * The copy paint is made once per step and refilled from the shared paint on each replay. It
     * is pushed together with the canvas save count, so a restore can undo both.
     */
    private fun createSaveAction(): NamedStep {
        return ValueAction.newBuilder { CanvasPaint() }
            .setDrawBlock { canvas, paint, savedPaint ->
                savedPaint.set(paint)
                paintStack.push(savedPaint)
                drawState.saveStack.push(canvas.save())
            }.attachTo(this)
    }

    /**
     * With nothing saved, a restore does nothing. Otherwise it copies the saved paint back into
     * the shared paint and restores the canvas to the matching count, which also drops clips and
     * matrix changes made since that save.
     */
    private fun createRestoreAction(): NamedStep {
        return createPaintAction { canvas, paint ->
            if (paintStack.isEmpty()) {
                return@createPaintAction
            }
            paint.set(paintStack.pop())
            val restoreCount = drawState.saveStack.pop()
            canvas.restoreToCount(restoreCount)
        }
    }

    /**
     * The angle is in radians and is turned into degrees for Canvas.rotate, so 1.5708 gives about
     * 90. It is read from data on every draw.
     */
    private fun createRotateAction(data: JSONArray): NamedStep {
        return createPathAction { canvas, _, _ ->
            canvas.rotate(Math.toDegrees(data.optDouble(0)).toFloat())
        }
    }

    /**
     * Skew and translate are zero in this Transform, so the step in effect pre-multiplies the
     * current matrix by the scale: a canvas at base scale 3 scaled by 2 draws at 6 pixels per
     * unit.
     */
    private fun createScaleAction(data: JSONArray): NamedStep {
        return ValueAction.newBuilder {
            Transform(data.optDouble(0).toFloat(), data.optDouble(1).toFloat(), 0f, 0f, 0f, 0f, Matrix())
        }.setDrawBlock { canvas, _, transform ->
            canvas.getMatrix(transform.matrix)
            val matrix = transform.matrix
            matrix.preScale(transform.scaleX, transform.scaleY)
            matrix.postSkew(transform.skewX, transform.skewY)
            // Only translation is multiplied by the canvas scale. The scale factors are applied as
            // given, before the current matrix, so an earlier translation is not scaled.
            matrix.postTranslate(transform.translateX * scaleX, transform.translateY * scaleY)
            canvas.setMatrix(transform.matrix)
        }.attachTo(this)
    }

    /**
     * Moves by x and y in current units, so with base scale 3 a translate of 10 moves 30 pixels.
     */
    private fun createTranslateAction(data: JSONArray): NamedStep {
        return createPathAction { canvas, _, _ ->
            canvas.translate(data.optDouble(0).toFloat(), data.optDouble(1).toFloat())
        }
    }

    /**
     * Replaces the canvas matrix: the six values are set as given and then scaled by the base
     * scale. A translate of 10 with scaleX 3 lands at 30 pixels, and any earlier transform is
     * discarded.
     */
    private fun createSetTransformAction(data: JSONArray): NamedStep {
        return createAction(object : ValueAction<Transform>() {
            override fun draw(canvas: Canvas, paint: CanvasPaint, value: Transform) {
                val matrix = value.matrix
                matrix.setValues(value.toValues())
                matrix.postScale(scaleX, scaleY)
                canvas.setMatrix(value.matrix)
            }

            override fun createValue(): Transform {
                // Canvas order: horizontal scale, vertical skew, horizontal skew, vertical scale, moves.
                val hScale = data.optDouble(0).toFloat()
                val vSkew = data.optDouble(1).toFloat()
                val hSkew = data.optDouble(2).toFloat()
                val vScale = data.optDouble(3).toFloat()
                val hMove = data.optDouble(4).toFloat()
                val vMove = data.optDouble(5).toFloat()
                return Transform(hScale, vScale, hSkew, vSkew, hMove, vMove, Matrix())
            }
        })
    }

    /**
     * Multiplies the six values onto the current matrix with concat, so they act in current units
     * and add to earlier transforms. No base-scale step is needed, because the current matrix
     * already holds it.
     */
    private fun createTransformAction(data: JSONArray): NamedStep {
        return createAction(object : ValueAction<Transform>() {
            override fun draw(canvas: Canvas, paint: CanvasPaint, value: Transform) {
                value.matrix.setValues(value.toValues())
                canvas.concat(value.matrix)
            }

            override fun createValue(): Transform {
                val hScale = data.optDouble(0).toFloat()
                val vSkew = data.optDouble(1).toFloat()
                val hSkew = data.optDouble(2).toFloat()
                val vScale = data.optDouble(3).toFloat()
                val hMove = data.optDouble(4).toFloat()
                val vMove = data.optDouble(5).toFloat()
                return Transform(hScale, vScale, hSkew, vSkew, hMove, vMove, Matrix())
            }
        })
    }

    /**
     * Image loading starts at build time through ImageDrawStep; the callback passed to loadImage
     * logs and calls flush, so the image is painted on a later replay of this step. Drawing uses
     * the shared paint in fill-and-stroke mode.
     */
    private fun createDrawImageAction(method: String, data: JSONArray): NamedStep {
        val imageStep = object : ImageDrawStep(context, data) {
            override fun drawBitmap(
                canvas: Canvas,
                result: Bitmap,
                srcRect: Rect,
                dstRectF: RectF,
                paint: CanvasPaint
            ) {
                FinAppTrace.d("Canvas2DContext", "onDrawImage(${iCanvas.getCanvasId()} - $method)")
                canvas.drawBitmap(result, srcRect, dstRectF, paint.useFillAndStroke())
            }
        }
        imageStep.loadImage(context) {
            FinAppTrace.d("Canvas2DContext", "execute(${iCanvas.getCanvasId()} - $method)")
            flush()
        }
        return createAction(imageStep)
    }

    /**
     * Commands that change the shared paint. Each value is parsed at build time and applied to the
     * paint on every replay, so the paint at any step depends on the setters before it in the
     * list. Styles are reset by their recycle block when the step is released, and
     * setLineDashOffset is kept only as a logging placeholder.
     */
    private val paintFactoryMap: Map<String, DrawStepFactory> by lazy {
        mapOf(
            "setStrokeStyle" to createFactory { _, data ->
                ValueAction.newBuilder { CanvasStyle.create(this, data) }
                    .setDrawBlock { _, paint, style -> style.stroke(context, paint) }
                    .setRecycleBlock { style -> style.reset() }
                    .attachTo(this)
            },
            "setFillStyle" to createFactory { _, data ->
                ValueAction.newBuilder { CanvasStyle.create(this, data) }
                    .setDrawBlock { _, paint, style -> style.fill(context, paint) }
                    .setRecycleBlock { style -> style.reset() }
                    .attachTo(this)
            },
            "setLineWidth" to createFactory { _, data ->
                ValueAction.newBuilder { data.optDouble(0).toFloat() }
                    .setDrawBlock(LineWidthSetter)
                    .attachTo(this)
            },
            "setFont" to createFactory { _, data ->
                ValueAction.newBuilder(FontSizeGetter(data))
                    .setDrawBlock(FontSizeSetter)
                    .attachTo(this)
            },
            "setFontSize" to createFactory { _, data ->
                ValueAction.newBuilder { data.optDouble(0).toFloat() }
                    .setDrawBlock(TextSizeSetter)
                    .attachTo(this)
            },
            "setFontStyle" to createFactory { _, data ->
                ValueAction.newBuilder { data.optString(0) }
                    .setDrawBlock { _, paint, fontStyle -> paint.setFontStyle(fontStyle) }
                    .attachTo(this)
            },
            "setFontFamily" to createFactory { _, data ->
                ValueAction.newBuilder { data.optString(0) }
                    .setDrawBlock { _, paint, fontFamily -> paint.setFontFamily(fontFamily) }
                    .attachTo(this)
            },
            "setFontWeight" to createFactory { _, data ->
                ValueAction.newBuilder { data.optString(0) }
                    .setDrawBlock { _, paint, fontWeight -> paint.setFontWeight(fontWeight) }
                    .attachTo(this)
            },
            "setLineCap" to createFactory { _, data ->
                ValueAction.newBuilder { data.optString(0) }
                    .setDrawBlock(StrokeCapOp)
                    .attachTo(this)
            },
            "setLineDash" to createFactory { _, data ->
                ValueAction.newBuilder(DashEffectFactory(data))
                    .setDrawBlock(DashEffectSetter)
                    .attachTo(this)
            },
            "setLineJoin" to createFactory { _, data ->
                ValueAction.newBuilder { data.optString(0) }
                    .setDrawBlock(LineJoinSetter)
                    .attachTo(this)
            },
            "setMiterLimit" to createFactory { _, data ->
                ValueAction.newBuilder { data.optDouble(0).toFloat() }
                    .setDrawBlock(MiterLimitSetter)
                    .attachTo(this)
            },
            "setShadow" to createFactory { _, data ->
                ValueAction.newBuilder(ShadowGetter(data))
                    .setDrawBlock(ShadowSetter)
                    .attachTo(this)
            },
            "setTextAlign" to createFactory { _, data ->
                ValueAction.newBuilder { data.optString(0) }
                    .setDrawBlock(TextAlignSetter)
                    .attachTo(this)
            },
            "setTextBaseline" to createFactory { _, data ->
                ValueAction.newBuilder { data.optString(0) }
                    .setDrawBlock { _, paint, textBaseline -> paint.setTextBaseline(textBaseline) }
                    .attachTo(this)
            },
            "setGlobalAlpha" to createFactory { _, data ->
                ValueAction.newBuilder { data.optDouble(0).toFloat() }
                    .setDrawBlock { _, paint, alpha -> paint.setGlobalAlpha(alpha) }
                    .attachTo(this)
            },
            "setGlobalCompositeOperation" to createFactory { _, data ->
                ValueAction.newBuilder(CompositeModeGetter(data))
                    .setDrawBlock(CompositeModeSetter)
                    .attachTo(this)
            },
            "setLineDashOffset" to createFactory { method, data ->
                createAction(UnsupportedAction(method, data))
            }
        )
    }

    /**
     * Commands that build the current path. They go through createPathAction and so bind to
     * mainPath or recordPath when built; strokePath, fillPath and clip turn nested lists into
     * composite steps, and state sets the pending transform.
     */
    private val pathFactoryMap: Map<String, DrawStepFactory> by lazy {
        mapOf(
            "strokePath" to createFactory { method, data ->
                createPathStep(method, data, true)
            },
            "fillPath" to createFactory { method, data ->
                createPathStep(method, data, false)
            },
            "clip" to createFactory { method, data ->
                createClipStep(method, data)
            },
            "state" to createFactory { method, data ->
                createStateStep(method, data)
            },
            "beginPath" to createFactory { _, _ ->
                createPathAction { _, _, path -> path.reset() }
            },
            "closePath" to createFactory { _, _ ->
                createPathAction { _, _, path -> path.close() }
            },
            "moveTo" to createFactory { _, data ->
                createPathAction({ To(data.optDouble(0).toFloat(), data.optDouble(1).toFloat()) }) { _, _, path, point ->
                    path.moveTo(point.x, point.y)
                }
            },
            "lineTo" to createFactory { _, data ->
                createPathAction({ To(data.optDouble(0).toFloat(), data.optDouble(1).toFloat()) }) { _, _, path, point ->
                    path.lineTo(point.x, point.y)
                }
            },
            "rect" to createFactory { _, data ->
                createPathAction({
                    RectParams(
                        data.optDouble(0).toFloat(),
                        data.optDouble(1).toFloat(),
                        data.optDouble(2).toFloat(),
                        data.optDouble(3).toFloat()
                    )
                }) { _, _, path, rect ->
                    path.addRect(rect.bounds, android.graphics.Path.Direction.CW)
                }
            },
            "arc" to createFactory { _, data ->
                createPathAction({
                    // Angles arrive in radians and are turned into degrees here: a start of 0 and
                    // an end of π give a 180-degree sweep.
                    ArcParams(
                        data.optDouble(0).toFloat(),
                        data.optDouble(1).toFloat(),
                        data.optDouble(2).toFloat(),
                        Math.toDegrees(data.optDouble(3)).toFloat(),
                        Math.toDegrees(data.optDouble(4)).toFloat()
                    )
                }) { _, _, path, arc ->
                    // arcTo takes the sweep mod 360, so a whole circle is added as an oval
                    if (Math.abs(arc.endAngle - arc.startAngle) >= 360f) {
                        path.addOval(arc.bounds, android.graphics.Path.Direction.CW)
                    } else {
                        path.arcTo(arc.bounds, arc.startAngle, arc.endAngle - arc.startAngle)
                    }
                }
            },
            "arcTo" to createFactory { _, data ->
                createPathAction({
                    ArcTo(
                        data.optDouble(0).toFloat(),
                        data.optDouble(1).toFloat(),
                        data.optDouble(2).toFloat(),
                        data.optDouble(3).toFloat(),
                        data.optDouble(4).toFloat()
                    )
                }) { _, _, path, arcTo ->
                    path.addRoundedCorner(arcTo.x1, arcTo.y1, arcTo.x2, arcTo.y2, arcTo.radius)
                }
            },
            "bezierCurveTo" to createFactory { _, data ->
                createPathAction({
                    BezierCurveTo(
                        data.optDouble(0).toFloat(),
                        data.optDouble(1).toFloat(),
                        data.optDouble(2).toFloat(),
                        data.optDouble(3).toFloat(),
                        data.optDouble(4).toFloat(),
                        data.optDouble(5).toFloat()
                    )
                }) { _, _, path, curve ->
                    path.cubicTo(curve.cp1x, curve.cp1y, curve.cp2x, curve.cp2y, curve.x, curve.y)
                }
            },
            "quadraticCurveTo" to createFactory { _, data ->
                createPathAction({
                    QuadraticCurveTo(
                        data.optDouble(0).toFloat(),
                        data.optDouble(1).toFloat(),
                        data.optDouble(2).toFloat(),
                        data.optDouble(3).toFloat()
                    )
                }) { _, _, path, curve ->
                    path.quadTo(curve.cpx, curve.cpy, curve.x, curve.y)
                }
            }
        )
    }

    /**
     * Commands that act on the canvas itself: size, clearing, text, save and restore, matrix
     * changes and images. preloadImage is a logging placeholder.
     */
    private val canvasFactoryMap: Map<String, DrawStepFactory> by lazy {
        mapOf(
            "setSize" to createFactory { _, data ->
                createSizeAction(data)
            },
            "clearRect" to createFactory { _, data ->
                createClearRectAction(data)
            },
            "fillText" to createFactory { _, data ->
                createTextAction(data, true)
            },
            "strokeText" to createFactory { _, data ->
                createTextAction(data, false)
            },
            "save" to createFactory { _, _ ->
                createSaveAction()
            },
            "restore" to createFactory { _, _ ->
                createRestoreAction()
            },
            "rotate" to createFactory { _, data ->
                createRotateAction(data)
            },
            "scale" to createFactory { _, data ->
                createScaleAction(data)
            },
            "translate" to createFactory { _, data ->
                createTranslateAction(data)
            },
            "setTransform" to createFactory { _, data ->
                createSetTransformAction(data)
            },
            "transform" to createFactory { _, data ->
                createTransformAction(data)
            },
            "drawImage" to createFactory { method, data ->
                createDrawImageAction(method, data)
            },
            "preloadImage" to createFactory { method, data ->
                createAction(UnsupportedAction(method, data))
            }
        )
    }

    /**
     * Names every step it makes after its method. setActions, createPathStep and createClipStep
     * rely on these names when they look for setSize, beginPath, closePath and state.
     */
    private fun createFactory(block: (method: String, data: JSONArray) -> NamedStep): DrawStepFactory {
        return object : DrawStepFactory {
            override fun create(
                method: String,
                data: JSONArray
            ): NamedStep = block(method, data).also { it.setName(method) }
        }
    }

    /**
     * Merged lookup for parseActions, built lazily on the first parse. On a shared key the later
     * map would win: canvas over path over paint.
     */
    private val actionFactoryMap: HashMap<String, DrawStepFactory> by lazy {
        HashMap<String, DrawStepFactory>().apply {
            putAll(paintFactoryMap)
            putAll(pathFactoryMap)
            putAll(canvasFactoryMap)
        }
    }

    fun onSizeChanged(width: Int, height: Int) {
        // No-op.
    }

    /**
     * After this, every DrawState getter throws until the next draw.
     */
    private fun endDrawing() {
        drawState.setDrawing(false)
    }
}
