package com.syvonix.lib.applet.main

/**
 * Tells the service JS about the applet's update: once the app has launched (its JS listens),
 * `onCheckForUpdate {hasUpdate}` after the applet info is known, then `onUpdateReady` or
 * `onUpdateFailed` when a newer version was fetched.
 */
class AppletUpdateManager(private val activity: FinAppHomeActivity) {

    /**
     * Events before launch are queued, because the service JS does not listen yet.
     */
    private var launchCalled = false

    private val pendingEvents = mutableListOf<Pair<String, String>>()

    fun onLaunchCalled() {
        launchCalled = true
        // Queued events go out in the order they arrived, then the queue is emptied.
        pendingEvents.forEach { notifyService(it.first, it.second) }
        pendingEvents.clear()
    }

    /**
     * hasDownloadedApplet: a stored version is shown while the info is fetched; needUpdate: the
     * server has a newer one.
     */
    fun onAppletInfoResult(hasDownloadedApplet: Boolean, needUpdate: Boolean) {
        // hasUpdate is true only when a stored version runs and the server has a newer one.
        send("onCheckForUpdate", "{\"hasUpdate\":${hasDownloadedApplet && needUpdate}}")
    }

    /**
     * Only the download of an update is told; the first download is the launch itself.
     */
    fun onDownloadResult(isUpdate: Boolean, success: Boolean) {
        if (isUpdate) {
            send(if (success) "onUpdateReady" else "onUpdateFailed", "{}")
        }
    }

    private fun send(event: String, params: String) {
        if (launchCalled) {
            notifyService(event, params)
        } else {
            pendingEvents.add(event to params)
        }
    }

    private fun notifyService(event: String, params: String) {
        // View id 0 addresses the service, not a page.
        activity.notifyServiceSubscribeHandler(event, params, 0)
    }
}
