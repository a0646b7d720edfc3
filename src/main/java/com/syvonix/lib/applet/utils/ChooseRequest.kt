package com.syvonix.lib.applet.utils

import com.syvonix.lib.applet.ui.util.AsyncExecutor
import com.syvonix.lib.applet.ui.util.MainHandler

/**
 * What a [ChooseRequest]'s job runs in.
 */
class CallbackContext internal constructor()

/**
 * A job run off the main thread whose result or error is handed back on the main thread.
 */
class ChooseRequest<T> private constructor(private val job: CallbackContext.() -> T) {

    companion object {

        fun <T> create(job: CallbackContext.() -> T) = ChooseRequest(job)
    }

    private var onSuccess: (T) -> Unit = {}

    private var onError: (Throwable) -> Unit = {}

    fun onSuccess(onSuccess: (T) -> Unit) = apply { this.onSuccess = onSuccess }

    fun onError(onError: (Throwable) -> Unit) = apply { this.onError = onError }

    fun execute() {
        AsyncExecutor.submit {
            val result = runCatching { CallbackContext().job() }
            MainHandler.getHandler().post {
                result.onSuccess(onSuccess).onFailure(onError)
            }
        }
    }
}
