package com.syvonix.lib.applet.media.video.cast.bean

/**
 * A device found on the network; deviceType is the DLNA device type, e.g. "MediaRenderer".
 */
data class CastMediaDevice(val id: String, val name: String, val deviceType: String)
