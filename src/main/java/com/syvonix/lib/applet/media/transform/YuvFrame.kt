package com.syvonix.lib.applet.media.transform

/**
 * One frame's bytes; format is an android.graphics.ImageFormat constant.
 */
class YuvFrame(val bytes: ByteArray, val width: Int, val height: Int, val format: Int)
