/*
 * Both helpers iterate over an ArrayList snapshot of the receiver, so the callback may add to or
 * remove from the original collection without affecting the loop, which covers only the elements
 * present at the start.
 */
package com.syvonix.lib.applet.ui.util

/**
 * 遍历集合的副本，[onEach]只会遍历原始长度
 */
internal inline fun <T> Collection<T>.copyForEach(onEach: (T) -> Unit) {
    val copy = ArrayList(this)
    copy.forEach(onEach)
    copy.clear()
}

/**
 * 遍历集合的副本
 * 回调发生错误时执行[onError]
 */
internal inline fun <T> Collection<T>.copyForEachSafety(onEach: (T) -> Unit, onError: (T) -> Unit) {
    val copy = ArrayList(this)
    copy.forEach {
        try {
            onEach(it)
        } catch (e: Throwable) {
            e.printStackTrace()
            onError(it)
        }
    }
    copy.clear()
}
