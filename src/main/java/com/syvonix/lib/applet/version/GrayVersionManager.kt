/*
 * Gathers device attributes into one shared, insertion-ordered map. getGrayConfigs turns that map,
 * plus any configs from the applet handler, into the name/value list used for gray version rules.
 * collectDeviceInfo must run first; otherwise the list holds only the network type and the
 * handler's entries.
 */
package com.syvonix.lib.applet.version

import android.os.Build
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.modules.common.NetworkUtils
import com.syvonix.lib.applet.rest.model.GrayAppletVersionConfig

object GrayVersionManager {

    private val deviceInfo = LinkedHashMap<String, Any>()

    private fun putNetType() {
        NetworkUtils.getNetworkType(FinAppClient.application!!)?.also {
            // An "unknown" type leaves any earlier stored netType in place instead of removing it.
            if (it != "unknown") {
                deviceInfo["netType"] = it
            }
        }
    }

    /**
     * 收集满足灰度规则配置项的对应能收集到的值，通过 getGrayConfigs() 与 FinApplet 返回的值，共同发给后台
     */
    fun collectDeviceInfo() {
        deviceInfo["phoneModels"] = Build.MODEL
        deviceInfo["aSysVer"] = Build.VERSION.RELEASE
        deviceInfo["aRunTimeVer"] = "2.38.3"
        putNetType()
    }

    fun getGrayConfigs(appId: String): List<GrayAppletVersionConfig> {
        // The network type is refreshed on every call, since it can change between collection and
        // request.
        putNetType()
        val grayAppletVersionConfigs = deviceInfo.map { (key, value) ->
            GrayAppletVersionConfig(key, value)
        }.toMutableList()
        grayAppletVersionConfigs.addAll(FinAppClient.appletHandler?.getGrayAppletVersionConfigs(appId)
                ?: emptyList())
        FinAppTrace.d("GrayVersionManager", "grayAppletVersionConfigs : $grayAppletVersionConfigs")
        return grayAppletVersionConfigs
    }
}
