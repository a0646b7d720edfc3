/*
 * Downloads a URL into applet storage over OkHttp after checking the URL, its domain and the
 * target path, and reports headers, progress and the final result back to the applet. download
 * validates its input, builds the headers and a client with progress and timeouts, enqueues the
 * call and stores it in requests. The OkHttp callbacks post every result to the UI thread and then
 * drop that entry. abort and abortAll cancel stored calls, which makes onFailure report "abort";
 * the context must be a FinAppHomeActivity, since it is cast for configuration and UI dispatch.
 */
package com.syvonix.lib.applet.api.upload

import android.content.Context
import android.text.TextUtils
import android.util.Patterns
import android.webkit.MimeTypeMap
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.api.illegalDomain
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.http.HttpInterceptor
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.AppletManager
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.utils.OkHttpUtil
import com.syvonix.lib.applet.utils.ProgressCallUtil
import com.syvonix.lib.applet.utils.ProgressListener
import com.syvonix.lib.applet.utils.IOUtils
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.Request
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.SocketTimeoutException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * Desc: 小程序下载模块处理类
 *
 */
class DownloadModuleHandler(private val context: Context, private val mApiListener: ApiListener) {

    companion object {
        /**
         * Timeouts are in milliseconds; MIN_PROGRESS_UPDATE_TIME is the least gap in milliseconds
         * between two progress events.
         */
        private const val MIN_TIMEOUT = 1L
        private const val MAX_TIMEOUT = 60000L
        private const val MIN_PROGRESS_UPDATE_TIME = 200L
    }

    /**
     * Live calls keyed by taskId, or by a timestamp when none is given; an entry is removed once
     * its call finishes or is aborted.
     */
    private val requests = ConcurrentHashMap<String, Call>()

    /**
     * download with the header as JSON text, as an embedded H5 page gives it; empty for none.
     */
    fun downloadFile(event: String, param: JSONObject, callback: ICallback) {
        val header = param.optString("header")
        // An empty string turns the header into null, which removes the key, so download sees no
        // per-request headers; otherwise the text must parse as a JSON object or JSONObject
        // throws.
        param.put("header", if (header.isEmpty()) null else JSONObject(header))
        download(event, param, callback)
    }

    fun download(event: String, param: JSONObject, callback: ICallback) {
        val finAppConfig = (context as FinAppHomeActivity).finAppletContainer.finAppConfig
        val url = param.optString("url")
        // A missing or blank url fails without a message.
        if (url.isNullOrBlank()) {
            callback.onFail()
            return
        }
        var timeout = param.optLong("timeout")
        // Out-of-range values fall back to the maximum: a missing timeout (0) or 70000 becomes
        // 60000, while 30000 is kept.
        if (timeout < MIN_TIMEOUT || timeout >= MAX_TIMEOUT) {
            timeout = MAX_TIMEOUT
        }
        val filePath = param.optString("filePath")
        // A target path must carry the user prefix; only the part after it is later resolved under
        // the user data directory.
        if (filePath.isNotEmpty() && !filePath.startsWith("finfile://usr/")) {
            fail(callback, "permission denied, open $filePath")
            return
        }

        if (!Patterns.WEB_URL.matcher(url).matches()) {
            callback.onFail(apiFail(event, "Not a web url($url)"))
            return
        }
        val checker = AppletManager.AppConfigManager.getDomainChecker()
        if (checker == null) {
            callback.onFail()
            return
        }
        val checkResult = checker.checkDownloadDomain(url)
        if (!checkResult.isLegal()) {
            illegalDomain(callback, event, checkResult)
            return
        }

        // Downloads with an explicit filePath go to the user data directory; all others land in
        // the per-user temp directory under a generated name.
        var tempPath = mApiListener.getAppConfig().getMiniAppTempPathWithUserId(context)
        if (filePath.isNotEmpty()) {
            tempPath = mApiListener.getAppConfig().getMiniAppUserDataPath(context)
        }
        if (TextUtils.isEmpty(tempPath)) {
            callback.onFail()
            return
        }
        // The canonical-path check rejects names that escape the directory, such as "../x".
        if (filePath.isNotEmpty() && !isInsideDir(tempPath, filePath.substringAfter("finfile://usr/"))) {
            fail(callback, "permission denied, open $filePath")
            return
        }
        val taskId = param.optString("taskId")
        val header = param.optJSONObject("header")

        // Later puts override earlier ones: the default User-Agent yields to a
        // container-configured header of the same key, and both yield to the per-request header.
        val headers = mutableMapOf("User-Agent" to RequestModuleHandler.getUserAgent()).apply {
            putAll(finAppConfig.header ?: emptyMap())
        }
        val parseHeaders = OkHttpUtil.parseJsonToMap(header)
        headers.putAll(parseHeaders)
        val mHeaders = Headers.of(headers)

        val request = Request.Builder()
            .headers(mHeaders)
            .url(url)
            .build()

        val client = OkHttpUtil.getInstance()
        val progressClient = ProgressCallUtil.withProgress(client, object : ProgressListener {
            private var lastUpdate = 0L
            override fun onProgress(bytesRead: Long, contentLength: Long, done: Boolean) {
                // Events are throttled to one per 200 ms, but the final (done) update always goes
                // through.
                if (System.currentTimeMillis() - lastUpdate < MIN_PROGRESS_UPDATE_TIME && !done) return
                lastUpdate = System.currentTimeMillis()
                // Progress is sent only while the task is registered under the caller's taskId, so
                // calls without a taskId (stored under a timestamp) and aborted tasks emit none.
                if (requests.containsKey(taskId)) {
                    val progress =
                        mutableMapOf<String, Any?>(
                            "taskId" to taskId
                        ).apply {
                            // For example, 512 of 2048 bytes gives 25; an unknown length of -1
                            // gives a negative value that is clamped to 0, and a zero length
                            // divides by 1.
                            val p = bytesRead * 100 / (if (contentLength != 0L) contentLength else 1)
                            this["progress"] = if (p < 0) 0L else p
                            this["totalBytesWritten"] = bytesRead
                            this["totalBytesExpectedToWrite"] = if (contentLength < 0) 0L else contentLength
                        }

                    (context as FinAppHomeActivity).runOnUiThread {
                        context.subscribeHandler("onTaskProgressUpdate", gSon.toJson(progress), 0, null)
                    }
                }
            }
        })

        // the same timeout is applied to each of the builder's timeouts, then the HTTP interceptor is added
        val call = progressClient.newBuilder()
            .connectTimeout(timeout, TimeUnit.MILLISECONDS)
            .readTimeout(timeout, TimeUnit.MILLISECONDS)
            .writeTimeout(timeout, TimeUnit.MILLISECONDS)
            .addInterceptor(HttpInterceptor())
            .build()
            .newCall(request)

        // Without a taskId the call is keyed by the current time in milliseconds, so only abortAll
        // can cancel it.
        val key = if (taskId.isNullOrEmpty()) System.currentTimeMillis().toString() else taskId
        requests[key] = call

        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                context.runOnUiThread {
                    // A call cancelled through abort or abortAll is reported as "abort" rather
                    // than as an I/O error.
                    if (call.isCanceled()) {
                        fail(callback, "abort")
                    } else if (e is SocketTimeoutException) {
                        fail(callback, "fail:time out")
                    } else {
                        fail(callback, e.message ?: "")
                    }
                }

                requests.remove(key)
            }

            override fun onResponse(call: Call, response: Response) {
                val map = response.headers().run {
                    (0 until size()).associate { name(it) to value(it) }
                }

                context.runOnUiThread {
                    context.subscribeHandler("onTaskHeadersReceived", gSon.toJson(mapOf("taskId" to taskId, "header" to map)), 0, null)
                }

                var inputStream: InputStream? = null
                var output: FileOutputStream? = null
                var destFile: File? = null
                try {
                    //create destFile file
                    val contentType = response.body()?.contentType()
                    // The MIME type without parameters picks the extension: "image/png; charset=x"
                    // yields ".png" and a name of the form tmp_<millis>.png, while unknown types
                    // get no extension.
                    val mimeType = contentType?.toString()?.substringBefore(";")
                    var extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType ?: "") ?: ""
                    extension = if (extension.isNotEmpty()) ".$extension" else extension
                    val fileName = "tmp_${System.currentTimeMillis()}" + extension

                    val name = if (filePath.isNotEmpty()) filePath.substringAfter("finfile://usr/") else fileName
                    destFile = File(tempPath, name)
                    val body = response.body()!!
                    inputStream = body.byteStream()
                    output = FileOutputStream(destFile)
                    val buffer = ByteArray(4 * 1024) // or other buffer size

                    var read = inputStream.read(buffer)
                    while (read >= 0) {
                        output.write(buffer, 0, read)
                        read = inputStream.read(buffer)
                    }
                    output.flush()
                } catch (e: IOException) {
                    // A read or write failure clears destFile, so the callback below reports
                    // failure.
                    destFile = null
                } finally {
                    IOUtils.closeQuietly(inputStream, output)
                }

                // The body is saved whatever the status code; the code is passed back for the
                // applet to judge.
                val statusCode = response.code()
                var tempUrl: String? = destFile?.let { "finfile://" + it.name }
                if (filePath.isNotEmpty()) {
                    tempUrl = destFile?.let { "finfile://usr/" + it.name }
                }
                context.runOnUiThread {
                    if (tempUrl.isNullOrBlank()) {
                        callback.onFail()
                    } else {
                        val result = JSONObject()
                        try {
                            result.put("statusCode", statusCode)
                            if (filePath.isNotEmpty()) {
                                result.put("filePath", filePath)
                            } else {
                                result.put("tempFilePath", tempUrl)
                            }
                            callback.onSuccess(result)
                        } catch (e: JSONException) {
                            FinAppTrace.e("DownloadModuleHandler", "downloadFile assemble result exception!")
                            callback.onFail()
                        }
                    }
                }

                requests.remove(key)
            }
        })
    }

    /**
     * True only when the canonical target lies strictly below the canonical base; the base itself,
     * as with an empty name, counts as outside, and so does any I/O error during resolution.
     */
    private fun isInsideDir(baseDir: String, name: String): Boolean {
        return try {
            val base = File(baseDir).canonicalFile
            val target = File(baseDir, name).canonicalFile
            target.path.startsWith(base.path + File.separator)
        } catch (e: IOException) {
            false
        }
    }

    /**
     * Cancelling makes the pending call report "abort" through onFailure; an unknown id does
     * nothing.
     */
    fun abort(taskId: String) {
        val call = requests[taskId]
        call?.cancel()
        requests.remove(taskId)
    }

    fun abortAll() {
        requests.values.forEach { it.cancel() }
        requests.clear()
    }
}
