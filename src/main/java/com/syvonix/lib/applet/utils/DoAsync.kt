package com.syvonix.lib.applet.utils

/**
 * Runs the job off the main thread as a [ChooseRequest]: its result goes to onSuccess on the main
 * thread, an error to onError.
 */
fun <T> doAsync(job: () -> T): ChooseRequest<T> = ChooseRequest.create { job() }
