/*
 * Turns one package's fetch outcome into the list result that getPackages expects. Success yields
 * a one-element list holding the package given at construction, every error is passed on with code
 * -3, and progress passes through.
 */
package com.syvonix.lib.applet.pkgmanager

import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.rest.model.Package

/**
 * @Desc 单包结果回调
 *
 */
internal class SinglePackageCallback(
    private val callback: FinCallback<List<Package>>,
    private val pack: Package
) : FinCallback<Package> {
    override fun onSuccess(t: Package?) {
        val packages = ArrayList<Package>()
        packages.add(pack)
        callback.onSuccess(packages)
    }

    override fun onError(code: Int, error: String?) {
        callback.onError(-3, error)
    }

    override fun onProgress(status: Int, info: String?) {
        callback.onProgress(status, info)
    }
}
