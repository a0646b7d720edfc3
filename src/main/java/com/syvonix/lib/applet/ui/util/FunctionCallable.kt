/*
 * Adapts a Kotlin lambda to Callable so an ExecutorService can run it and return its result.
 */
package com.syvonix.lib.applet.ui.util

import java.util.concurrent.Callable

internal class FunctionCallable<T>(private val function: () -> T) : Callable<T> {

    override fun call(): T = function()

}
