/*
 * Decides what follows a framework download result: success runs the launch action directly when
 * there is no applet path, or the unzip action first otherwise, and a failed load goes to the
 * failure handler.
 */
package com.syvonix.lib.applet.client

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.download.FrameworkDownloader

internal class FrameworkLoadCallback(
    private val appletPath: String?,
    private val launchApplet: LaunchAppletAction,
    private val unzipApplet: UnzipAppletAction,
    private val onFailure: StartLocalAppletFailureHandler
) : FrameworkDownloader.Callback {

    override fun onResult(isSuccess: Boolean) {
        if (isSuccess) {
            if (appletPath == null) {
                launchApplet()
            } else {
                unzipApplet()
            }
        } else {
            onFailure(R.string.fin_applet_framework_load_failed)
        }
    }
}
