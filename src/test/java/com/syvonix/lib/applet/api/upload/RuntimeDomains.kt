package com.syvonix.lib.applet.api.upload

import com.syvonix.lib.applet.main.AppletTestSupport

/**
 * Lets the running applet reach the given servers, as the store's appRuntimeDomain does; the
 * store stand-in's applets have none, so they may reach no server.
 */
fun AppletTestSupport.LaunchedApplet.allowDomains(vararg prefixes: String) {
    // Each prefix is wrapped in quotes as a JSON string. A prefix containing a quote would break
    // the JSON.
    val list = prefixes.joinToString(",") { "\"$it\"" }
    val domain = """{"service":{"request":[$list],"upload":[$list],"download":[$list],"socket":[$list]}}"""
    // This replaces the whole info map, dropping any other entry it held.
    activity.mFinAppInfo.info = mapOf("finStoreApp" to mapOf("appRuntimeDomain" to domain))
}
