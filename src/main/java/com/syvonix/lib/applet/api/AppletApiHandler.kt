package com.syvonix.lib.applet.api

import android.content.Intent
import android.util.SparseArray
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.IApi
import com.syvonix.lib.applet.interfaces.IBridge
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.Event
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

/**
 * Routes each event that applet JS invokes to the API whose apis() lists its name, and hands the
 * activity's lifecycle to every registered API. An event no API serves answers fail.
 */
abstract class AppletApiHandler(protected val activity: FinAppHomeActivity) {

    /**
     * Maps each event name to its API. Registering a later API that lists the same name replaces
     * the entry.
     */
    private val apis = LinkedHashMap<String, IApi>()

    /**
     * Lifecycle calls go to each API once, in registration order, however many names it lists.
     */
    private val registered = LinkedHashSet<IApi>()

    /**
     * The answer channels of calls that started an activity for a result, by request code.
     */
    private val resultCallbacks = SparseArray<BridgeCallback>()

    /**
     * The latest call of each API while it is unanswered.
     */
    private val openCalls = ConcurrentHashMap<IApi, BridgeCallback>()

    /**
     * Registers the APIs this handler serves; called once, after the applet is created.
     */
    abstract fun initialize()

    /**
     * A name listed by two APIs goes to the one registered last.
     */
    fun register(vararg api: IApi) {
        api.forEach {
            registered.add(it)
            it.apis().forEach { name -> apis[name] = it }
            it.onCreate()
        }
    }

    fun invoke(event: Event, bridge: IBridge) {
        val name = event.name.orEmpty()
        // The callback is built before the lookup, so even an event no API serves answers
        // "<name>:fail".
        val callback = BridgeCallback(name, event.callbackId, bridge)
        val api = apis[name]
        if (api == null) {
            FinAppTrace.d(TAG, "No api serves $name")
            callback.onFail()
            return
        }
        // Stored before the call runs. It replaces any earlier unanswered call of the same API,
        // which then no longer receives results from activities the API started itself.
        openCalls[api] = callback
        // Only exceptions thrown during the invoke call itself become fail answers. Work the API
        // moves to other threads must answer on its own.
        activity.runOnUiThread {
            try {
                api.invoke(name, event.param, callback)
            } catch (e: Exception) {
                FinAppTrace.e(TAG, "invoke $name: ${e.message}")
                callback.onFail(apiFail(name, e))
            }
        }
    }

    fun invokeSync(event: Event): String {
        val name = event.name.orEmpty()
        val api = apis[name]
        // No API, an API that is not a SyncApi, or a null result all answer "<name>:fail".
        return (api as? SyncApi)?.invoke(name, event.param) ?: apiFailString(name)
    }

    /**
     * A result goes to the API whose call started the activity through its callback, with that
     * call. An activity an API started itself answers each API whose latest call is still open.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val callback = resultCallbacks[requestCode]
        if (callback != null) {
            // Removed before dispatch, so a request code answers at most once.
            resultCallbacks.remove(requestCode)
            apis[callback.event]?.onActivityResult(requestCode, resultCode, data, callback)
            return
        }
        // Every open call gets this result, so each API must check requestCode itself.
        openCalls.forEach { (api, call) -> api.onActivityResult(requestCode, resultCode, data, call) }
    }

    fun onNewIntent(intent: Intent) {
        registered.forEach { it.onNewIntent(intent) }
    }

    fun onResume() {
        registered.forEach { it.onResume() }
    }

    fun onPause() {
        registered.forEach { it.onPause() }
    }

    fun onDestroy() {
        registered.forEach { it.onDestroy() }
    }

    /**
     * Answers one call through the bridge's callback, on the UI thread. The errMsg always starts
     * with "<event>:"; a bare message from the API becomes "<event>:fail <message>".
     */
    inner class BridgeCallback(
        val event: String,
        private val callbackId: String?,
        val bridge: IBridge
    ) : ICallback {

        override fun onSuccess(result: JSONObject?) {
            answer(result ?: JSONObject(), "ok")
        }

        override fun onFail() {
            answer(JSONObject(), "fail")
        }

        override fun onFail(result: JSONObject?) {
            answer(result ?: JSONObject(), "fail")
        }

        override fun onCancel() {
            answer(JSONObject(), "cancel")
        }

        override fun onCancel(result: JSONObject?) {
            answer(result ?: JSONObject(), "cancel")
        }

        override fun startActivity(intent: Intent) {
            activity.startActivity(intent)
        }

        override fun startActivityForResult(intent: Intent, requestCode: Int) {
            // Stored before the start, so the result can find this call.
            resultCallbacks.put(requestCode, this)
            activity.startActivityForResult(intent, requestCode)
        }

        private fun answer(result: JSONObject, outcome: String) {
            // Two-argument remove drops the entry only if it is still this call, so a newer call
            // of the same API stays open.
            apis[event]?.let { openCalls.remove(it, this) }
            val errMsg = result.optString("errMsg")
            // Example: for event "getLocation" with outcome fail, errMsg "no permission" becomes
            // "getLocation:fail no permission". An errMsg already starting with "getLocation:" is
            // kept as is.
            if (!errMsg.startsWith("$event:")) {
                result.put("errMsg", if (errMsg.isEmpty()) "$event:$outcome" else "$event:$outcome $errMsg")
            }
            // Runs at once on the UI thread, and is posted there from any other thread.
            activity.runOnUiThread {
                bridge.callback(callbackId, result.toString())
            }
        }
    }

    companion object {
        private const val TAG = "AppletApiHandler"
    }
}
