/*
 * Holds optional data and an optional error; success means only that data is non-null, and
 * onSuccess runs its block, then returns this for chaining.
 */
package com.syvonix.lib.applet.main.load

open class LoadResult<out T, out E>(val data: T?, val error: E?) {

    val isSuccess
        get() = data != null

    val isFailure
        get() = !isSuccess

    inline fun onSuccess(block: (T) -> Unit) =
        also {
            if (isSuccess) {
                block(data!!)
            }
        }

    companion object

}
