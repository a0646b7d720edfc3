/*
 * Builds a new default Gson per call, for lazy().
 */
package com.syvonix.lib.applet.api.handler

import com.google.gson.Gson

internal object GsonFactory : () -> Gson {
    override fun invoke(): Gson {
        return Gson()
    }
}
