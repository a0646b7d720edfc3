package com.syvonix.lib.applet.rest.model

/**
 * The domains an applet may reach: business (web views), service (request, upload, download,
 * socket), plus blacklist and whitelist.
 */
class AppRuntimeDomain(
    val business: Domains?,
    val service: Service?,
    val blacklist: Domains?,
    val whitelist: Domains?
) {
    /**
     * A null list means the answer had none of that kind.
     */
    class Domains(val domains: List<String>?)

    /**
     * One domain list for each kind of service call.
     */
    class Service(
        val request: List<String>?,
        val upload: List<String>?,
        val download: List<String>?,
        val socket: List<String>?
    )
}
