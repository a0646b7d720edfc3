/*
 * Reports one pre-download fetch to the shared aggregator: success records the fixed name as
 * succeeded, any error records it as failed, and progress is ignored.
 */
package com.syvonix.lib.applet.pkgmanager

import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.rest.model.Package

internal class PreDownloadCallback(
    private val name: String,
    private val manager: PackageManager,
    private val aggregator: PreloadResultAggregator
) : FinCallback<Package> {
    override fun onSuccess(t: Package?) {
        aggregator.recordResult(name, true)
    }

    override fun onError(code: Int, error: String?) {
        aggregator.recordResult(name, false)
    }

    override fun onProgress(status: Int, info: String?) {

    }
}
