package com.syvonix.lib.applet.sdk.model

/**
 * Searches the applets of the store at apiServer for text.
 */
class SearchAppletRequest(val apiServer: String, val text: String)
