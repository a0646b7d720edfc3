package com.syvonix.lib.applet.page.view

/**
 * Title text and background colours of a page's navigation bar.
 */
class NavigationBarColors(var textColor: Int, var backgroundColor: Int)
