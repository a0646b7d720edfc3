/*
 * Holds the audio contexts of one activity and routes each id-based command to the first context
 * whose contextId matches. Creating a context with an id that is already in use destroys and
 * replaces the old one, so ids stay unique in the list. Commands for an unknown id do nothing.
 */
package com.syvonix.lib.applet.api.camera

import com.syvonix.lib.applet.main.FinAppHomeActivity

class InnerAudioContextManager(private val activity: FinAppHomeActivity) {

    private val contexts: MutableList<InnerAudioContext> by lazy { mutableListOf<InnerAudioContext>() }

    /**
     * New contexts are always built with autoplay false, so only playOnPrepare can start them once
     * preparation finishes.
     */
    fun createContext(
        contextId: String,
        src: String,
        startTime: Double,
        playOnPrepare: Boolean,
        looping: Boolean,
        volume: Float,
        playbackRate: Float,
        endTime: Long? = null,
        endListener: InnerAudioContext.PositionListener? = null
    ) {
        // Replacing an id releases the old context's player before dropping it from the list.
        contexts.filter { it.contextId == contextId }.forEach { it.destroy() }
        contexts.removeAll {
            it.contextId == contextId
        }
        val ctx = InnerAudioContext(
            activity,
            contextId,
            src,
            startTime,
            false,
            playOnPrepare,
            looping,
            volume,
            playbackRate,
            endTime,
            endListener
        )
        contexts.add(ctx)
    }

    fun playContext(
        contextId: String,
        src: String,
        autoplay: Boolean,
        playOnPrepare: Boolean,
        startTime: Double,
        looping: Boolean,
        volume: Float,
        playbackRate: Float,
        endTime: Long? = null
    ) {
        // Arguments are passed by name because play() declares playOnPrepare before startTime, an
        // order that differs from this method's parameters.
        contexts.firstOrNull {
            it.contextId == contextId
        }?.play(
            src = src,
            autoplay = autoplay,
            startTime = startTime,
            looping = looping,
            volume = volume,
            playbackRate = playbackRate,
            endTime = endTime,
            playOnPrepare = playOnPrepare
        )
    }

    fun pauseAll() {
        contexts.forEach {
            it.pause()
        }
    }

    fun getContext(contextId: String): InnerAudioContext? {
        return contexts.firstOrNull {
            it.contextId == contextId
        }
    }

    fun pauseContext(contextId: String) {
        contexts.firstOrNull {
            it.contextId == contextId
        }?.pause()
    }

    /**
     * Stops the context and removes it from the list; the player is not released here, only in
     * destroy.
     */
    fun removeContext(contextId: String) {
        contexts.firstOrNull {
            it.contextId == contextId
        }?.apply {
            stop()
            contexts.remove(this)
        }
    }

    fun stopContext(contextId: String) {
        contexts.firstOrNull {
            it.contextId == contextId
        }?.stop()
    }

    fun seekContext(contextId: String, position: Double) {
        contexts.firstOrNull {
            it.contextId == contextId
        }?.seek(position)
    }

    /**
     * Releases the player but leaves the context in the list, so later commands for this id reach
     * a context whose calls return early.
     */
    fun destroyContext(contextId: String) {
        contexts.firstOrNull {
            it.contextId == contextId
        }?.destroy()
    }

    /**
     * Releases every player without clearing the list.
     */
    fun destroyAll() {
        contexts.forEach {
            it.destroy()
        }
    }
}
