package com.syvonix.lib.applet.http

import com.google.gson.Gson
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.ui.util.addCommonHeaders
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Gives each store call the SDK's common headers, taken from the store config that the call
 * carries in its "fin-applet-store-config-json" header.
 */
class ApiInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // Requests without the config header pass through unchanged.
        val configJson = request.header("fin-applet-store-config-json") ?: return chain.proceed(request)
        // A malformed config header makes Gson throw here, which fails the request.
        val config = Gson().fromJson(configJson, FinStoreConfig::class.java)
        return chain.proceed(
            request.newBuilder().addCommonHeaders(config.sdkKey, config.fingerprint, config.cryptType).build()
        )
    }
}
