package com.syvonix.lib.applet.utils

import com.syvonix.lib.applet.ui.util.AsyncExecutor
import com.syvonix.lib.applet.ui.util.MainHandler
import com.syvonix.lib.applet.ui.util.isMainThread
import java.util.concurrent.Future
import java.util.concurrent.FutureTask

/**
 * A job run off the main thread. The start hook, the result, error or cancel and the completion
 * are handed over on the main thread, in that order.
 */
class AsyncUtils<T> private constructor(private val job: () -> T) {

    companion object {

        fun <T> init(job: () -> T) = AsyncUtils(job)
    }

    private var onStart: () -> Unit = {}

    private var onSuccess: (T) -> Unit = {}

    private var onFail: (Throwable) -> Unit = {}

    private var onCancel: () -> Unit = {}

    private var onCompletion: () -> Unit = {}

    fun async(onStart: () -> Unit) = apply { this.onStart = onStart }

    fun success(onSuccess: (T) -> Unit) = apply { this.onSuccess = onSuccess }

    fun onFail(onFail: (Throwable) -> Unit) = apply { this.onFail = onFail }

    fun doOnCancel(onCancel: () -> Unit) = apply { this.onCancel = onCancel }

    fun onCompletion(onCompletion: () -> Unit) = apply { this.onCompletion = onCompletion }

    /**
     * The future cancels the job (interrupting it); the cancel hook and the completion follow.
     */
    fun start(): Future<*> {
        runOnMain(onStart)
        // runCatching keeps the job's errors in the Result, so the future itself fails only by
        // being cancelled.
        val task = object : FutureTask<Result<T>>({ runCatching { job() } }) {
            override fun done() {
                runOnMain {
                    // Checked first because get() throws on a cancelled task; otherwise the Result
                    // carries the success or the failure.
                    if (isCancelled) onCancel() else get().onSuccess(onSuccess).onFailure(onFail)
                    onCompletion()
                }
            }
        }
        // The task is returned before it runs, so a cancel can stop it before the job starts; then
        // only onCancel and onCompletion follow.
        AsyncExecutor.submit { task.run() }
        return task
    }

    /**
     * Runs the job on the calling thread, without the callbacks; false when it failed.
     */
    fun startSync(): Boolean = runCatching { job() }.isSuccess

    private fun runOnMain(block: () -> Unit) {
        if (isMainThread()) block() else MainHandler.getHandler().post(block)
    }
}
