package com.syvonix.lib.applet.rest.model

/**
 * One package of an applet: the main package "__APP__" or a subpackage with its root and pages.
 */
class Package(
    var name: String?,
    var root: String?,
    var pages: List<String>?,
    var independent: Boolean?,
    var fileUrl: String?,
    var filename: String?,
    var fileMd5: String?
)
