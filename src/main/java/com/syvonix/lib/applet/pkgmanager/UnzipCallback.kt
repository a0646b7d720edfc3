/*
 * Passes unzip listener events to a package callback. Start is only logged, failure becomes an
 * error with code -1, and success sends progress 104 with displayName before onSuccess(null). name
 * appears only in log lines.
 */
package com.syvonix.lib.applet.pkgmanager

import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.utils.UnzipListener

internal class UnzipCallback(
    private val name: String,
    private val callback: FinCallback<Any?>,
    private val displayName: String
) : UnzipListener {

    override fun onFailure(message: String?) {
        FinAppTrace.d(PackageManager.TAG, "unzipFile onFailure $name : $message")
        callback.onError(-1, message)
    }

    override fun onStarted() {
        FinAppTrace.d(PackageManager.TAG, "unzipFile onStarted $name")
    }

    override fun onSuccess() {
        FinAppTrace.d(PackageManager.TAG, "unzipFile onSuccess $name")
        // 通知解压结束
        callback.onProgress(104, displayName)
        callback.onSuccess(null)
    }
}
