/*
 * Lazily builds and caches two Retrofit clients that share one OkHttp setup and differ only in
 * base path, v1 or v2. Each getter uses double-checked locking on one shared lock over volatile
 * fields, so concurrent first calls still build a single instance. The applet config is resolved
 * once and kept, so after reset drops both clients, the next access rebuilds them with that same
 * config.
 */
package com.syvonix.lib.applet.http

import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.ui.util.addHttpLoggingInterceptor
import com.syvonix.lib.applet.ui.util.setCookieJar
import com.syvonix.lib.applet.ui.util.sslSocketCompat
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

internal object ApiClientProvider {

    /**
     * Uses the home activity container's config when the applet process activity is a
     * FinAppHomeActivity, otherwise the global config, where !! throws if it is null; Kotlin's
     * lazy reruns this block on the next access if it threw.
     */
    private val finAppConfigLazy = lazy {
        val activity = FinAppProcessClient.getAppletProcessActivity()
        if (activity is FinAppHomeActivity) {
            activity.finAppletContainer.getFinAppConfig()
        } else {
            FinAppClient.finAppConfig!!
        }
    }

    @Volatile
    private var retrofitV1: Retrofit? = null

    @Volatile
    private var retrofitV2: Retrofit? = null

    private val lock = Any()

    val v1: Retrofit
        get() = getOrCreateV1()

    val v2: Retrofit
        get() = getOrCreateV2()

    private fun getOrCreateV1(): Retrofit {
        // Lock-free fast path; volatile makes a client built by another thread visible here.
        retrofitV1?.let { return it }
        return synchronized(lock) {
            // Checked again inside the lock because another thread may have built it while this
            // one waited.
            if (retrofitV1 == null) {
                retrofitV1 = buildRetrofit(isV2 = false)
            }
            retrofitV1!!
        }
    }

    private fun getOrCreateV2(): Retrofit {
        retrofitV2?.let { return it }
        return synchronized(lock) {
            if (retrofitV2 == null) {
                retrofitV2 = buildRetrofit(isV2 = true)
            }
            retrofitV2!!
        }
    }

    fun reset() {
        synchronized(lock) {
            retrofitV1 = null
            retrofitV2 = null
        }
    }

    private fun buildRetrofit(isV2: Boolean): Retrofit {
        val builder = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .addInterceptor(ApiInterceptor())
            .addInterceptor(GzipRequestInterceptor())

        val okhttpBuilder = builder
            .addHttpLoggingInterceptor(finAppConfig.isDebugMode)
            .sslSocketCompat()
            .setCookieJar()

        val okHttpClient = okhttpBuilder.build()

        val finStoreConfigs = finAppConfig.finStoreConfigs
        // Only the first store config is used; with an empty list the interpolated URL starts with
        // "null", which Retrofit rejects as a base URL.
        val finStoreConfig = finStoreConfigs.firstOrNull()

        // Both paths end in a slash because Retrofit requires base URLs to end with one.
        val apiVersion = if (isV2) "/api/v2/mop/" else "/api/v1/mop/"
        return Retrofit.Builder()
            .client(okHttpClient)
            .baseUrl("${finStoreConfig?.apiServer}$apiVersion")
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    private val finAppConfig: FinAppConfig
        get() = finAppConfigLazy.value
}
