package com.syvonix.lib.applet.modules.mediaviewer

import java.io.Serializable

/**
 * One item of the media viewer: type [TYPE_IMAGE] or [TYPE_VIDEO], a local path or web URL, the
 * video's poster, and whether a long press offers to save it.
 */
class MediaViewerData @JvmOverloads constructor(
    val type: Int,
    val url: String,
    val poster: String? = null,
    val showMenu: Boolean = true
) : Serializable {

    /**
     * Lets Java callers set showMenu without having to give a poster.
     */
    constructor(type: Int, url: String, showMenu: Boolean) : this(type, url, null, showMenu)

    companion object {
        // The viewer shows any type other than TYPE_VIDEO as an image.
        const val TYPE_IMAGE = 1
        const val TYPE_VIDEO = 2
    }
}
