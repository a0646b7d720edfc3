package com.syvonix.lib.applet.main

import com.syvonix.lib.applet.service.ServiceView

/**
 * The applet the container runs, as far as it has loaded: the service its code runs in, once that
 * has begun to load.
 */
class FinAppletInfo {

    /**
     * Null until onServiceLoading runs; each later call replaces the service.
     */
    var serviceView: ServiceView? = null
        private set

    fun onServiceLoading(serviceView: ServiceView) {
        this.serviceView = serviceView
    }
}
