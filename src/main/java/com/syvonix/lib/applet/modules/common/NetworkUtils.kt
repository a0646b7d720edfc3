/*
 * Answers connectivity questions from the active NetworkInfo, using the deprecated API on every
 * Android version. Each call fetches that info afresh through getActiveNetworkInfo, which turns a
 * missing service or any thrown exception into null. Every public method then reports offline
 * instead of throwing.
 */
package com.syvonix.lib.applet.modules.common

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.telephony.TelephonyManager

@Suppress("DEPRECATION")
object NetworkUtils {

    @SuppressLint("MissingPermission")
    private fun getActiveNetworkInfo(context: Context): NetworkInfo? {
        // A null or wrong-typed service gives null info, which callers read as offline.
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        return try {
            manager?.activeNetworkInfo
        } catch (e: Exception) {
            null
        }
    }

    @JvmStatic
    fun isNetworkAvailable(context: Context): Boolean = getActiveNetworkInfo(context)?.isConnected == true

    @JvmStatic
    fun isWifi(context: Context): Boolean {
        val info = getActiveNetworkInfo(context)
        // False when offline, and also when connected over mobile or any other non-Wi-Fi type.
        return info?.isConnected == true && info.type == ConnectivityManager.TYPE_WIFI
    }

    /**
     * "WIFI", "2G", "3G", "4G", "5G", or "unknown" for another connection; null when offline.
     */
    @JvmStatic
    fun getNetworkType(context: Context): String? {
        val info = getActiveNetworkInfo(context)
        if (info == null || !info.isConnected) {
            return null
        }
        // Wi-Fi is checked first. Any other non-mobile type, such as ethernet, becomes "unknown".
        if (info.type == ConnectivityManager.TYPE_WIFI) {
            return "WIFI"
        }
        if (info.type != ConnectivityManager.TYPE_MOBILE) {
            return "unknown"
        }
        // Mobile subtypes are grouped by generation. For example, NETWORK_TYPE_HSPAP gives "3G"
        // and NETWORK_TYPE_IWLAN gives "4G". Any unlisted subtype, including NETWORK_TYPE_UNKNOWN,
        // gives "unknown" rather than null.
        return when (info.subtype) {
            TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_EDGE,
            TelephonyManager.NETWORK_TYPE_CDMA, TelephonyManager.NETWORK_TYPE_1xRTT,
            TelephonyManager.NETWORK_TYPE_IDEN, TelephonyManager.NETWORK_TYPE_GSM -> "2G"
            TelephonyManager.NETWORK_TYPE_UMTS, TelephonyManager.NETWORK_TYPE_EVDO_0,
            TelephonyManager.NETWORK_TYPE_EVDO_A, TelephonyManager.NETWORK_TYPE_HSDPA,
            TelephonyManager.NETWORK_TYPE_HSUPA, TelephonyManager.NETWORK_TYPE_HSPA,
            TelephonyManager.NETWORK_TYPE_EVDO_B, TelephonyManager.NETWORK_TYPE_EHRPD,
            TelephonyManager.NETWORK_TYPE_HSPAP, TelephonyManager.NETWORK_TYPE_TD_SCDMA -> "3G"
            TelephonyManager.NETWORK_TYPE_LTE, TelephonyManager.NETWORK_TYPE_IWLAN -> "4G"
            TelephonyManager.NETWORK_TYPE_NR -> "5G"
            else -> "unknown"
        }
    }
}
