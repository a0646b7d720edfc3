package com.syvonix.lib.applet.model

/**
 * An event for the service, kept back with the page web view it comes from.
 */
class WebViewEvent(val name: String, val params: String?, val viewId: Int)
