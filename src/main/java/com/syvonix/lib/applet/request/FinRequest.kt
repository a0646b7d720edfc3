/*
 * Pairs an OkHttp request with the key FinRequestManager groups duplicates by and an optional
 * result callback.
 */
package com.syvonix.lib.applet.request

import com.syvonix.lib.applet.interfaces.FinCallback
import okhttp3.Request

class FinRequest<T>(
    val key: String,
    val request: Request,
    val callback: FinCallback<T>? = null
) {

    override fun toString(): String {
        return "FinRequest(key='$key', request=$request, callback=$callback)"
    }

}
