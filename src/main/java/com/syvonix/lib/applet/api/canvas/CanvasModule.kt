/*
 * Routes the applet's canvas API calls to the drawing context of a canvas found by id. The
 * synchronous drawCanvasSync event handles getImageData, putImageData and measureText. The
 * asynchronous path creates offscreen canvases, exports a canvas region to a temp file and applies
 * lists of draw actions. findCanvas looks up offscreen canvases registered in canvasMap first,
 * then a view tagged with the id in the current page. View work is posted to the main handler, and
 * getImageData blocks its caller until the main thread returns the pixels.
 */
package com.syvonix.lib.applet.api.canvas

import android.app.Activity
import android.content.Context
import android.util.Base64
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.SyncApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.canvas.CanvasHost
import com.syvonix.lib.applet.canvas.ICanvasContext
import com.syvonix.lib.applet.canvas.draw.Canvas2DContext
import com.syvonix.lib.applet.canvas.draw.CanvasView
import com.syvonix.lib.applet.canvas.offscreen.OffScreenCanvas
import com.syvonix.lib.applet.ui.util.FileUtil
import com.syvonix.lib.applet.ui.util.MainHandler
import com.syvonix.lib.applet.ui.util.hasAllKeys
import com.syvonix.lib.applet.ui.util.ifEmpty
import com.syvonix.lib.applet.ui.util.orDefaultIfNaN
import java.io.File
import java.text.DecimalFormat
import java.util.LinkedList
import java.util.concurrent.Callable
import java.util.concurrent.FutureTask
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

internal class CanvasModule constructor(context: Context, val apiListener: ApiListener) : SyncApi(context) {

    /**
     * Offscreen canvases keyed by canvasId, filled by createOffscreenCanvas; creating again with
     * the same id replaces the earlier entry, and nothing here removes entries.
     */
    private val canvasMap = HashMap<String, OffScreenCanvas>()

    /**
     * Added to the activity's decor view the first time an offscreen canvas is created; the parent
     * check in createOffscreenCanvas keeps it from being added twice, since a view can have only
     * one parent.
     */
    private val maskView = ImageView(context).apply {
        setBackgroundColor(0x66FF0000)
    }

    // Replays recorded drawing calls when present; none is created here
    private val debugger: ActionCache? by lazy { null }

    override fun apis(): Array<String> {
        return arrayOf("drawCanvas", "drawCanvasSync", "invokeCanvasApi")
    }

    /**
     * Returns null for events other than drawCanvasSync, for null input and for unknown methods;
     * canvasId is read before the event is checked.
     */
    override fun invoke(event: String?, param: JSONObject?): String? {
        if (event == null || param == null) return null
        val canvasId: String = param.getString("canvasId") ?: return null
        if (event != "drawCanvasSync") return null
        // The thread name is logged because getImageData must not run on the main thread:
        // task.get() would then wait on a task queued behind the current one.
        val thread = Thread.currentThread()
        FinAppTrace.d(TAG, "invoke(sync thread=${thread.name}) event=$event")
        val method: String = param.getString("method") ?: ""
        val dataJson = param.getJSONObject("data")
        FinAppTrace.d(TAG, "method=$method canvasId=$canvasId")
        return when (method) {
            "getImageData" -> {
                // ImageData = { width, height, data }
                val x = dataJson.optInt("x", 0)
                val y = dataJson.optInt("y", 0)
                if (dataJson.hasAllKeys("width", "height")) {
                    val w = dataJson.getInt("width")
                    val h = dataJson.getInt("height")
                    // If no canvas matches the id, the !! throws inside the task, and task.get()
                    // rethrows it wrapped in an ExecutionException on the calling thread.
                    val call = Callable {
                        withCanvasContext<Canvas2DContext, Canvas2DContext.ImageData>(canvasId) {
                            getImageData(x, y, w, h)
                        }!!
                    }
                    val task = FutureTask(call)
                    MainHandler.getHandler().post(task)
                    val image = task.get()
                    // NO_WRAP keeps the encoded pixels on one line so they fit a single JSON
                    // string.
                    val base64 = Base64.encodeToString(image.bytes, Base64.NO_WRAP)
                    apiOk(event).apply {
                        put("data", JSONObject().apply {
                            put("data", base64)
                            put("width", image.width)
                            put("height", image.height)
                        })
                    }.toString()
                } else {
                    apiFailString(event, "$method - No width or height")
                }
            }
            "putImageData" -> {
                // ImageData = { width, height, data }
                val imgData = dataJson.getJSONObject("imgData")
                val width = imgData.getInt("width")
                val height = imgData.getInt("height")
                val base64 = imgData.getString("data")
                // getDouble requires x and y to be present; only a NaN value falls back to 0.
                val x = dataJson.getDouble("x").orDefaultIfNaN(0.0)
                val y = dataJson.getDouble("y").orDefaultIfNaN(0.0)
                val dirtyX = dataJson.optInt("dirtyX", 0)
                val dirtyY = dataJson.optInt("dirtyY", 0)
                // When dirtyWidth is absent, the region runs from dirtyX to the right edge, e.g.
                // width 100 and dirtyX 20 give 80; dirtyHeight is derived the same way.
                val dirtyWidth = dataJson.optInt("dirtyWidth", width - dirtyX)
                val dirtyHeight = dataJson.optInt("dirtyHeight", height - dirtyY)
                val bytes = Base64.decode(base64, Base64.NO_WRAP)
                // Drawing is posted and not awaited, so success is returned before the pixels are
                // written, and an unknown canvasId draws nothing without reporting it.
                MainHandler.getHandler().post {
                    withCanvasContext<Canvas2DContext, Unit>(canvasId) {
                        putImageData(bytes, width, height, x.toFloat(), y.toFloat(),
                                dirtyX, dirtyY, dirtyWidth, dirtyHeight)
                    }
                }
                apiOk(event).toString()
            }
            "measureText" -> {
                val text = dataJson.getString("text")
                // Unlike the image calls, this runs on the calling thread; when no canvas matches,
                // width is null and JSONObject.put with a null value leaves the width key out of
                // the reply.
                val width = withCanvasContext<Canvas2DContext, Float>(canvasId) {
                    measureText(text)
                }
                apiOk(event).apply {
                    put("data", JSONObject().apply {
                        put("method", method)
                        put("width", width)
                    })
                }.toString()
            }
            else -> null
        }
    }

    override fun invoke(event: String?, param: JSONObject?, callback: ICallback?) {
        FinAppTrace.d(TAG, "invoke(async) event=$event params=$param")
        // A cache that reports the call as handled replaces all normal handling below.
        if (debugger?.handleInvoke(event, param, callback) == true) return
        if (event == null || param == null) return
        when (event) {
            "invokeCanvasApi" -> when (param.getString("method")) {
                "createOffscreenCanvas" -> {
                    // Missing width or height default to 0 through optInt.
                    val width = param.optInt("width")
                    val height = param.optInt("height")
                    val canvasId = param.optString("canvasId")
                    canvasMap[canvasId] = OffScreenCanvas(canvasId, context, width, height)
                    (context as Activity).window.decorView.let {
                        if (maskView.parent == null) {
                            (it as FrameLayout).addView(maskView, ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT)
                        }
                    }
                    callback?.onSuccess(apiOk(event))
                }
                "canvasToTempFilePath" -> {
                    val canvasId = param.getString("canvasId")
                    withCanvasContext<Canvas2DContext, Unit>(canvasId) {
                        val file = File(apiListener.getAppConfig().getMiniAppTempPathWithUserId(context))
                        val x = param.optDouble("x").orDefaultIfNaN(0.0).toFloat()
                        val y = param.optDouble("y").orDefaultIfNaN(0.0).toFloat()
                        // Width defaults to the remaining width past x, e.g. a 300-wide canvas
                        // with x 50 gives 250; height is derived the same way from y.
                        val width = param.optDouble("width").orDefaultIfNaN(iCanvas.getWidth() - x).toFloat()
                        val height = param.optDouble("height").orDefaultIfNaN(iCanvas.getHeight() - y).toFloat()
                        // A missing destWidth or destHeight becomes -1 and is passed to saveToFile
                        // unchanged.
                        val destWidth = param.optDouble("destWidth").orDefaultIfNaN(-1).roundToInt()
                        val destHeight = param.optDouble("destHeight").orDefaultIfNaN(-1).roundToInt()
                        val fileType = param.optString("fileType", "png")
                        val quality = param.optDouble("quality", 1.0).toFloat()
                        // The result reaches the caller only through these two lambdas: the file
                        // path on success, or the error's message, falling back to its text, on
                        // failure.
                        saveToFile(file, x, y, width, height, destWidth, destHeight, fileType, quality,
                                {
                                    callback?.onSuccess(apiOk(event).apply { put("tempFilePath", it) })
                                },
                                { error ->
                                    callback?.onFail(apiFail(event, ifEmpty(error.message, error.toString())))
                                })
                    }
                }
            }
            "drawCanvas" -> {
                val canvasId: String = param.getString("canvasId") ?: return
                val actions: JSONArray = param.getJSONArray("actions") ?: return
                // reserve defaults to false and is handed to setActions as given.
                drawActions(canvasId, actions, param.optBoolean("reserve", false))
                callback?.onSuccess(apiOk(event))
            }
        }
    }

    /**
     * Offscreen canvases take priority over page views with the same tag; returns null when
     * neither exists. The fallback casts the context to FinAppHomeActivity.
     */
    private fun <T> findCanvas(canvasId: String, function: CanvasHost.() -> T): T? {
        canvasMap[canvasId]?.let { return it.function() }
        return (context as FinAppHomeActivity).currentPage?.currentPageCore
                ?.findViewWithTag<CanvasView>(canvasId)?.function()
    }

    @Suppress("UNCHECKED_CAST")
    private fun <C : ICanvasContext, T> withCanvasContext(canvasId: String, function: C.() -> T): T? {
        return findCanvas(canvasId) {
            function(canvasContext as C)
        }
    }

    /**
     * Shared by the drawCanvas event and by ActionCache replays, so both apply actions the same
     * way.
     */
    private fun drawActions(canvasId: String, actions: JSONArray, reserve: Boolean) {
        withCanvasContext<Canvas2DContext, Unit>(canvasId) {
            setActions(actions, reserve)
        }
    }

    /**
     * Intercepts async calls while enabled and recording: mode 0 replays cached draw params on a
     * drawCanvas event, mode 1 writes each param to a numbered JSON file.
     */
    internal class ActionCache {

        lateinit var canvasModule: CanvasModule
            private set

        private lateinit var indexFormat: DecimalFormat
        private lateinit var actions: LinkedList<JSONObject>
        private lateinit var cacheDir: String

        /**
         * Volatile because the replay thread clears it while the caller's thread reads and sets
         * it.
         */
        @Volatile
        private var sending = false
        private var fileIndex = 0

        private var recording = false
        private var enabled = false
        /**
         * Both flags must be true before any call is intercepted.
         */
        private val isEnabled get() = enabled && recording
        private var mode = 0

        /**
         * Returns true whenever enabled, so the call is consumed even when mode is neither 0 nor 1
         * or the event is not drawCanvas.
         */
        fun handleInvoke(event: String?, param: JSONObject?, callback: ICallback?): Boolean {
            if (!isEnabled) return false
            when (mode) {
                0 -> if (event != null && event == "drawCanvas") {
                    val canvasId: String? = param!!.getString("canvasId")
                    if (canvasId != null) {
                        startSending(canvasId)
                        callback?.onSuccess(apiOk(event))
                    }
                }
                1 -> saveParam(param!!)
            }
            return true
        }

        /**
         * Replays each cached param to the main thread one second apart, starting after a
         * one-second delay; a replay already running makes further requests return at once.
         */
        private fun startSending(canvasId: String) {
            if (!isEnabled) return
            if (sending) return
            Thread {
                Thread.sleep(1000)
                for (param in actions) {
                    MainHandler.getHandler().post {
                        val actions = param.getJSONArray("actions")
                        val reserve = param.optBoolean("reserve", false)
                        canvasModule.drawActions(canvasId, actions, reserve)
                    }
                    Thread.sleep(1000)
                }
                sending = false
            }.start()
            sending = true
        }

        private fun saveParam(param: JSONObject) {
            val dir = canvasModule.context.externalCacheDir
            // fileIndex is incremented on every save, so each param gets its own file in the
            // cacheDir subfolder of the external cache directory.
            val fileName = cacheDir + File.separator + indexFormat.format(fileIndex++) + ".json"
            val file = File(dir, fileName)
            val parentFile = file.parentFile
            // Creates the parent folders before writing, since writeText does not create them.
            FileUtil.ensureDirectory(parentFile)
            file.writeText(param.toString())
        }
    }

    companion object {
        private const val TAG = "CanvasModule"
    }
}
