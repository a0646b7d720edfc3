package com.syvonix.lib.applet.page.view.moremenu

/**
 * One entry of the more menu.
 */
class MoreMenuItem(val id: String, val title: String)
