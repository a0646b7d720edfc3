/*
 * Keeps one shared logger. Each line goes to logcat when its priority passes the level, and is
 * also appended, with a timestamp and a priority letter, to the file that init chose. Calling init
 * with a null or empty folder turns file output off. Both init and setLogMaxAliveSec prune old
 * files from the log folder.
 */
package com.syvonix.xlog

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Writes the SDK's log lines to android.util.Log and, once [init] is given a folder, appends them
 * to `<folder>/<appId>.log`. Files older than [setLogMaxAliveSec] are removed at init.
 */
class XLogManager private constructor() {

    companion object {
        private val instance = XLogManager()

        @JvmStatic
        fun getInstance() = instance
    }

    private var logFile: File? = null
    private var logLevel = Log.VERBOSE
    private var maxAliveSec = 0L
    private val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    @Synchronized
    fun init(context: Context, appId: String?, dir: String?) {
        if (dir.isNullOrEmpty()) {
            logFile = null
            return
        }
        val folder = File(dir).apply { mkdirs() }
        logFile = File(folder, "${appId ?: context.packageName}.log")
        removeExpiredFiles(folder)
    }

    fun setLogLevel(level: Int) {
        logLevel = level
    }

    fun setLogMaxAliveSec(seconds: Long) {
        maxAliveSec = seconds
        logFile?.parentFile?.let { removeExpiredFiles(it) }
    }

    fun log(priority: Int, tag: String?, msg: String?) {
        // Lines below the level are dropped; e.g. with level Log.WARN (5), a Log.DEBUG (3) line is
        // dropped.
        if (priority < logLevel) {
            return
        }
        Log.println(priority, tag ?: "", msg ?: "null")
        val file = logFile ?: return
        synchronized(this) {
            runCatching {
                // The letter is taken at index priority minus Log.VERBOSE, so Log.WARN (5) gives
                // index 3, which is 'W'; runCatching discards any failure of the append.
                file.appendText("${timeFormat.format(Date())} ${"VDIWEA"[priority - Log.VERBOSE]}/$tag: $msg\n")
            }
        }
    }

    private fun removeExpiredFiles(folder: File) {
        if (maxAliveSec <= 0) {
            return
        }
        // Any file in the folder older than the cutoff is deleted, not only .log files; e.g. 86400
        // s puts the cutoff 86,400,000 ms before now.
        val oldest = System.currentTimeMillis() - maxAliveSec * 1000
        folder.listFiles()?.filter { it.isFile && it.lastModified() < oldest }?.forEach { it.delete() }
    }
}
