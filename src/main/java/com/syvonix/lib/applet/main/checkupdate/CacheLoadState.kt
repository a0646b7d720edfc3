/*
 * Loader state that runs its inherited onCreate as soon as it is constructed.
 */
package com.syvonix.lib.applet.main.checkupdate

import com.syvonix.lib.applet.main.FinAppHomeActivity

internal class CacheLoadState(activity: FinAppHomeActivity): BaseAppLoader(activity) {
    init {
        onCreate()
    }
}
