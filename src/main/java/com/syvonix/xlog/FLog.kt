/*
 * Forwards debug, info, warn and error lines to the shared XLogManager with the matching
 * android.util.Log priority; @JvmStatic lets Java call FLog.d directly.
 */
package com.syvonix.xlog

import android.util.Log

object FLog {

    @JvmStatic
    fun d(tag: String?, msg: String?) = XLogManager.getInstance().log(Log.DEBUG, tag, msg)

    @JvmStatic
    fun i(tag: String?, msg: String?) = XLogManager.getInstance().log(Log.INFO, tag, msg)

    @JvmStatic
    fun w(tag: String?, msg: String?) = XLogManager.getInstance().log(Log.WARN, tag, msg)

    @JvmStatic
    fun e(tag: String?, msg: String?) = XLogManager.getInstance().log(Log.ERROR, tag, msg)
}
