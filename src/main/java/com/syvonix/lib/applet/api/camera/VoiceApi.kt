package com.syvonix.lib.applet.api.camera

import android.webkit.URLUtil
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.AppletManager
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.ui.util.JsonArrayConverter
import org.json.JSONObject

/**
 * 对外提供播放小程序中scheme为finfile://的本地文件的语音接口
 */
class VoiceApi(activity: FinAppHomeActivity) : BaseApi(activity) {

    /**
     * Resolved path of the last played file, used as the context key; it is cleared only by stop.
     */
    private var currentFilePath: String? = null

    private val innerAudioContextManager: InnerAudioContextManager by lazy {
        InnerAudioContextManager(activity)
    }

    /**
     * Events other than these three are not handled and the callback is not called.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "playVoice" -> {
                playAudio(param, callback)
            }
            "pauseVoice" -> {
                pauseAudio(callback)
            }
            "stopVoice" -> {
                stopAudio(callback)
            }
        }
    }

    /**
     * Pauses playback when the activity pauses but keeps the path, so a later play of the same
     * file finds the existing context.
     */
    override fun onPause() {
        super.onPause()
        currentFilePath?.let {
            innerAudioContextManager.pauseContext(it)
        }
    }

    override fun apis(): Array<String> {
        return arrayOf("playVoice", "pauseVoice", "stopVoice")
    }

    private fun playAudio(param: JSONObject, callback: ICallback) {
        if (JsonArrayConverter.isEmpty(param)) {
            callback.onFail()
            return
        }
        val filePath = param.optString("filePath")
        val realFilePath = resolveFilePath(filePath)
        if (realFilePath.isNullOrBlank()) {
            callback.onFail()
            return
        }
        // optLong gives 0 when duration is missing, so a missing duration fails the same way as
        // zero or a negative value.
        val duration = param.optLong("duration")
        if (duration <= 0) {
            fail(callback, "duration invalid")
            return
        }

        // When no context exists for this path, the previous file's context is removed before a
        // new one is made, so the manager holds only one voice context at a time.
        val context = innerAudioContextManager.getContext(realFilePath)
        if (context == null) {
            currentFilePath?.let {
                innerAudioContextManager.removeContext(it)
            }
            currentFilePath = realFilePath
            // The path serves as both id and source. When the position listener reports onReached,
            // the context is removed, so the next play of this file builds a new one.
            innerAudioContextManager.createContext(realFilePath, realFilePath, 0.0, false, false, 1.0f, 1.0f, duration, object : InnerAudioContext.PositionListener {
                override fun onReached() {
                    innerAudioContextManager.removeContext(realFilePath)
                }
            })
            innerAudioContextManager.playContext(realFilePath, realFilePath, true, false, 0.0, false, 1.0f, 1.0f, duration)
            callback.onSuccess(null)
            return
        }
        // An existing context for this path is played again with the same arguments as a new
        // context.
        currentFilePath = realFilePath
        context.play(realFilePath, true, false, 0.0, false, 1.0f, 1.0f, duration)
        callback.onSuccess(null)
    }

    /**
     * Removes the context and clears the path, so a second stop, or a pause straight after it,
     * fails.
     */
    private fun stopAudio(callback: ICallback) {
        val filePath = currentFilePath
        if (filePath.isNullOrBlank()) {
            callback.onFail()
            return
        }
        innerAudioContextManager.removeContext(filePath)
        currentFilePath = null
        callback.onSuccess(null)
    }

    /**
     * Keeps the context and the path, so a later play of the same file reuses the context.
     */
    private fun pauseAudio(callback: ICallback) {
        val filePath = currentFilePath
        if (filePath.isNullOrBlank()) {
            callback.onFail()
            return
        }
        innerAudioContextManager.pauseContext(filePath)
        callback.onSuccess(null)
    }

    private fun resolveFilePath(filePath: String?): String? {
        if (filePath.isNullOrBlank()) {
            return null
        }
        if (URLUtil.isNetworkUrl(filePath)) {
            return null
        }
        if (filePath.startsWith("finfile://")) {
            return AppletManager.AppConfigManager.getAppConfig().getLocalFileAbsolutePath(context, filePath)
        }
        return null
    }
}
