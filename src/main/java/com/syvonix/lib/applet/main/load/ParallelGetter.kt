/*
 * Loads an applet in two stages on a background thread pool and reports one combined outcome on
 * the main thread. `start` first runs the applet-info task; if it succeeds, the framework task and
 * the download task run at the same time on pool threads. A `CountDownLatch` joins the two tasks,
 * and then one listener method is posted to the main handler. Each task also posts its own success
 * or error callback through `GetterTask.execute`. `DownloadAppletTask` skips the download for
 * sub-packaged applets.
 */
package com.syvonix.lib.applet.main.load

import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.main.AppletManager
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.ui.util.replaceAppletText
import com.syvonix.lib.applet.ui.util.MainHandler
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors

class ParallelGetter {

    companion object {

        private const val TAG = "ParallelGetter"
    }

    /**
     * All three tasks must be set through their setters before `start`. The `isInitialized` check
     * in `start` enforces this.
     */
    private lateinit var appletInfoTask: GetterTask<Unit, FinApplet, ApiError>
    private lateinit var frameworkTask: GetterTask<FinApplet, FrameworkInfo, ApiError>
    private lateinit var downloadAppletTask: DownloadAppletTask

    /**
     * A cached pool creates threads on demand. A single `start` can hold three at once: the outer
     * thread waits on the latch while the two inner tasks run.
     */
    private val executor = Executors.newCachedThreadPool()

    /**
     * `isSubPackaged` is true, with a null file, when the applet declares packages. Otherwise it
     * is false and holds the downloaded file.
     */
    data class AppletStats(
        val isSubPackaged: Boolean,
        val file: File?
    )

    /**
     * Fetches the applet info first, then fetches the framework and downloads the applet
     * in parallel; the listener is notified on the main thread once both have finished.
     */
    fun start(listener: GetterListener) {
        if (!::appletInfoTask.isInitialized ||
            !::frameworkTask.isInitialized ||
            !::downloadAppletTask.isInitialized
        ) {
            throw IllegalStateException("You must call setGetAppletInfoTask, setGetFrameworkTask and setDownloadAppletTask before start")
        }

        FinAppTrace.d(TAG, "getAppletInfoTask before execute")
        executor.execute {
            FinAppTrace.d(TAG, "getAppletInfoTask execute")
            appletInfoTask.execute(Unit)
                .onSuccess { applet ->
                    FinAppTrace.d(TAG, "getAppletInfoTask execute success")
                    // The latch counts one per parallel task. Each `countDown` runs in a `finally`
                    // block, so `await` returns even if a task throws.
                    val cd = CountDownLatch(2)

                    // These vars are written on worker threads and read after `await`. The latch's
                    // happens-before ordering makes those writes visible to the reading thread.
                    var frameworkResult: LoadResult<FrameworkInfo, ApiError>? = null
                    var downloadResult: LoadResult<AppletStats, ApiError>? = null
                    FinAppTrace.d(TAG, "getFrameworkTask before execute")
                    executor.execute {
                        try {
                            frameworkResult = frameworkTask.execute(applet)
                            FinAppTrace.d(TAG, "getFrameworkTask execute result $frameworkResult")
                        } catch (t: Throwable) {
                            // A thrown exception becomes a failed `LoadResult`, so the decision
                            // below handles it like any ordinary task error.
                            frameworkResult = LoadResult(
                                null, ApiError(
                                    t.localizedMessage ?: "", t.localizedMessage ?: ""
                                )
                            )
                            FinAppTrace.d(TAG, "getFrameworkTask execute Throwable $frameworkResult")
                        } finally {
                            FinAppTrace.d(TAG, "getFrameworkTask execute cd.countDown()")
                            cd.countDown()
                        }
                    }

                    FinAppTrace.d(TAG, "downloadAppletTask before execute")
                    executor.execute {
                        try {
                            downloadResult = downloadAppletTask.execute(applet)
                            FinAppTrace.d(TAG, "downloadAppletTask execute result $downloadResult")
                        } catch (t: Throwable) {
                            downloadResult = LoadResult(
                                null, ApiError.withError(t.localizedMessage ?: "")
                            )
                            FinAppTrace.d(TAG, "downloadAppletTask execute Throwable $downloadResult")
                        } finally {
                            FinAppTrace.d(TAG, "downloadAppletTask execute cd.countDown()")
                            cd.countDown()
                        }
                    }
                    // This blocks the outer pool thread, not the main thread.
                    cd.await()
                    FinAppTrace.d(TAG, "await $frameworkResult, $downloadResult")
                    // Exactly one listener method runs per start. Both tasks succeed: `onSuccess`.
                    // Only the download succeeds: `onFrameworkError`. Only the framework succeeds:
                    // `onAppletError`. Both fail: only the framework error is reported.
                    MainHandler.getHandler().post {
                        val frameworkSuccess = frameworkResult?.isSuccess == true
                        val appletSuccess = downloadResult?.isSuccess == true
                        if (frameworkSuccess && appletSuccess) {
                            listener.onSuccess(
                                applet,
                                frameworkResult!!.data!!,
                                downloadResult!!.data!!
                            )
                        } else if (appletSuccess) {
                            // If the failed result carries no error, a fixed default message is
                            // used instead.
                            val frameworkError = frameworkResult?.error ?: createFrameworkError()
                            listener.onFrameworkError(frameworkError)
                        } else if (frameworkSuccess) {
                            val appletError = downloadResult?.error ?: createAppletError()
                            listener.onAppletError(appletError)
                        } else {
                            val frameworkError = frameworkResult?.error ?: createFrameworkError()
                            listener.onFrameworkError(frameworkError)
                        }
                    }
                }
        }
    }

    private fun createFrameworkError(): ApiError =
        ApiError("获取基础库失败", "获取基础库失败")

    private fun createAppletError(): ApiError {
        // The default text is passed through `replaceAppletText` using the configured applet text.
        val defaultMsg = "获取小程序失败".replaceAppletText(AppletManager.getConfig().appletText)
        return ApiError(defaultMsg, defaultMsg)
    }

    /**
     * Each setter returns `this` so the three calls can be chained in any order.
     */
    fun setDownloadAppletTask(task: DownloadAppletTask): ParallelGetter {
        this.downloadAppletTask = task
        return this
    }

    fun setAppletInfoTask(task: GetterTask<Unit, FinApplet, ApiError>): ParallelGetter {
        this.appletInfoTask = task
        return this
    }

    fun setFrameworkTask(task: GetterTask<FinApplet, FrameworkInfo, ApiError>): ParallelGetter {
        this.frameworkTask = task
        return this
    }

    interface GetterListener {
        fun onSuccess(
            applet: FinApplet,
            frameworkInfo: FrameworkInfo,
            appletStats: AppletStats
        )

        fun onAppletError(error: ApiError)

        fun onFrameworkError(error: ApiError)
    }

    /**
     * Subclasses supply `fetch` plus the two callbacks. Callers go through `execute`, which calls
     * `fetch` and dispatches the callbacks.
     */
    abstract class GetterTask<P, R, E> {

        abstract fun fetch(params: P): LoadResult<R, E>
        abstract fun onSuccess(data: R)
        abstract fun onError(error: E)

        /**
         * `fetch` runs synchronously on the calling thread. The matching callback is posted to the
         * main handler, and the result is still returned so the caller can act on it too. The `!!`
         * operators assume a successful result carries data and a failed one carries an error.
         */
        fun execute(params: P): LoadResult<R, E> {
            val result = fetch(params)
            if (result.isSuccess)  {
                MainHandler.getHandler().post {
                    onSuccess(result.data!!)
                }
            } else {
                MainHandler.getHandler().post {
                    onError(result.error!!)
                }
            }
            return result
        }
    }

    abstract class DownloadAppletTask : GetterTask<FinApplet, AppletStats, ApiError>() {

        abstract fun downloadApplet(params: FinApplet): LoadResult<File, ApiError>
        abstract fun onComplete(applet: FinApplet, isSuccess: Boolean, errMsg: String)

        /**
         * For example, an applet with a non-empty `packages` list returns `AppletStats(true,
         * null)` at once. Then `downloadApplet` and `onComplete` are never called.
         */
        override fun fetch(params: FinApplet): LoadResult<AppletStats, ApiError> {
            // Sub-packaged applets are not downloaded here
            val isSubPackaged = !params.packages.isNullOrEmpty()
            return if (isSubPackaged) {
                LoadResult(AppletStats(true, null), null)
            } else {
                val result = downloadApplet(params)
                // This is posted inside `fetch`, so it is queued before the `onSuccess` or
                // `onError` that `execute` posts for the same result.
                MainHandler.getHandler().post {
                    onComplete(params, result.isSuccess, result.error?.errorMsg ?: "")
                }
                if (result.isSuccess) {
                    LoadResult(AppletStats(false, result.data), null)
                } else {
                    LoadResult(null, result.error)
                }
            }
        }
    }
}
