/*
 * Forwards debug, warning and error messages to FLog unchanged, as static methods for Java; the
 * one-argument e uses the tag "FinAppTrace".
 */
package com.syvonix.lib.applet.client

import com.syvonix.xlog.FLog

/**
 * The SDK's log facade.
 */
object FinAppTrace {

    private const val TAG = "FinAppTrace"

    @JvmStatic
    fun d(tag: String?, msg: String?) = FLog.d(tag, msg)

    @JvmStatic
    fun w(tag: String?, msg: String?) = FLog.w(tag, msg)

    @JvmStatic
    fun e(tag: String?, msg: String?) = FLog.e(tag, msg)

    @JvmStatic
    fun e(msg: String?) = FLog.e(TAG, msg)
}
