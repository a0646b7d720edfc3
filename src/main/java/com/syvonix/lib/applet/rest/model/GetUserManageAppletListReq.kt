package com.syvonix.lib.applet.rest.model

/**
 * Asks runtime/manage/app-list for the applets the user manages.
 */
class GetUserManageAppletListReq(val appId: String, val exts: List<AppletInfoReqExt>) : SignedReq()
