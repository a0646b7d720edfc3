package com.syvonix.lib.applet.rest.model

/**
 * Asks runtime/app/version/info for one version (sequence) of an applet.
 */
class AppletInfoVersionReq(val appId: String, val sequence: Int, val userId: String?) : SignedReq()
