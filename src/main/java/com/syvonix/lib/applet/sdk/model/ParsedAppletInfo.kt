package com.syvonix.lib.applet.sdk.model

/**
 * The applet and page a WeChat-style QR code points at.
 */
class ParsedAppletInfo(val appId: String?, val path: String?, val query: String?)
