/*
 * Refreshes AppletManager's page manager, if there is one; initPackages posts it after packages
 * load.
 */
package com.syvonix.lib.applet.pkgmanager

import com.syvonix.lib.applet.main.AppletManager

internal object UiRefreshTask : Runnable {
    override fun run() {
        AppletManager.pageManager?.refresh()
    }
}
