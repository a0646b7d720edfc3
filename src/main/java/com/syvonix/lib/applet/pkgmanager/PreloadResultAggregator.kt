/*
 * Collects pre-download results into the success and failure lists, and once their combined size
 * reaches total, posts one summary through the notifier.
 */
package com.syvonix.lib.applet.pkgmanager

/**
 * @Desc 预加载结果集合
 *
 */
internal class PreloadResultAggregator(
    private val successes: MutableList<String>,
    private val failures: MutableList<String>,
    private val total: Int,
    private val notifier: PreloadMessageNotifier
) {

    fun recordResult(packName: String, success: Boolean) {
        if (success) {
            successes.add(packName)
        } else {
            failures.add(packName)
        }

        // 检查全部是否处理完了
        if (successes.size + failures.size < total) {
            return
        }

        // Example: with total 3, where a and b succeed and c fails, the message posted is "a, b
        // success; c fail".
        if (successes.isEmpty()) {
            notifier.postMessage("${failures.joinToString()} fail")
        } else if (failures.isEmpty()) {
            notifier.postMessage("${successes.joinToString()} success")
        } else {
            notifier.postMessage("${successes.joinToString()} success; ${failures.joinToString()} fail")
        }
    }

}
