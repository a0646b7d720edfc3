/*
 * Adapts an untyped callback to a FinCallback<Package>. Errors and progress pass through
 * unchanged, and any success reports the package given at construction, whatever success value
 * arrives.
 */
package com.syvonix.lib.applet.pkgmanager

import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.rest.model.Package

internal class PackageForwardCallback(
    private val callback: FinCallback<Package>,
    private val pack: Package
) : FinCallback<Any?> {
    override fun onError(code: Int, error: String?) {
        callback.onError(code, error)
    }

    override fun onProgress(status: Int, info: String?) {
        callback.onProgress(status, info)
    }

    override fun onSuccess(t: Any?) {
        callback.onSuccess(pack)
    }
}
