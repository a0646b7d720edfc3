/*
 * Runs lambdas on one shared pool of twice the processor count threads; each Future yields the
 * lambda's result or its thrown exception.
 */
package com.syvonix.lib.applet.ui.util

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

object AsyncExecutor {

    private val executor: ExecutorService = Executors.newScheduledThreadPool(
        Runtime.getRuntime().availableProcessors() * 2
    )

    fun <T> submit(task: () -> T): Future<T> {
        return executor.submit(FunctionCallable(task))
    }

}
