/*
 * Loader state whose construction immediately runs the inherited onCreate, adding nothing else.
 */
package com.syvonix.lib.applet.main.checkupdate

import com.syvonix.lib.applet.main.FinAppHomeActivity

/**
 * PreviewLoader
 *
 */
internal class PreviewLoader(activity: FinAppHomeActivity) : BaseAppLoader(activity) {

    init {
        onCreate()
    }
}
