package com.syvonix.lib.applet.rest.model

/**
 * One value a gray-release rule can match, e.g. ("phoneModels", Build.MODEL).
 */
data class GrayAppletVersionConfig(val key: String, val value: Any)
