package com.syvonix.lib.applet.model

/**
 * One item of the app config's tab bar list.
 */
class TabItemInfo {
    @JvmField
    var pagePath: String? = null

    @JvmField
    var text: String? = null

    /**
     * The icons' paths in the applet, as the config gives them.
     */
    @JvmField
    var iconPath: String? = null

    @JvmField
    var selectedIconPath: String? = null
}
