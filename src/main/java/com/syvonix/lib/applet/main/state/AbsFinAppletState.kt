/*
 * Base class for applet lifecycle states bound to one FinAppHomeActivity. Every container
 * lifecycle hook here only logs, so subclasses override just the ones they need.
 * onContainerDestroy also forwards to onDestroy, so cleanup placed in onDestroy runs when the
 * container is destroyed. The accessor properties are not cached: each read goes through
 * activity.finAppletContainer, so they always return the container's current objects. gson and
 * root are built lazily on first use.
 */
package com.syvonix.lib.applet.main.state

import android.util.Log
import android.view.View
import android.widget.FrameLayout
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.main.AppletContainer
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.load.AppletHost
import com.syvonix.lib.applet.modules.appletloadinglayout.IFinAppletLoadingPage
import com.syvonix.lib.applet.service.ServiceView
import com.google.gson.Gson
import com.google.gson.GsonBuilder

internal abstract class AbsFinAppletState(val activity: FinAppHomeActivity) : FinAppletState {

    companion object {
        private const val TAG = "AbsFinAppletState"
    }

    init {
        // name comes from javaClass, the runtime class, so even during base construction this logs
        // the concrete subclass name.
        Log.d(TAG, "$name init")
    }

    open fun onCreate() {
        FinAppTrace.d(TAG, "$TAG onCreate")
    }

    open fun onDestroy() {
        FinAppTrace.d(TAG, "$TAG onDestroy")
    }

    override fun onShowApplet() {
        FinAppTrace.d(TAG, "$TAG onShowApplet")
    }

    override fun onContainerStart() {
        FinAppTrace.d(TAG, "$TAG onContainerStart")
    }

    override fun onContainerCreate() {
        FinAppTrace.d(TAG, "$TAG onContainerCreate")
    }

    override fun onContainerResume() {
        FinAppTrace.d(TAG, "$TAG onContainerResume")

    }

    override fun onContainerPause() {
        FinAppTrace.d(TAG, "$TAG onContainerPause")
    }

    override fun onContainerStop() {
        FinAppTrace.d(TAG, "$TAG onContainerStop")
    }

    override fun onContainerDestroy() {
        FinAppTrace.d(TAG, "$TAG onContainerDestroy")
        onDestroy()
    }

    final override val name: String
        get() = javaClass.simpleName

    val container: AppletContainer
        get() = activity.finAppletContainer

    val appConfig
        get() = container.appConfig

    val finAppInfo
        get() = container.finAppInfo

    val finAppConfig
        get() = container.finAppConfig

    val containerComponents: AppletHost
        get() = container.appletHost

    val capsuleView
        get() = container.capsuleView

    val stateDelegate: AppletLoader
        get() = containerComponents.loader

    /**
     * Returns the AppletHost itself, the same object as containerComponents, whereas stateDelegate
     * returns that host's loader.
     */
    val appletLoader: AppletHost
        get() = containerComponents

    val finStoreConfig: FinStoreConfig
        get() = container.finStoreConfig

    val homeDelegate
        get() = container.pageManager

    val loadingPage: IFinAppletLoadingPage
        get() = container.loadingPage

    val appletStorage: ServiceView
        get() = containerComponents.engine

    internal val gson: Gson by lazy { GsonBuilder().create() }
    /**
     * Throws if the view is missing or is not a FrameLayout; being lazy, this only happens on
     * first access, which must come after the activity has set its content view.
     */
    internal val root: FrameLayout by lazy {
        activity.findViewById<View>(R.id.root) as FrameLayout
    }

}
