package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.security.SignUtils
import java.util.UUID

/**
 * A request body the store server checks by its sign: a digest, chosen by cryptType, over the
 * timestamp (seconds), the uuid and the SDK secret.
 */
open class SignedReq {
    /**
     * In seconds, not milliseconds.
     */
    var timestamp: Long = System.currentTimeMillis() / 1000
    /**
     * A fresh uuid for each request; an encrypted answer echoes it.
     */
    var uuid: String = UUID.randomUUID().toString()
    /**
     * Empty until a sign method is called.
     */
    var sign: String = ""

    fun generateSign(secret: String?, cryptType: String?) {
        sign = SignUtils.generate(
            secret, cryptType, "timestamp=$timestamp", "uuid=$uuid", "secret=${secret.orEmpty()}"
        )
    }
}
