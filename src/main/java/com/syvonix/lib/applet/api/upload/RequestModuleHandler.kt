/*
 * Runs HTTP requests for an applet hosted in a FinAppHomeActivity and reports the results through
 * an ICallback. request checks the URL with the configured domain checker, merges headers, builds
 * an OkHttp request for the chosen method and enqueues it. The pending Call is stored under a task
 * id so that cancel and cancelAll can abort it. OkHttp delivers results on its own threads, so
 * every callback and activity notification is posted to the main looper. The map entry is dropped
 * on failure, after the response is handled, or on cancel.
 */
package com.syvonix.lib.applet.api.upload

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.syvonix.lib.applet.api.illegalDomain
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.http.HttpInterceptor
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.AppletManager
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.utils.OkHttpUtil
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.util.Arrays
import java.util.concurrent.ConcurrentHashMap

/**
 * request and the header notification cast context to FinAppHomeActivity, so it must be one.
 */
class RequestModuleHandler(private val context: Context) {

    /**
     * Built on first use from OkHttpUtil's shared client with HttpInterceptor added, so the base
     * client is left unchanged.
     */
    private val okHttpClient: OkHttpClient by lazy { OkHttpUtil.getInstance().newBuilder().addInterceptor(HttpInterceptor()).build() }
    private val handler: Handler by lazy { Handler(Looper.getMainLooper()) }
    /**
     * Concurrent because entries are added on the caller's thread and removed on OkHttp worker
     * threads.
     */
    private val requests = ConcurrentHashMap<String, Call>()

    fun request(event: String, param: JSONObject, callback: ICallback) {
        val finAppContainer = (context as FinAppHomeActivity).finAppletContainer
        val finAppConfig = finAppContainer.getFinAppConfig()
        try {
            val url = param.optString("url")
            val domainChecker = AppletManager.AppConfigManager.getDomainChecker()
            // Without a domain checker the request fails with no detail and nothing is sent.
            if (domainChecker == null) {
                callback.onFail()
                return
            }
            val result = domainChecker.checkRequestDomain(url)
            if (!result.isLegal()) {
                illegalDomain(callback, event, result)
                return
            }

            val headerData = param.optJSONObject("header")
            val data = param.optString("data")
            val responseType = param.optString("responseType")

            // Later putAll calls overwrite earlier keys. Applet headers therefore beat config
            // headers, which beat the default User-Agent. If the config sets User-Agent to "X" and
            // the applet sets "Y", then "Y" is sent.
            val headers = mutableMapOf<String, String>()
            headers["User-Agent"] = getUserAgent()
            headers.putAll(finAppConfig.getHeader() ?: emptyMap())
            headers.putAll(OkHttpUtil.parseJsonToMap(headerData))
            val headerBuilder = Headers.of(headers)

            val builder = Request.Builder().headers(headerBuilder)
            val method = param.optString("method")
            val taskId = param.optString("taskId")
            // An empty method defaults to GET, which sends no body.
            val requestMethod = if (TextUtils.isEmpty(method)) {
                "GET"
            } else {
                method
            }

            if ("GET" == requestMethod) {
                builder.url(url).get()
            } else {
                // The content type comes only from the applet's lowercase "content-type" key. If
                // that key is missing, the body has no media type.
                val contentType = headerData?.optString("content-type")

                val body = RequestBody.create(
                    if (contentType.isNullOrEmpty()) {
                        null
                    } else {
                        MediaType.parse(contentType)
                    }, data
                )

                val requestBuilder = builder.url(url)
                // HEAD is matched in any case and sent without a body. Every other method carries
                // the data string as its body.
                if (requestMethod.equals("head", true)) {
                    requestBuilder.head()
                } else {
                    requestBuilder.method(requestMethod, body)
                }
            }

            val httpRequest = builder.build()
            val call = okHttpClient.newCall(httpRequest)
            // Fall back to a timestamp key when no taskId was given
            val id = if (taskId.isNullOrEmpty()) {
                System.currentTimeMillis().toString()
            } else {
                taskId
            }
            // Reusing a taskId replaces the earlier Call in the map. cancel then reaches only the
            // newest one.
            requests[id] = call
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    handler.post(object : Runnable {
                        override fun run() {
                            callback.onFail()
                            FinAppTrace.e(TAG, "request onFailure : ${e.localizedMessage}")
                        }
                    })
                    // The entry is removed on the OkHttp thread, possibly before the posted
                    // failure runs.
                    requests.remove(id)
                }

                override fun onResponse(call: Call, response: Response) {
                    try {
                        val json = JSONObject()
                        json.put("statusCode", response.code())

                        val body = response.body()
                        val dataStr = if (body == null) {
                            ""
                        } else {
                            // For "arraybuffer", bytes 1, 2, 3 become the text "[1, 2, 3]". Any
                            // other type is read as a string, and a null body yields "".
                            when (responseType) {
                                "arraybuffer" -> Arrays.toString(body.bytes())
                                else -> body.string()
                            }
                        }
                        FinAppTrace.d(TAG, "data length : ${dataStr.length}")
                        json.put("data", dataStr)

                        val headers = response.headers()
                        val headerJson = JSONObject()
                        // Repeated header names, such as several Set-Cookie headers, overwrite
                        // each other, so only the last value is kept.
                        for (i in 0 until headers.size()) {
                            headerJson.put(headers.name(i), headers.value(i))
                        }
                        // Posted before the success callback, so the activity receives
                        // onTaskHeadersReceived first. It carries the raw taskId, which may be
                        // empty, not the generated key.
                        handler.post(object : Runnable {
                            override fun run() {
                                val data = JSONObject()
                                    .put("taskId", taskId)
                                    .put("header", headerJson)
                                    .toString()
                                (context as FinAppHomeActivity)
                                    .subscribeHandler("onTaskHeadersReceived", data, 0, null)
                            }
                        })

                        json.put("header", headerJson)

                        handler.post(object : Runnable {
                            override fun run() {
                                callback.onSuccess(json)
                                FinAppTrace.d(TAG, "request onResponse : ${json.toString()}")
                            }
                        })
                    } catch (e: IOException) {
                        // A failure while reading the body or building the JSON is reported as
                        // onFail on the main thread.
                        handler.post(object : Runnable {
                            override fun run() {
                                FinAppTrace.e(TAG, "request onResponse : ${e.toString()}")
                                callback.onFail()
                            }
                        })
                    } catch (e: JSONException) {
                        handler.post(object : Runnable {
                            override fun run() {
                                FinAppTrace.e(TAG, "request onResponse : ${e.toString()}")
                                callback.onFail()
                            }
                        })
                    }
                    // This runs after either outcome of the try, so successful responses and
                    // caught errors both free the entry.
                    requests.remove(id)
                }
            })
        } catch (ex: Exception) {
            // Build errors, such as an invalid URL passed to the request builder, fail
            // synchronously on the calling thread.
            ex.printStackTrace()
            callback.onFail()
        }

    }

    fun cancel(taskId: String) {
        // An unknown taskId does nothing. Cancelling an enqueued OkHttp call makes it fail with an
        // IOException, so onFail still fires.
        val call = requests[taskId]
        if (call != null) {
            call.cancel()
        }
        requests.remove(taskId)
    }

    fun cancelAll() {
        // After the map is cleared, the remove calls from late callbacks do nothing.
        requests.values.forEach {
            it.cancel()
        }
        requests.clear()
    }

    companion object {
        private const val TAG = "RequestModuleHandler"

        /**
         * Creates a browser-style User-Agent that includes the device's Android release, brand and
         * model, and is used as the default header.
         */
        fun getUserAgent(): String {
            return "Mozilla/5.0 (Linux; Android ${Build.VERSION.RELEASE}; ${Build.BRAND} ${Build.MODEL})" +
                " AppleWebKit/537.36 (KHTML, like Gecko) Mobile/15A372" +
                " Chrome/67.0.3396.99 Safari/537.36"
        }
    }

}
