package com.syvonix.lib.applet.utils

import android.app.Activity
import com.syvonix.lib.applet.modules.base.BaseActivity
import com.syvonix.lib.applet.ui.util.AsyncExecutor
import com.syvonix.lib.applet.ui.util.MainHandler
import java.lang.ref.WeakReference

fun <T> doAsync(job: () -> T): AsyncJob<T> = AsyncJob(job)

/**
 * A job run off the main thread. Its result goes to onSuccess on the main thread; an error of the
 * job, or one thrown by onSuccess, goes to onError. Nothing is handed over once the activity it is
 * bound to is destroyed.
 */
class AsyncJob<T> internal constructor(private val job: () -> T) {

    private var onSuccess: (T) -> Unit = {}

    private var onError: (Throwable) -> Unit = {}

    private var activity: WeakReference<Activity>? = null

    fun onSuccess(onSuccess: (T) -> Unit) = apply { this.onSuccess = onSuccess }

    fun onError(onError: (Throwable) -> Unit) = apply { this.onError = onError }

    fun bindTo(activity: BaseActivity) = apply { this.activity = WeakReference(activity) }

    fun start() {
        AsyncExecutor.submit {
            val result = runCatching(job)
            MainHandler.getHandler().post {
                val bound = activity
                if (bound == null || bound.get()?.isDestroyed == false) {
                    result.mapCatching(onSuccess).onFailure(onError)
                }
            }
        }
    }
}
