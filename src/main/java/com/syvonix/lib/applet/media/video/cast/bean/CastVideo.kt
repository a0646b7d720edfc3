package com.syvonix.lib.applet.media.video.cast.bean

/**
 * A video to cast: a web URL or a local file path, and the name shown on the device.
 */
class CastVideo(val path: String, val name: String)
