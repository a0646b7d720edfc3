@file:JvmName("ContextUtils")

package com.syvonix.lib.applet.ui.util

import android.content.Context
import android.os.Looper
import java.lang.ref.WeakReference
import java.util.concurrent.Future

/**
 * Run the specified task on the UI thread.
 */
fun Context.runOnUiThread(f: (Context) -> Unit) {
    // Runs right away when already on the main thread, otherwise posts it for later.
    if (Looper.getMainLooper() == Looper.myLooper()) {
        f(this)
    } else {
        MainHandler.getHandler().post { f(this) }
    }
}

fun <T> T.doAsync(
    exceptionHandler: ((Throwable) -> Unit)? = defaultErrorHandler,
    task: SubscribeCallbackReceiver<T>.() -> Unit
): Future<Unit> {
    val ref = SubscribeCallbackReceiver(WeakReference(this))

    // Errors are caught, so the Future completes normally unless the handler itself throws. With a
    // null handler the error is dropped without a trace.
    return AsyncExecutor.submit {
        try {
            // invoke the task
            task(ref)
        } catch (e: Throwable) {
            // call exception handler if it is not null
            exceptionHandler?.invoke(e) ?: Unit
        }
    }
}

private val defaultErrorHandler: (Throwable) -> Unit = { throwable: Throwable -> throwable.printStackTrace() }
