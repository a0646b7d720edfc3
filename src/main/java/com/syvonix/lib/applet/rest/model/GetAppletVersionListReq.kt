package com.syvonix.lib.applet.rest.model

/**
 * Asks runtime/manage/ver-list for the versions of one applet.
 */
class GetAppletVersionListReq(val appId: String, val exts: List<AppletInfoReqExt>) : SignedReq()
