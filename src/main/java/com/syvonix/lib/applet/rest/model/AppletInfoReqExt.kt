package com.syvonix.lib.applet.rest.model

/**
 * A key/value the app-info and applet-manage requests send along, e.g. ("userId", id).
 */
class AppletInfoReqExt(val key: String, val value: String?)
