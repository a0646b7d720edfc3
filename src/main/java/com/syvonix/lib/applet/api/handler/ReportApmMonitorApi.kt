/*
 * Handles the "reportApmMonitor" event by checking a monitoring event and forwarding it to the
 * event recorder, together with the current applet's identity and version fields. invoke
 * dispatches only that event name. reportApmMonitor answers with a bare onFail when the parameters
 * are flagged empty, when eventType or eventName is blank, or when the context is not a
 * FinAppHomeActivity.
 */
package com.syvonix.lib.applet.api.handler

import android.app.Activity
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.common.getEventRecorder
import com.syvonix.lib.applet.ui.util.JsonArrayConverter
import org.json.JSONObject

internal class ReportApmMonitorApi(activity: Activity) : BaseApi(activity) {
    private fun reportApmMonitor(param: JSONObject, callback: ICallback) {
        if (JsonArrayConverter.isEmpty(param)) {
            callback.onFail()
            return
        }
        val eventType = param.optString("eventType")
        if (eventType.isNullOrBlank()) {
            callback.onFail()
            return
        }
        var eventName = param.optString("eventName")
        if (eventName.isNullOrBlank()) {
            callback.onFail()
            return
        }
        var timestamp = param.optLong("timestamp")
        // optLong gives 0 when the field is absent, so a missing or non-positive timestamp becomes
        // the current time in milliseconds.
        if (timestamp < 1) {
            timestamp = System.currentTimeMillis()
        }
        val data = param.optJSONObject("payload")
        val activity = getContext() as? FinAppHomeActivity ?: run {
            callback.onFail()
            return
        }
        val appInfo = activity.mFinAppInfo

        // Null app fields are sent as empty strings, and an absent payload is sent as an empty
        // string.
        getEventRecorder().reportApmMonitor(
            appInfo.appId ?: "",
            appInfo.appVersion ?: "",
            appInfo.sequence,
            appInfo.isGrayVersion,
            appInfo.frameworkVersion ?: "",
            appInfo.groupId ?: "",
            activity.finAppletContainer.finStoreConfig.apiServer,
            eventType,
            eventName,
            timestamp,
            data?.toString() ?: ""
        )
        // The callback is completed with success once the event is recorded.
        callback.onSuccess(null)
    }

    override fun apis(): Array<String> {
        return arrayOf("reportApmMonitor")
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "reportApmMonitor" -> reportApmMonitor(param, callback)
        }
    }
}
