/*
 * Immutable record of one named applet event, with its app id and timestamp.
 */
package com.syvonix.lib.applet.main.event

data class AppletEvent(
    val appId: String,
    val name: String,
    val timestamp: Long
) {

    companion object

}
