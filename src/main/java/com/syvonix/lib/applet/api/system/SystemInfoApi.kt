/*
 * Answers both names from a fresh SystemInfo built on every call.
 */
package com.syvonix.lib.applet.api.system

import com.syvonix.lib.applet.api.SyncApi
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject

/**
 * getSystemInfo and getSystemInfoSync: the device, screen and applet facts of [SystemInfo].
 */
class SystemInfoApi(private val activity: FinAppHomeActivity) : SyncApi(activity) {

    override fun apis(): Array<String> {
        return arrayOf("getSystemInfo", "getSystemInfoSync")
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        val info = systemInfo(event)
        if (info != null) {
            // The result carries no errMsg here. BridgeCallback adds "getSystemInfo:ok".
            callback.onSuccess(info)
        } else {
            callback.onFail()
        }
    }

    override fun invoke(event: String, param: JSONObject): String {
        // The sync path adds errMsg itself. A null result gives "<event>:fail".
        return systemInfo(event)?.put("errMsg", "$event:ok")?.toString() ?: apiFailString(event)
    }

    private fun systemInfo(event: String): JSONObject? {
        val systemInfo = SystemInfo(activity)
        // Only the sync name selects getSystemInfoSync; any other name gets getSystemInfo.
        return if (event == "getSystemInfoSync") systemInfo.getSystemInfoSync() else systemInfo.getSystemInfo()
    }
}
