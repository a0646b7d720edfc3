/*
 * Loader state whose construction immediately runs the inherited onCreate.
 */
package com.syvonix.lib.applet.main.checkupdate

import com.syvonix.lib.applet.main.FinAppHomeActivity

internal class ResumeLoader(activity: FinAppHomeActivity) : BaseAppLoader(activity) {

    init {
        onCreate()
    }
}
