/*
 * Turns a failed local applet start into a call to the manager's doOnAppletStartFail. It takes the
 * message resource id as its argument and fills in the stored id, sequence, type, task mode and
 * callback.
 */
package com.syvonix.lib.applet.client

import android.content.Context
import com.syvonix.lib.applet.interfaces.FinCallback

internal class StartLocalAppletFailureHandler(
    private val manager: FinAppManager,
    private val context: Context,
    private val appId: String?,
    private val sequence: Int,
    private val appType: String,
    private val isSingleTask: Boolean,
    private val callback: FinCallback<String>
) : (Int) -> Unit {

    override fun invoke(it: Int) {
        // A null appId is sent as an empty string.
        manager.doOnAppletStartFail(
            context,
            null,
            appId.orEmpty(),
            sequence,
            appType,
            "",
            it,
            isSingleTask,
            callback
        )
    }
}
