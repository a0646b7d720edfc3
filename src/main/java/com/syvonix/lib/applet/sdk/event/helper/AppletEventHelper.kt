package com.syvonix.lib.applet.sdk.event.helper

import com.syvonix.lib.applet.lifecycle.LifecycleObserver
import com.syvonix.lib.applet.main.FinAppHomeActivity
import java.lang.ref.WeakReference

/**
 * The running applet activities by appId, so that events from the host reach the applet they are
 * for. An activity is registered when its applet starts and leaves when it is destroyed.
 */
object AppletEventHelper {

    private val activities = HashMap<String, WeakReference<FinAppHomeActivity>>()

    fun register(activity: FinAppHomeActivity) {
        val appId = activity.mFinAppInfo.appId ?: return
        activities[appId] = WeakReference(activity)
        activity.lifecycleRegistry.addObserver(object : LifecycleObserver() {
            override fun onDestroy() {
                // A newer activity for the same appId may have replaced this entry. Only the
                // activity's own entry is removed, so a late onDestroy of the old one leaves the
                // new one registered.
                if (activities[appId]?.get() === activity) {
                    activities.remove(appId)
                }
            }
        })
    }

    fun getActivity(appId: String): FinAppHomeActivity? = activities[appId]?.get()
}
