/*
 * Installs itself as the process-wide uncaught-exception handler when the object is first
 * accessed, and keeps the handler that was installed before. For each crash it reports the full
 * stack trace through eventRecorder.reportSandboxCrash, but only if a frame's class name contains
 * the com.syvonix.lib.applet package. It then passes the exception on to the previous handler, or
 * logs the trace as an error if there was none.
 */
package com.syvonix.lib.applet.crash

import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.modules.common.eventRecorder
import java.io.PrintWriter
import java.io.StringWriter

object CrashHandler : Thread.UncaughtExceptionHandler {

    /**
     * This must be read before the init block runs, and initializers run in declaration order. If
     * it moved below init, it would capture this object and uncaughtException would call itself.
     */
    private val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()

    init {
        Thread.setDefaultUncaughtExceptionHandler(this)
        FinAppTrace.d("ExceptionHandler", "init")
    }

    // Accessing the object runs its initializer, which installs the handler.
    fun init() {

    }

    /**
     * printStackTrace writes the whole chain, including causes, so the report text carries more
     * than the top exception.
     */
    private fun stackTraceToString(e: Throwable): String {
        val stringWriter = StringWriter()
        val printWriter = PrintWriter(stringWriter)
        e.printStackTrace(printWriter)
        printWriter.close()
        return stringWriter.toString()
    }

    /**
     * Records only crashes whose stack has at least one frame from the com.syvonix.lib.applet
     * package; other crashes are just passed on.
     */
    private fun handleException(e: Throwable) {
        FinAppTrace.d("ExceptionHandler", "handleException")

        val stackTraceElements = e.stackTrace

        if (stackTraceElements.isEmpty()) {
            FinAppTrace.d("ExceptionHandler", "handleException stackTraceElements is empty")
            return
        }

        val firstAppletExceptionStackTraceElement =
            stackTraceElements.find { it.className?.contains("com.syvonix.lib.applet") == true }

        if (firstAppletExceptionStackTraceElement == null) {
            FinAppTrace.d("ExceptionHandler", "handleException firstAppletElement is null")
            return
        }

        val exceptionStackTraceStr = stackTraceToString(e)

        FinAppTrace.d("ExceptionHandler", "handleException $exceptionStackTraceStr")

        // Only the trace text and the current time carry data; the other arguments are passed
        // empty, zero or false.
        eventRecorder.reportSandboxCrash("", "", 0, false, "", "", "", exceptionStackTraceStr, System.currentTimeMillis())
    }


    override fun uncaughtException(t: Thread, e: Throwable) {
        // Reporting comes before delegation because the platform's default handler may end the
        // process.
        handleException(e)

        if (defaultHandler == null) {
            FinAppTrace.e("ExceptionHandler", stackTraceToString(e))
        } else {
            defaultHandler.uncaughtException(t, e)
        }
    }
}
