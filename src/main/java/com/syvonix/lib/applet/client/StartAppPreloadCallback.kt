/*
 * Continues a StartAppCallback after preloading. Whether preloading succeeds or fails, it calls
 * the manager's startApp with the parent's stored context, server, id, start parameters, task
 * mode, schemes and callback, so a preload error does not stop the start.
 */
package com.syvonix.lib.applet.client

import com.syvonix.lib.applet.interfaces.FinCallback

internal class StartAppPreloadCallback(
    private val parent: StartAppCallback
) : FinCallback<String> {

    override fun onSuccess(result: String?) {
        parent.manager.startApp(
            parent.context,
            parent.apiServer.orEmpty(),
            parent.appId.orEmpty(),
            null,
            parent.startParams,
            isSingleTask = parent.isSingleTask,
            customScheme = parent.customScheme,
            callback = parent.callback
        )
    }

    /**
     * This is the same call as in onSuccess; the error code and message are not passed on.
     */
    override fun onError(code: Int, error: String?) {
        parent.manager.startApp(
            parent.context,
            parent.apiServer.orEmpty(),
            parent.appId.orEmpty(),
            null,
            parent.startParams,
            isSingleTask = parent.isSingleTask,
            customScheme = parent.customScheme,
            callback = parent.callback
        )
    }

    override fun onProgress(status: Int, info: String?) {
    }
}
