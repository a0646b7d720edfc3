package com.syvonix.lib.applet.utils

import com.syvonix.lib.applet.ui.util.MainHandler
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

class ScheduleTasks private constructor() {

    companion object {

        private const val PERIOD = 1000L

        /**
         * One shared instance, which holds no state; each schedule call makes its own scheduler.
         */
        val instance: ScheduleTasks by lazy { ScheduleTasks() }
    }

    /**
     * Runs onTask every second from beginDelay ms on, with its run count (from 1) and the
     * scheduler, which onTask shuts down when done. If that has not happened timeoutDelay ms after
     * timeoutBeginDelay, the polling stops and onMainTimeoutTask runs, on the main thread when
     * timeoutOnMainThread is set.
     */
    fun schedule(
        beginDelay: Long,
        timeoutBeginDelay: Long,
        timeoutDelay: Long,
        timeoutOnMainThread: Boolean,
        onTask: (Int, ScheduledExecutorService) -> Unit,
        onMainTimeoutTask: () -> Unit
    ): ScheduledExecutorService {
        // Shutting the scheduler down also drops the timeout that has not run yet.
        val scheduler = ScheduledThreadPoolExecutor(1).apply { executeExistingDelayedTasksAfterShutdownPolicy = false }
        // The run count starts at 1 on the first run.
        val count = AtomicInteger()
        scheduler.scheduleAtFixedRate({
            // An exception escaping a fixed-rate task would cancel all later runs, so it is caught
            // here.
            try {
                onTask(count.incrementAndGet(), scheduler)
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }, beginDelay, PERIOD, TimeUnit.MILLISECONDS)
        // Fires timeoutBeginDelay + timeoutDelay ms after schedule is called, e.g. 2000 + 10000
        // gives 12 s. Shutting down first cancels the polling before the timeout task runs.
        scheduler.schedule({
            scheduler.shutdown()
            if (timeoutOnMainThread) {
                MainHandler.getHandler().post { onMainTimeoutTask() }
            } else {
                onMainTimeoutTask()
            }
        }, timeoutBeginDelay + timeoutDelay, TimeUnit.MILLISECONDS)
        return scheduler
    }
}
