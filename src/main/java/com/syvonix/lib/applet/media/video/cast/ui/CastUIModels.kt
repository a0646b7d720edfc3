package com.syvonix.lib.applet.media.video.cast.ui

import com.syvonix.lib.applet.media.video.cast.bean.CastMediaDevice

/**
 * The video to cast: its src as the page gave it, name and local position in ms.
 */
class VideoData(val src: String?, val name: String?, val position: Long?)

interface CastingUIActionListener {
    fun onPopupShow()

    fun onPopupHide()
}

/**
 * A section title of the device list; loading shows that the search goes on.
 */
class CastTitleItem(val title: String, var isLoading: Boolean)

/**
 * isSelected can change after creation; the row binder draws a selected device in blue.
 */
class CastDeviceItem(val name: String, val device: CastMediaDevice, var isSelected: Boolean = false)
