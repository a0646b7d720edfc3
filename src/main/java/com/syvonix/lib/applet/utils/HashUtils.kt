package com.syvonix.lib.applet.utils

import java.security.MessageDigest

object HashUtils {

    /**
     * The lower-case hex MD5 of the text's UTF-8 bytes. It names temporary files and is the
     * password of applet, package and framework archives (the hash of "miniprogram" + appId or
     * + framework version).
     */
    @JvmStatic
    fun hash(text: String): String {
        return toHex(MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8)))
    }

    internal fun toHex(bytes: ByteArray): String {
        // The mask turns the signed byte into 0..255, so -1 prints as "ff" and every byte takes
        // two digits.
        return bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }
}
