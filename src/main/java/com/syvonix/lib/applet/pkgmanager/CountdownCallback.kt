/*
 * Counts finished tasks in a shared counter; each invoke adds one, and onResult(true) runs when
 * the counter reaches total.
 */
package com.syvonix.lib.applet.pkgmanager

import kotlin.jvm.internal.Ref

internal class CountdownCallback(
    private val counter: Ref.IntRef,
    private val total: Int,
    private val onResult: (Boolean) -> Unit
) : () -> Unit {
    override fun invoke() {
        countDown()
    }

    private fun countDown() {
        counter.element += 1
        if (counter.element == total) {
            onResult(true)
        }
    }
}
