package com.syvonix.lib.applet.rest.model

/**
 * Asks runtime/build/app-info for the build with codeId of the given type (trial, temporary, ...).
 */
class AppletInfoReq(
    val apiServer: String,
    val codeId: String,
    val params: List<AppletInfoReqExt>,
    val exts: List<AppletInfoReqExt>,
    val type: String
) : SignedReq()
