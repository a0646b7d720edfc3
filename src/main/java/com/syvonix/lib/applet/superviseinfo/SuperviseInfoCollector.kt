/*
 * Builds a SuperviseInfo snapshot from the given Context. It gathers the Android version, device
 * name, user agent, manufacturer, network type, app version code and name, and package name, and
 * leaves the remaining fields as empty strings.
 */
package com.syvonix.lib.applet.superviseinfo

import android.content.Context
import com.syvonix.lib.applet.modules.common.DeviceInfo
import com.syvonix.lib.applet.modules.common.NetworkUtils
import com.syvonix.lib.applet.modules.common.getAndroidSystemVersion
import com.syvonix.lib.applet.modules.supervise.model.SuperviseInfo
import com.syvonix.lib.applet.utils.AppVersionUtils

class SuperviseInfoCollector(private val context: Context) {

    fun collectInfo(): SuperviseInfo {
        val deviceInfo = DeviceInfo(context)
        val bundleId = context.packageName
        // Arguments are positional, so their order must match SuperviseInfo's constructor; null
        // lookups fall back to empty strings.
        return SuperviseInfo(
                getAndroidSystemVersion(),
                "",
                deviceInfo.getDeviceName() ?: "",
                deviceInfo.getUserAgent(),
                "",
                "",
                "",
                "",
                deviceInfo.getDeviceManufacturer(),
                NetworkUtils.getNetworkType(context).orEmpty(),
                "",
                "",
                AppVersionUtils.getAppVersionCode(context) ?: "",
                AppVersionUtils.getAppVersionName(context) ?: "",
                bundleId
                )
    }
}
