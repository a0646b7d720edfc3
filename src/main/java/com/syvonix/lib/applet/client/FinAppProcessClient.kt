package com.syvonix.lib.applet.client

import android.app.Activity
import java.lang.ref.WeakReference

/**
 * What the applet side of the SDK knows about its own process: the applet activity that runs in it.
 */
object FinAppProcessClient {

    private var appletProcessActivity: WeakReference<Activity>? = null

    fun getAppletProcessActivity(): Activity? = appletProcessActivity?.get()

    fun setAppletProcessActivity(activity: Activity?) {
        appletProcessActivity = activity?.let { WeakReference(it) }
    }
}
