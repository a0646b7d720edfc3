package com.syvonix.lib.applet.modules.supervise.model

/**
 * Device and app facts the getSuperviseInfo API returns; a value the SDK cannot collect is "".
 */
data class SuperviseInfo(
    val systemVersion: String,
    val deviceId: String,
    val deviceName: String,
    val userAgent: String,
    val imei: String,
    val imsi: String,
    val macAddress: String,
    val ipAddress: String,
    val manufacturer: String,
    val networkType: String,
    val longitude: String,
    val latitude: String,
    val appVersionCode: String,
    val appVersionName: String,
    val bundleId: String
)
