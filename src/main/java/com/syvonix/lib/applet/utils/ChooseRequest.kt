package com.syvonix.lib.applet.utils

import android.app.Activity
import com.syvonix.lib.applet.ui.util.AsyncExecutor
import com.syvonix.lib.applet.ui.util.MainHandler

/**
 * What a [ChooseRequest]'s job runs in.
 */
class CallbackContext internal constructor()

/**
 * A job run off the main thread whose result or error is handed back on the main thread (an error
 * thrown by onSuccess goes to onError too); bound to an activity, nothing is handed back once that
 * activity is destroyed.
 */
class ChooseRequest<T> private constructor(private val job: CallbackContext.() -> T) {

    companion object {

        fun <T> create(job: CallbackContext.() -> T) = ChooseRequest(job)

        fun <I, T> create(input: I, job: (CallbackContext, I) -> T) = ChooseRequest<T> { job(this, input) }
    }

    private var activity: Activity? = null

    private var onSuccess: (T) -> Unit = {}

    private var onError: (Throwable) -> Unit = {}

    fun onSuccess(onSuccess: (T) -> Unit) = apply { this.onSuccess = onSuccess }

    /**
     * The same as onSuccess; whichever is set last wins.
     */
    fun onResult(onResult: (T) -> Unit) = onSuccess(onResult)

    fun onError(onError: (Throwable) -> Unit) = apply { this.onError = onError }

    fun bindTo(activity: Activity) = apply { this.activity = activity }

    fun start() = execute()

    fun execute() {
        AsyncExecutor.submit {
            val result = runCatching { CallbackContext().job() }
            MainHandler.getHandler().post {
                // Checked on the main thread at delivery time, not when the job ends.
                if (activity?.isDestroyed != true) {
                    // mapCatching sends an exception thrown by onSuccess to onError; one thrown by
                    // onError is raised on the main thread.
                    result.mapCatching(onSuccess).onFailure(onError)
                }
            }
        }
    }
}
