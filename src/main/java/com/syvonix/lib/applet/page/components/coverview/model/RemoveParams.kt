package com.syvonix.lib.applet.page.components.coverview.model

class RemoveParams {
    val viewId: String = ""
}
