/*
 * Gives device facts for the applet runtime: model, maker, user agent and a device id. The
 * application context is kept when there is one, so holding a DeviceInfo does not keep an activity
 * alive.
 */
package com.syvonix.lib.applet.modules.common

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings
import android.webkit.WebSettings
import java.util.UUID

class DeviceInfo(context: Context) {

    private val context: Context = context.applicationContext ?: context

    fun getDeviceName(): String? = Build.MODEL

    fun getDeviceManufacturer(): String = Build.MANUFACTURER

    /**
     * Returns the WebView default user agent. If getting it throws, it falls back to the system
     * http.agent property, or to an empty string when that is unset.
     */
    fun getUserAgent(): String {
        return try {
            WebSettings.getDefaultUserAgent(context)
        } catch (e: Exception) {
            System.getProperty("http.agent").orEmpty()
        }
    }

    /**
     * The Android id; where there is none, an id made once and kept for this app.
     */
    @SuppressLint("HardwareIds")
    fun getDeviceId(): String {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        if (!androidId.isNullOrBlank()) {
            return androidId
        }
        val preferences = context.getSharedPreferences("applet_device", Context.MODE_PRIVATE)
        // The fallback is a random UUID saved with apply. It is reused on later calls and is lost
        // only if the app's data is cleared.
        return preferences.getString("deviceId", null) ?: UUID.randomUUID().toString().also {
            preferences.edit().putString("deviceId", it).apply()
        }
    }
}
