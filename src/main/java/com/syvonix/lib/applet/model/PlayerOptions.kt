package com.syvonix.lib.applet.model

import com.syvonix.lib.applet.bridge.PageView
import com.syvonix.lib.applet.page.components.coverview.model.Position
import com.syvonix.lib.applet.ui.util.isWebUrl

/**
 * The video component's attributes sent with insertVideoPlayer and updateVideoPlayer. Times are in
 * seconds, position in dp. Every var left null in an update keeps its current value.
 */
class PlayerOptions(
    val videoPlayerId: String = "",
    var src: String? = null,
    var duration: Float? = null,
    var controls: Boolean? = null,
    var autoplay: Boolean? = null,
    var loop: Boolean? = null,
    var muted: Boolean? = null,
    var initialTime: Float? = null,
    var enableDanmu: Boolean? = null,
    var enablePlayGesture: Boolean? = null,
    var enableAutoRotation: Boolean? = null,
    var showCenterPlayBtn: Boolean? = null,
    var objectFit: String? = null,
    var poster: String? = null,
    var backgroundPoster: String? = null,
    var title: String? = null,
    var position: Position? = null,
    var autoPauseIfOpenNative: Boolean? = null
) {
    /**
     * Null rather than false, so merging an update never clears it.
     */
    private var initialTimeWillWork: Boolean? = null

    val fitMode: String
        get() = objectFit ?: "contain"

    /**
     * Seconds are converted to milliseconds and truncated: 12.3456 s gives 12345 ms, and no
     * duration gives 0.
     */
    val durationInMillSeconds: Int
        get() = ((duration ?: 0f) * 1000).toInt()

    /**
     * The next getInitialTimeInMillSeconds hands out initialTime.
     */
    fun setInitialTimeWillWork() {
        initialTimeWillWork = true
    }

    /**
     * Gives initialTime in ms to block once after setInitialTimeWillWork; a block returning true
     * uses it up.
     */
    fun getInitialTimeInMillSeconds(block: (Int) -> Boolean) {
        // The block is called only while this is armed, and a false result keeps initialTime for
        // the next call. For example, 1.5 s is passed as 1500.
        if (initialTimeWillWork == true && block(((initialTime ?: 0f) * 1000).toInt())) {
            initialTimeWillWork = null
        }
    }

    /**
     * A web URL as it is, otherwise the applet file's absolute path; nothing without a src.
     */
    fun getSource(pageView: PageView, callback: (String) -> Unit) {
        val src = src ?: return
        callback(resolve(pageView, src))
    }

    fun getPoster(pageView: PageView): String {
        return resolve(pageView, poster.orEmpty())
    }

    fun getBackgroundPoster(pageView: PageView): String? {
        // Returned as given; unlike getPoster, it is not resolved to a local path.
        return backgroundPoster
    }

    private fun resolve(pageView: PageView, path: String): String {
        // Whatever isWebUrl rejects is treated as a path inside the applet.
        return if (path.isWebUrl()) path else pageView.appConfig.getLocalFileAbsolutePath(pageView.context, path)
    }
}

/**
 * Whether the player pauses while a native screen covers the page; true unless the page says no.
 */
fun autoPauseIfOpenNative(options: PlayerOptions?): Boolean {
    // Null options and a null field both mean pause.
    return options?.autoPauseIfOpenNative ?: true
}
