/*
 * Keeps each applet's persistent cookies as a string set under its appId. save rebuilds a URL from
 * the cookie's secure flag, domain and path, so that load can parse the cookie back against that
 * URL.
 */
package com.syvonix.lib.applet.rest.cookiejar.persistence

import android.content.Context
import okhttp3.Cookie
import okhttp3.HttpUrl

/**
 * Persistent cookies per applet id in shared preferences, each saved as "url set-cookie".
 */
class PersistentCookieStore(context: Context) {

    private val prefs = context.getSharedPreferences("fin_applet_cookies", Context.MODE_PRIVATE)

    fun load(appId: String): List<Cookie> {
        // Entries whose URL or cookie text no longer parses are skipped silently.
        return prefs.getStringSet(appId, null).orEmpty().mapNotNull { entry ->
            HttpUrl.parse(entry.substringBefore(' '))?.let { Cookie.parse(it, entry.substringAfter(' ')) }
        }
    }

    fun save(appId: String, cookies: List<Cookie>) {
        // Session cookies are left out, so they never survive a restart.
        val entries = cookies.filter { it.persistent() }.map {
            "${if (it.secure()) "https" else "http"}://${it.domain()}${it.path()} $it"
        }
        prefs.edit().putStringSet(appId, entries.toSet()).apply()
    }

    fun remove(appId: String) {
        prefs.edit().remove(appId).apply()
    }

    fun clearAll() {
        prefs.edit().clear().apply()
    }
}
