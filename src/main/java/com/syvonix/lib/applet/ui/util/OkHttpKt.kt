package com.syvonix.lib.applet.ui.util

import android.os.Build
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.http.TlsSocketFactory
import com.syvonix.lib.applet.rest.cookiejar.PersistentCookieJar
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.logging.HttpLoggingInterceptor
import java.security.KeyStore
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * Lazy, so the jar is created on first use and then shared by every client built with
 * setCookieJar.
 */
private val cookieJar by lazy { PersistentCookieJar() }

/**
 * The one cookie jar of the process; init(appId) switches it to that applet's cookies.
 */
fun getCookieJar2(): PersistentCookieJar = cookieJar

fun OkHttpClient.Builder.setCookieJar(): OkHttpClient.Builder = cookieJar(getCookieJar2())

/**
 * In debug mode, requests and responses with their bodies are logged through FinAppTrace.
 */
fun OkHttpClient.Builder.addHttpLoggingInterceptor(debug: Boolean): OkHttpClient.Builder {
    if (debug) {
        addInterceptor(HttpLoggingInterceptor { FinAppTrace.d("OkHttp", it) }.setLevel(HttpLoggingInterceptor.Level.BODY))
    }
    return this
}

/**
 * Before Android 5.1 TLS 1.2 is not enabled by default: sockets come from TlsSocketFactory there.
 */
fun OkHttpClient.Builder.sslSocketCompat(): OkHttpClient.Builder {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
        val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        trustManagerFactory.init(null as KeyStore?)
        // The default trust store is still used; only the socket factory changes, and OkHttp needs
        // the matching trust manager along with it.
        val trustManager = trustManagerFactory.trustManagers.first { it is X509TrustManager } as X509TrustManager
        sslSocketFactory(TlsSocketFactory(), trustManager)
    }
    return this
}

/**
 * The SDK's identity headers that the applet store checks on its requests.
 */
fun Request.Builder.addCommonHeaders(sdkKey: String?, fingerprint: String?, cryptType: String?): Request.Builder {
    // A null value is sent as an empty header, so all three headers are always present.
    return addHeader("mop-sdk-key", sdkKey.orEmpty())
        .addHeader("mop-sdk-fingerprint", fingerprint.orEmpty())
        .addHeader("mop-crypt-type", cryptType.orEmpty())
}
