/*
 * Builds AppletStoreApi implementations from two client configurations: getApi uses
 * ApiClientProvider.v1 and getAltApi uses v2, asking for a new implementation on each call.
 */
package com.syvonix.lib.applet.api.store

import com.syvonix.lib.applet.http.ApiClientProvider

internal object AppletApiProvider {
    @JvmStatic
    fun getApi(): AppletStoreApi {
        return ApiClientProvider.v1.create(AppletStoreApi::class.java)
    }

    @JvmStatic
    fun getAltApi(): AppletStoreApi {
        return ApiClientProvider.v2.create(AppletStoreApi::class.java)
    }
}
