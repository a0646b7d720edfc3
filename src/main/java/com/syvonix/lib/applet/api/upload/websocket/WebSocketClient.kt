/*
 * Wraps one OkHttp WebSocket under a fixed socketId and turns its listener events into
 * SocketCallback calls tagged with that id. connect builds the request from the URL, optional JSON
 * headers and subprotocols. It then opens the socket on a shared, lazily built OkHttpClient, or on
 * a copy of it with the requested connect timeout. close, send and sendBytes act on the socket
 * from the latest connect, and return false before connect has run. Failures are mapped to
 * ErrorInfo values and reported as close, then error, then removal.
 */
package com.syvonix.lib.applet.api.upload.websocket

import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.http.HttpInterceptor
import com.syvonix.lib.applet.ui.util.sslSocketCompat
import com.syvonix.lib.applet.utils.OkHttpUtil
import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

import java.net.ConnectException
import java.util.concurrent.TimeUnit

import org.json.JSONObject

class WebSocketClient(
    val socketId: String,
    private val callback: SocketCallback,
) {

    /**
     * Null until connect runs; each later connect replaces it.
     */
    private var webSocket: WebSocket? = null

    /**
     * 连接 socket
     * @param url WebSocket 地址
     * @param header 请求头
     * @param protocols 子协议
     * @param timeout 超时时间，单位毫秒
     * @return 连接失败原因
     */
    fun connect(url: String, header: JSONObject?, protocols: List<String>?, timeout: Long?): String? {
        // A null, zero or negative timeout keeps the shared client's 100-second connect timeout.
        // For example, 5000 builds a derived client with a 5-second connect timeout and the other
        // settings unchanged.
        val client = timeout?.takeIf { it > 0 }
            ?.let { okHttpClientInstance.newBuilder().connectTimeout(it, TimeUnit.MILLISECONDS) }
            ?.build()
            ?: okHttpClientInstance
        val builder = Request.Builder().url(url)
        header?.let {
            // Sets the request headers from the JSON object's entries, replacing any headers
            // already on the builder.
            builder.headers(Headers.of(OkHttpUtil.parseJsonToMap(it)))
        }
        protocols?.let { protocolEntries ->
            val protocolString = protocolEntries.filter { it.isNotBlank() }
            if (protocolString.isNotEmpty()) {
                builder.addHeader(
                    "Sec-WebSocket-Protocol",
                    protocolString.joinToString(", ")
                )
            }
        }
        val request = builder.build()
        // newWebSocket returns at once; whether the connection succeeds is only learned later,
        // through the listener below.
        webSocket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                FinAppTrace.d("WebSocketClient", "onOpen response=$response")
                val resHeaders = JSONObject()
                // Response headers are copied one by one, so a header name that repeats keeps only
                // its last value, because put overwrites.
                response.headers().let { headers ->
                    for (i in 0 until headers.size()) {
                        resHeaders.put(headers.name(i), headers.value(i))
                    }
                }
                callback.onSocketOpen(socketId, resHeaders)
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                FinAppTrace.d("WebSocketClient", "onMessage text=$text")
                callback.onSocketMessage(socketId, text)
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                FinAppTrace.d("WebSocketClient", "onMessage bytes=$bytes")
                callback.onSocketMessageBytes(socketId, bytes)
            }

            // Closing is logged and answered with a close reply; listeners hear about the close once
            // it has finished, in the callback below.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                FinAppTrace.d("WebSocketClient", "onClosing code=$code, reason=$reason")
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                FinAppTrace.d("WebSocketClient", "onClosed code=$code, reason=$reason")
                callback.onSocketClose(socketId, code, reason)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                FinAppTrace.d("WebSocketClient", "onFailure error=$t, response=${response?.toString()}")
                // A ConnectException maps to openFailError (1004), which skips onSocketClose. Any
                // other throwable maps to 1006, so close is reported before error and removal.
                with(toErrorInfo(t)) {
                    if (errCode != openFailError.errCode) {
                        callback.onSocketClose(socketId, errCode, errMsg)
                    }
                    callback.onSocketError(socketId, errCode, errMsg)
                    callback.onSocketRemoved(socketId)
                }
            }
        })
        return null
    }

    /**
     * 关闭 socket
     */
    fun close(code: Int, reason: String?): Boolean {
        // Returns false when connect has not run. Otherwise it returns OkHttp's result, which is
        // false if a close was already started or the socket is gone.
        return webSocket?.close(code, reason) ?: false
    }

    /**
     * 发送 socket 消息
     */
    fun send(data: String) : Boolean {
        return webSocket?.send(data) ?: false
    }

    fun sendBytes(data: ByteString): Boolean {
        return webSocket?.send(data) ?: false
    }

    interface SocketCallback {
        fun onSocketRemoved(socketId: String)
        fun onSocketOpen(socketId: String, header: JSONObject)
        fun onSocketError(socketId: String, errCode: Int, errMsg: String)
        fun onSocketClose(socketId: String, code: Int, reason: String?)
        fun onSocketMessage(socketId: String, data: String)
        fun onSocketMessageBytes(socketId: String, data: ByteString)
    }

    companion object {
        private val okHttpClientInstance
            get() = okHttpClientLazy.value

        /**
         * Built once on first use and shared by every client. It uses 100-second timeouts, pings
         * every 20 seconds, and applies sslSocketCompat and HttpInterceptor.
         */
        private val okHttpClientLazy = lazy {
            OkHttpClient.Builder()
                .writeTimeout(100, TimeUnit.SECONDS)
                .readTimeout(100, TimeUnit.SECONDS)
                .connectTimeout(100, TimeUnit.SECONDS)
                .pingInterval(20, TimeUnit.SECONDS)
                .let { it.sslSocketCompat() }
                .addInterceptor(HttpInterceptor())
                .build()
        }

        /**
         * Failure description compared by all three fields. Only errCode and errMsg are passed on
         * to callbacks.
         */
        class ErrorInfo(val errCode: Int, val errMsg: String, val desc: String) {

            override fun equals(other: Any?): Boolean {
                return this === other
                        || other is ErrorInfo
                        && errCode == other.errCode
                        && errMsg == other.errMsg
                        && desc == other.desc
            }

            override fun hashCode(): Int = 31 * (31 * errCode + errMsg.hashCode()) + desc.hashCode()

            override fun toString(): String =
                "WebSocketErr(errCode=$errCode, errMsg=$errMsg, desc=$desc)"
        }

        val abnormalClosureError =
            ErrorInfo(1006, "abnormal closure", "连接异常")
        val openFailError =
            ErrorInfo(1004, "open fail:_code:22_msg:Invalid argument", "连接异常")

        /**
         * Only ConnectException counts as an open failure; every other throwable is treated as an
         * abnormal closure.
         */
        fun toErrorInfo(t: Throwable): ErrorInfo {
            return when (t) {
                is ConnectException -> openFailError
                else -> abnormalClosureError
            }
        }
    }
}
