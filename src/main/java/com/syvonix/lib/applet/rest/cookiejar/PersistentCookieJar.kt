/*
 * OkHttp cookie jar for one applet at a time. init swaps in the given applet's stored cookies. A
 * response replaces any cookie with the same name, domain and path. A request gets the unexpired
 * cookies that match its URL. Every method is synchronized on the jar.
 */
package com.syvonix.lib.applet.rest.cookiejar

import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.rest.cookiejar.persistence.PersistentCookieStore
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/**
 * Holds the cookies of the current applet (set by init) and keeps its persistent ones in
 * PersistentCookieStore once an application is known.
 */
class PersistentCookieJar : CookieJar {

    /**
     * The store is rebuilt on each access. It is null while no application is reachable, and then
     * cookies live in memory only.
     */
    private val store: PersistentCookieStore?
        get() = (FinAppClient.application ?: FinAppProcessClient.getAppletProcessActivity()?.application)
            ?.let { PersistentCookieStore(it) }

    private var appId = ""

    private val cookies = ArrayList<Cookie>()

    @Synchronized
    fun init(appId: String) {
        this.appId = appId
        cookies.clear()
        store?.load(appId)?.let { cookies.addAll(it) }
    }

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        cookies.forEach { cookie ->
            this.cookies.removeAll { it.name() == cookie.name() && it.domain() == cookie.domain() && it.path() == cookie.path() }
            this.cookies.add(cookie)
        }
        // The whole list is passed to the store, which filters out the session cookies itself.
        store?.save(appId, this.cookies)
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val now = System.currentTimeMillis()
        // Expired cookies are pruned from memory here, on reads, not when cookies are saved.
        cookies.removeAll { it.expiresAt() < now }
        return cookies.filter { it.matches(url) }
    }
}
