/*
 * Bridges the "innerAudio" API to an InnerAudioContextManager. invoke routes that event to
 * dispatch, which picks a handler by the "method" field. Each handler checks the
 * "innerAudioContextId" and, where needed, the "data" object before it calls the manager and
 * reports success. Every request names one audio context by its id, so create, play, seek, stop,
 * pause and destroy act on state kept by the manager, not by this module. The manager is built
 * lazily, and the lifecycle hooks pause or destroy all contexts only if it already exists.
 */
package com.syvonix.lib.applet.api.camera

import android.webkit.URLUtil
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.AppletManager
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.ui.util.JsonArrayConverter
import org.json.JSONObject

class InnerAudioModule(activity: FinAppHomeActivity) : BaseApi(activity) {

    companion object {
        private const val KEY_ERR_MSG = "errMsg"
    }

    /**
     * Kept as the Lazy object itself so onPause and onDestroy can test isInitialized and avoid
     * creating a manager only to tear it down.
     */
    private val managerLazy = lazy { InnerAudioContextManager(activity) }

    private val manager by managerLazy

    override fun apis(): Array<String> = arrayOf("innerAudio")

    /**
     * Any event other than "innerAudio" falls through the when without touching the callback.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FinAppTrace.d("InnerAudioContextModule", "invoke $event, $param")
        when (event) {
            "innerAudio" -> {
                dispatch(param, callback)
            }
        }
    }

    /**
     * An empty param fails at once with no message, and a missing or unknown "method" reaches else
     * and also fails without a message.
     */
    private fun dispatch(param: JSONObject, callback: ICallback) {
        if (JsonArrayConverter.isEmpty(param)) {
            callback.onFail()
            return
        }
        val method = param.optString("method")
        when (method) {
            "create" -> {
                handleCreate(param, callback)
            }
            "play" -> {
                handlePlay(param, callback)
            }
            "seek" -> {
                handleSeek(param, callback)
            }
            "stop" -> {
                handleStop(param, callback)
            }
            "pause" -> {
                handlePause(param, callback)
            }
            "destroy" -> {
                handleDestroy(param, callback)
            }
            else -> {
                callback.onFail()
            }
        }
    }

    /**
     * Play checks the most: the id must be non-blank, data must be non-empty, and src must be
     * non-blank both before and after it is resolved. isPlayMethod defaults to true only when the
     * key is absent; if the key is present, a value that cannot be read as a boolean gives false.
     */
    private fun handlePlay(param: JSONObject, callback: ICallback) {
        val id = param.optString("innerAudioContextId")
        if (!id.isNullOrBlank()) {
            val data = param.optJSONObject("data")
            if (data != null && !JsonArrayConverter.isEmpty(data)) {
                var src = data.optString("src")
                if (src.isBlank()) {
                    fail(callback, "src is empty!")
                    return
                }
                // Anything that is not an http or https URL is taken as a path inside the applet
                // and turned into an absolute local path by the app config; a blank result is
                // rejected just below.
                src = if (!URLUtil.isNetworkUrl(src)) {
                    AppletManager.AppConfigManager.getAppConfig().getLocalFileAbsolutePath(context, src)
                } else {
                    src
                }
                if (src.isBlank()) {
                    fail(callback, "src is invalid!")
                    return
                }
                val startTime = data.optDouble("startTime", 0.0)
                val isPlay = if (data.has("isPlayMethod")) {
                    data.optBoolean("isPlayMethod", false)
                } else {
                    true
                }
                val autoplay = data.optBoolean("autoplay")
                val loop = data.optBoolean("loop")
                val volume = data.optDouble("volume", 1.0)
                // The rate is clamped to 0.5..2.0, so 3.0 becomes 2.0, 0.2 becomes 0.5, and a
                // missing value stays 1.0. Volume gets no clamp and is passed on as a float.
                val playbackRate = data.optDouble("playbackRate", 1.0).coerceAtLeast(0.5).coerceAtMost(2.0)
                manager.playContext(id, src, isPlay, autoplay, startTime, loop, volume.toFloat(), playbackRate.toFloat())
                callback.onSuccess(null)
            } else {
                // With data absent the message reads "data is null"; with an empty object it shows
                // "{}".
                callback.onFail(JSONObject().put(KEY_ERR_MSG, "data is ${data}"))
            }
        } else {
            // Reached when the id is missing or only whitespace.
            callback.onFail(JSONObject().put(KEY_ERR_MSG, "innerAudioContextId is ${id}"))
        }
    }

    /**
     * Unlike play, create accepts an empty src, skips path resolution for it and passes it on as
     * it is. startTime, autoplay, loop, volume and rate use the same defaults and clamp as play.
     */
    private fun handleCreate(param: JSONObject, callback: ICallback) {
        val id = param.optString("innerAudioContextId")
        if (!id.isNullOrBlank()) {
            val data = param.optJSONObject("data")
            if (data != null && !JsonArrayConverter.isEmpty(data)) {
                var src = data.optString("src")
                if (src.isNotEmpty() && !URLUtil.isNetworkUrl(src)) {
                    src = AppletManager.AppConfigManager.getAppConfig().getLocalFileAbsolutePath(context, src)
                }
                val startTime = data.optDouble("startTime", 0.0)
                val autoplay = data.optBoolean("autoplay")
                val loop = data.optBoolean("loop")
                val volume = data.optDouble("volume", 1.0)
                val playbackRate = data.optDouble("playbackRate", 1.0).coerceAtLeast(0.5).coerceAtMost(2.0)
                // The argument order differs from playContext: here startTime comes before
                // autoplay, while playContext takes isPlay and autoplay and then startTime.
                manager.createContext(id, src, startTime, autoplay, loop, volume.toFloat(), playbackRate.toFloat())
                callback.onSuccess(null)
            } else {
                callback.onFail(JSONObject().put(KEY_ERR_MSG, "data is ${data}"))
            }
        } else {
            callback.onFail(JSONObject().put(KEY_ERR_MSG, "innerAudioContextId is ${id}"))
        }
    }

    /**
     * Position defaults to 0.0 when absent, but data itself must still be non-empty, so a seek
     * with no data fails rather than jumping to the start.
     */
    private fun handleSeek(param: JSONObject, callback: ICallback) {
        val id = param.optString("innerAudioContextId")
        if (!id.isNullOrBlank()) {
            val data = param.optJSONObject("data")
            if (data != null && !JsonArrayConverter.isEmpty(data)) {
                val position = data.optDouble("position", 0.0)
                manager.seekContext(id, position)
                callback.onSuccess(null)
            } else {
                callback.onFail(JSONObject().put(KEY_ERR_MSG, "data is ${data}"))
            }
        } else {
            callback.onFail(JSONObject().put(KEY_ERR_MSG, "innerAudioContextId is ${id}"))
        }
    }

    /**
     * Stop, pause and destroy need only the id, and any data sent with them is ignored.
     */
    private fun handleStop(param: JSONObject, callback: ICallback) {
        val id = param.optString("innerAudioContextId")
        if (!id.isNullOrBlank()) {
            manager.stopContext(id)
            callback.onSuccess(null)
        } else {
            callback.onFail(JSONObject().put(KEY_ERR_MSG, "innerAudioContextId is ${id}"))
        }
    }

    private fun handlePause(param: JSONObject, callback: ICallback) {
        val id = param.optString("innerAudioContextId")
        if (!id.isNullOrBlank()) {
            manager.pauseContext(id)
            callback.onSuccess(null)
        } else {
            callback.onFail(JSONObject().put(KEY_ERR_MSG, "innerAudioContextId is ${id}"))
        }
    }

    private fun handleDestroy(param: JSONObject, callback: ICallback) {
        val id = param.optString("innerAudioContextId")
        if (!id.isNullOrBlank()) {
            manager.destroyContext(id)
            callback.onSuccess(null)
        } else {
            callback.onFail(JSONObject().put(KEY_ERR_MSG, "innerAudioContextId is ${id}"))
        }
    }

    /**
     * Releases every context when the module is destroyed, and is skipped when no request ever
     * created the manager.
     */
    override fun onDestroy() {
        if (managerLazy.isInitialized()) {
            manager.destroyAll()
        }
    }

    /**
     * Pauses all contexts when the host pauses, again only if the manager exists.
     */
    override fun onPause() {
        if (managerLazy.isInitialized()) {
            manager.pauseAll()
        }
    }
}
