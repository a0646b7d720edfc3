package com.syvonix.lib.applet.utils

import android.util.Base64

object CrtEncoder {

    /**
     * A stored domain certificate as the domain certificate request carries it: the Base64 of its
     * UTF-8 bytes, on one line. Null stays null.
     */
    @JvmStatic
    fun encode(crt: String?): String? {
        // NO_WRAP keeps the Base64 on one line; the default flags would add a line break every 76
        // characters.
        return crt?.let { Base64.encodeToString(it.toByteArray(Charsets.UTF_8), Base64.NO_WRAP) }
    }
}
