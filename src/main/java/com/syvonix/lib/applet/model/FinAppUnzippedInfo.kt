package com.syvonix.lib.applet.model

/**
 * What an unzipped applet folder holds, saved beside it to tell whether it is still current.
 */
class FinAppUnzippedInfo(val appId: String?, val appType: String?, val appVersion: String?, val appMd5: String?)
