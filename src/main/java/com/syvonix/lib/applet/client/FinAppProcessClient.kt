package com.syvonix.lib.applet.client

import android.app.Activity
import com.syvonix.lib.applet.sdk.api.IAppletProcessHandler
import java.lang.ref.WeakReference

/**
 * What the applet side of the SDK knows about its own process: the applet activity that runs in it,
 * and the host's handler for the actions of its pages.
 */
object FinAppProcessClient {

    /**
     * Held weakly so that this process-wide object doesn't keep a finished activity alive. Once
     * that activity is collected, the getter returns null.
     */
    private var appletProcessActivity: WeakReference<Activity>? = null

    var appletProcessHandler: IAppletProcessHandler? = null

    fun getAppletProcessActivity(): Activity? = appletProcessActivity?.get()

    /**
     * Passing null clears the activity.
     */
    fun setAppletProcessActivity(activity: Activity?) {
        appletProcessActivity = activity?.let { WeakReference(it) }
    }
}
