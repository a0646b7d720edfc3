package com.syvonix.lib.applet.modules.report.model

/**
 * domain is the scheme and host of the APM server.
 */
data class EnvInfo(val domain: String)
