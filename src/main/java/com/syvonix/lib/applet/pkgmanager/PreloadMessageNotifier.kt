/*
 * Posts preload status messages by running a PreloadMessageRunnable on the activity's UI thread
 * through runOnUiThread.
 */
package com.syvonix.lib.applet.pkgmanager

/**
 * @Desc 包加载消息发送器
 *
 */
internal class PreloadMessageNotifier(private val packageManager: PackageManager) {

    val activity
        get() = packageManager.activity

    fun postMessage(msg: String) {
        packageManager.activity.runOnUiThread(PreloadMessageRunnable(this, msg))
    }
}
