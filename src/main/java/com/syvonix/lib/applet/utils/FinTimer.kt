/*
 * Runs one self-reposting runnable on the main handler and passes each tick's count to the
 * listener. start cancels any earlier run, so one instance drives at most one sequence.
 */
package com.syvonix.lib.applet.utils

import com.syvonix.lib.applet.ui.util.MainHandler

/**
 * Ticks on the main thread every period ms until stopped, or until count ticks when count is not
 * negative.
 */
class FinTimer {

    interface OnTimerListener {

        fun onEverySecond(counter: Int)

        fun onTimerFinished(counter: Int)
    }

    private var tick: Runnable? = null

    fun start(period: Long, count: Int, listener: OnTimerListener) {
        stop()
        val runnable = object : Runnable {
            private var counter = 0

            override fun run() {
                counter++
                if (count in 0..counter) {
                    // stop runs before the callback, so the listener may call start again from it.
                    stop()
                    listener.onTimerFinished(counter)
                } else {
                    listener.onEverySecond(counter)
                    MainHandler.getHandler().postDelayed(this, period)
                }
            }
        }
        tick = runnable
        MainHandler.getHandler().postDelayed(runnable, period)
    }

    fun stop() {
        tick?.let { MainHandler.getHandler().removeCallbacks(it) }
        tick = null
    }
}
