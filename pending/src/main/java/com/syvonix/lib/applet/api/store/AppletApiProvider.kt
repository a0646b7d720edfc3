package com.syvonix.lib.applet.api.store

import com.syvonix.lib.applet.http.ApiClientProvider

internal object AppletApiProvider {
    @JvmStatic
    fun getApi(): AppletStoreApi {
        return ApiClientProvider.getV1().a(AppletStoreApi::class.java)
    }

    @JvmStatic
    fun getAltApi(): AppletStoreApi {
        return ApiClientProvider.getV2().a(AppletStoreApi::class.java)
    }
}
