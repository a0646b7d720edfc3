package com.syvonix.lib.applet.main.state

/**
 * A step of the applet's loading; the state manager holds the current one and hands it the
 * container's lifecycle.
 */
interface FinAppletState {

    val name: String

    fun onShowApplet()

    /**
     * The onContainer calls follow the container's lifecycle from create to destroy.
     */
    fun onContainerCreate()

    fun onContainerStart()

    fun onContainerResume()

    fun onContainerPause()

    fun onContainerStop()

    fun onContainerDestroy()
}
