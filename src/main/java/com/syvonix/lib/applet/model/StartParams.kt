package com.syvonix.lib.applet.model

/**
 * The page path and query a decrypted start request opens.
 */
class StartParams(val path: String?, val query: String?)
