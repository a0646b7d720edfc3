/*
 * Subscribe callbacks aimed at pages or web views carry an array of view ids, while the one for
 * the service carries a single id; the remaining callbacks report package loading, a failed
 * package fetch and the service's stages.
 */
package com.syvonix.lib.applet.interfaces

import com.syvonix.lib.applet.rest.model.Package

/**
 * Receives what the service and the pages report to the running applet.
 */
interface OnEventListener {

    fun notifyPageSubscribeHandler(event: String?, params: String?, viewIds: IntArray?)

    fun notifyServiceSubscribeHandler(event: String?, params: String?, viewId: Int)

    fun notifyWebSubscribeHandler(event: String?, params: String?, viewIds: IntArray?)

    fun notifyServiceLoadPackageJs(packages: List<Package>)

    fun onPageEvent(event: String?, data: String?, callback: ICallback?)

    fun onGetPackageFailed(path: String?, pack: Package?)

    fun onServiceLoading()

    fun onServiceStart()

    fun onServiceReady()

    fun onLaunchCalled()

    fun onApplyUpdate()
}
