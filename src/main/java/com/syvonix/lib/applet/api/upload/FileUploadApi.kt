/*
 * Handles the "uploadFile" call. It checks the target URL and its domain, resolves the file path,
 * builds a multipart POST with merged headers and form fields, and sends it asynchronously. Each
 * call in flight is stored in a concurrent map under its task id, or under a timestamp when no id
 * is given. cancelTask and onDestroy cancel calls through that map, and the progress listener
 * stops reporting once a task has left it. Progress, response headers and results are posted to
 * HANDLER, so callbacks and subscribeHandler events run there rather than on OkHttp's thread.
 */
package com.syvonix.lib.applet.api.upload

import android.content.Context
import android.text.TextUtils
import android.util.Patterns
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.api.illegalDomain
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.http.HttpInterceptor
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.AppletManager.AppConfigManager
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.utils.OkHttpUtil
import com.syvonix.lib.applet.utils.ProgressListener
import com.syvonix.lib.applet.utils.ProgressRequestBody
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

class FileUploadApi(context: Context, private val listener: ApiListener) : BaseApi(context) {

    /**
     * Default of 60,000 ms for connect, read and write, and also the upper bound that newClient
     * accepts for a per-call timeout.
     */
    private val timeout = 60 * 1000L

    /**
     * Built only on first use, from the shared OkHttpUtil instance with HttpInterceptor added, so
     * every upload client shares these settings.
     */
    private val okHttpClientLazy = lazy {
        OkHttpUtil.getInstance().newBuilder()
            .connectTimeout(timeout, TimeUnit.MILLISECONDS)
            .readTimeout(timeout, TimeUnit.MILLISECONDS)
            .writeTimeout(timeout, TimeUnit.MILLISECONDS)
            .addInterceptor(HttpInterceptor())
            .build()
    }
    private val okHttpClient by okHttpClientLazy

    /**
     * Calls in flight, keyed by task id or timestamp; an entry is removed when its call finishes,
     * fails or is cancelled, or when the api is destroyed.
     */
    private val requests = ConcurrentHashMap<String, Call>()

    override fun apis(): Array<String> {
        return arrayOf("uploadFile")
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FinAppTrace.d("UploadModule", "invoke $param")

        // Assumes the context is a FinAppHomeActivity; any other context throws ClassCastException
        // here, before any check runs.
        val config = (context as FinAppHomeActivity).finAppletContainer.finAppConfig

        val urlStr = param.optString("url")

        val appConfigManager = AppConfigManager
        val domainChecker = appConfigManager.getDomainChecker()
        if (domainChecker == null) {
            callback.onFail()
            return
        }

        if (urlStr.isNullOrEmpty()) {
            fail(callback, "url is null or nil")
            return
        }

        if (!Patterns.WEB_URL.matcher(urlStr).matches()) {
            callback.onFail(apiFail(event, "Not a web url($urlStr)"))
            return
        }

        val checkResult = domainChecker.checkUploadDomain(urlStr)
        if (!checkResult.isLegal()) {
            illegalDomain(callback, event, checkResult)
            return
        }

        val filePath = param.optString("filePath")
        val fileKey = param.optString("name")
        val headerParam = param.optJSONObject("header")
        val formParam = param.optJSONObject("formData")
        val taskId = param.optString("taskId")
        val customTimeout = param.optLong("timeout")
        if (TextUtils.isEmpty(filePath) || TextUtils.isEmpty(fileKey)) {
            callback.onFail()
            return
        }
        val realFilePath = when {
            filePath.startsWith("finfile://usr/") -> {
                listener.getAppConfig().getUserDataFileAbsolutePath(context, filePath)
            }
            filePath.startsWith("finfile://") -> {
                listener.getAppConfig().getFinFileAbsolutePath(context, filePath)
            }
            filePath.startsWith("file:") -> {
                filePath.substring(5)
            }
            else -> {
                listener.getAppConfig().getMiniAppSourcePath(context) + filePath
            }
        }

        val form = OkHttpUtil.parseJsonToMap(formParam)

        // Later putAll calls overwrite earlier keys, so the order sets precedence: the default
        // User-Agent, then config headers, then the caller's headers, which win on a shared name.
        val builder = mutableMapOf<String, String>("User-Agent" to RequestModuleHandler.getUserAgent())
        builder.putAll(config.getHeader() ?: emptyMap())

        val header = OkHttpUtil.parseJsonToMap(headerParam)
        val fileHead = "image/jpeg"

        builder.putAll(header)

        val headers = Headers.of(builder)
        val file = File(realFilePath)
        // Rejects files that the app config marks as host-private before any request is built.
        if (listener.getAppConfig().isHostPrivateFile(context, file)) {
            callback.onFail(apiFail(event, "permission denied, open $filePath"))
            return
        }
        val multipartBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
        form.forEach {
            multipartBody.addFormDataPart(it.key, it.value)
        }

        // The file part is added after all form fields, named by the caller's "name" value and
        // carrying the file's own name.
        multipartBody.addFormDataPart(
            fileKey,
            file.name,
            RequestBody.create(MediaType.parse(fileHead), file)
        )

        val requestBuilder = Request.Builder()
            .headers(headers)
            .url(urlStr)

        val requestBody = multipartBody.build()

        val progressListener = object : ProgressListener {
            private var lastUpdate = 0L

            // lastUpdate starts at 0, so the first call always reports. Progress uses Long integer
            // division: 512 of 2048 bytes gives 100 * 512 / 2048 = 25.
            override fun onProgress(bytesSent: Long, totalBytes: Long, done: Boolean) {
                // Report at most every 200 ms, but always report completion
                if (System.currentTimeMillis() - lastUpdate < 200 && !done) {
                    return
                }
                lastUpdate = System.currentTimeMillis()
                // Once a task is cancelled or finished, it is no longer in requests and no more
                // events are sent. A task with an empty taskId is stored under a timestamp, so the
                // lookup for "" never matches and no progress events are sent for it.
                if (!requests.containsKey(taskId)) {
                    return
                }
                val progress = mutableMapOf<String, Any>("taskId" to taskId)
                progress["progress"] = 100 * bytesSent / totalBytes
                progress["totalBytesSent"] = bytesSent
                progress["totalBytesExpectedToSend"] = totalBytes
                HANDLER.post {
                    (context as FinAppHomeActivity).subscribeHandler(
                        "onTaskProgressUpdate",
                        gSon.toJson(progress),
                        0,
                        null
                    )
                }
            }
        }
        val request = requestBuilder.post(ProgressRequestBody(requestBody, progressListener)).build()
        val call = newClient(customTimeout).newCall(request)
        // A task without an id can't be found by cancelTask; only onDestroy cancels it.
        val requestKey = if (taskId.isNullOrEmpty()) System.currentTimeMillis().toString() else taskId
        requests[requestKey] = call
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                HANDLER.post {
                    // A cancelled call reports "abort", a socket timeout reports "fail:time out",
                    // and any other error reports its message.
                    if (call.isCanceled()) {
                        fail(callback, "abort")
                    } else {
                        if (e is SocketTimeoutException) {
                            fail(callback, "fail:time out")
                        } else {
                            fail(callback, e.message ?: "")
                        }
                    }
                }
                // Runs on OkHttp's thread right away, without waiting for the posted callback.
                requests.remove(requestKey)
            }

            override fun onResponse(call: Call, response: Response) {
                try {

                    val responseHeader = response.headers()
                    // Flattens response headers into a map; when a header name repeats, toMap
                    // keeps the last value.
                    val header = (0 until responseHeader.size()).map { index ->
                        responseHeader.name(index) to responseHeader.value(index)
                    }.toMap()
                    HANDLER.post {
                        (context as FinAppHomeActivity).subscribeHandler(
                            "onTaskHeadersReceived",
                            gSon.toJson(mapOf("taskId" to taskId, "header" to header)),
                            0,
                            null
                        )
                    }

                    val result = JSONObject()
                    result.put("statusCode", response.code())
                    // Reads the whole body as a string; an IOException while reading is routed to
                    // fail below.
                    result.put("data", response.body()!!.string())
                    HANDLER.post {
                        callback.onSuccess(result)
                    }
                } catch (e: JSONException) {
                    FinAppTrace.e("InnerApi", "uploadFile assemble result exception!")
                    HANDLER.post {
                        callback.onFail()
                    }
                } catch (e: IOException) {
                    HANDLER.post {
                        fail(callback, e.message ?: "")
                    }
                }
                // Reached after success and after either caught exception, so the response is
                // closed and the entry removed in all three cases.
                response.close()
                requests.remove(requestKey)
            }
        })
    }

    /**
     * Every pending call is cancelled, so each one's onFailure sees isCanceled and reports
     * "abort".
     */
    override fun onDestroy() {
        requests.values.forEach {
            it.cancel()
        }
        requests.clear()
    }

    // A custom timeout applies only when it is positive and shorter than the default one
    private fun newClient(timeout: Long): OkHttpClient {
        // A per-call timeout of 30000 gets a derived client with 30 s limits. A timeout of 0 (what
        // optLong returns when the field is absent) or 90000 keeps the 60 s client. newBuilder
        // keeps the interceptor and other settings.
        return if (1 <= timeout && this.timeout > timeout) {
            okHttpClient.newBuilder()
                .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                .readTimeout(timeout, TimeUnit.MILLISECONDS)
                .writeTimeout(timeout, TimeUnit.MILLISECONDS)
                .build()
        } else {
            okHttpClient
        }
    }

    /**
     * Cancelling triggers onFailure with "abort", which removes the key again; removing it here at
     * once also stops progress events straight away.
     */
    fun cancelTask(taskId: String) {
        requests[taskId]?.cancel()
        requests.remove(taskId)
    }
}
