/*
 * Measures applet launch phases. It keeps, per app id, a list of timestamped events and logs the
 * gap between each "done" event and its matching "start" event. record handles the main launch
 * stages, and recordSubPackage handles sub-package stages under names suffixed with the package
 * name; both write to the same per-app list. A "start" event resets that list, so timings only
 * pair events from the current launch.
 */
package com.syvonix.lib.applet.performance

import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.ui.util.copyForEach
import com.syvonix.lib.applet.main.event.AppletEvent
import java.text.SimpleDateFormat
import java.util.Locale

class AppletPerformanceTracker {

    companion object {
        private const val TAG = "AppletPerformance"
    }

    /**
     * Maps each app id to its events in arrival order; a list is created on first use and is never
     * removed.
     */
    private val appletEvents by lazy {
        hashMapOf<String, MutableList<AppletEvent>>()
    }

    private val format by lazy {
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.getDefault())
    }

    /**
     * Each event except "start" is timed against earlier events and then appended; for example,
     * get_applet_info_start at 1200 followed by get_applet_info_done at 1500 logs a
     * get_applet_info cost of 300.
     */
    fun record(appletEvent: AppletEvent) {
        val appId = appletEvent.appId
        val appletEventList = appletEvents[appId] ?: mutableListOf<AppletEvent>().also {
            appletEvents[appId] = it
        }
        val timestamp = appletEvent.timestamp
        when (appletEvent.name) {
            "start" -> {
                // Clearing drops events from an earlier launch of the same app so they cannot pair
                // with this one.
                appletEventList.clear()
                appletEventList.add(appletEvent)
                // Logs the device's current time, not the event's own timestamp.
                FinAppTrace.d(TAG, "Start applet $appId ${format.format(System.currentTimeMillis())}")
                return
            }
            "get_applet_info_done" -> logCost(appId, appletEventList, "get_applet_info_start", timestamp, "get_applet_info")
            "download_framework_done" -> logCost(appId, appletEventList, "download_framework_start", timestamp, "download_framework")
            "unzip_framework_done" -> logCost(appId, appletEventList, "unzip_framework_start", timestamp, "unzip_framework")
            "get_framework_info_done" -> logCost(appId, appletEventList, "get_framework_info_start", timestamp, "get_framework_info")
            "download_applet_done" -> logCost(appId, appletEventList, "download_applet_start", timestamp, "download_applet")
            "unzip_applet_done" -> logCost(appId, appletEventList, "unzip_applet_start", timestamp, "unzip_applet")
            "launch_applet_done" -> logCost(appId, appletEventList, "launch_applet_start", timestamp, "launch")
            "on_service_start" -> logCost(appId, appletEventList, "load_service_start", timestamp, "service_start")
            "success" -> {
                // Success logs two costs: one since on_service_start and one, as "all", since the
                // launch began.
                logCost(appId, appletEventList, "on_service_start", timestamp, "success")
                logCost(appId, appletEventList, "start", timestamp, "all")
                appletEventList.add(appletEvent)
                return
            }
            "failure" -> {
                // With no start name, failure is timed from the last event in the list; on an
                // empty list that is 0, so the raw timestamp is logged.
                logCost(appId, appletEventList, null, timestamp, "failure")
                logCost(appId, appletEventList, "start", timestamp , "all")
                appletEventList.add(appletEvent)
                return
            }
            "launch_applet_start" -> logCost(appId, appletEventList, "start", timestamp, "start")
        }
        appletEventList.add(appletEvent)
    }

    fun recordSubPackage(appletEvent: AppletEvent, packName: String) {
        val appId = appletEvent.appId
        val appletEventList = appletEvents[appId] ?: mutableListOf<AppletEvent>().also {
            appletEvents[appId] = it
        }
        val timestamp = appletEvent.timestamp
        val eventName = appletEvent.name
        // The suffix keeps sub-packages apart, so download_sub_package_start_p1 pairs only with
        // download_sub_package_done for p1; event names outside the four handled cases are not
        // stored.
        val subName = "${eventName}_$packName"
        when (eventName) {
            "download_sub_package_start", "unzip_sub_package_start" -> appletEventList.add(AppletEvent(appId, subName, timestamp))
            "download_sub_package_done" -> {
                logCost(appId, appletEventList, "download_sub_package_start_$packName", timestamp, "download_package_$packName")
                appletEventList.add(AppletEvent(appId, subName, timestamp))
            }
            "unzip_sub_package_done" -> {
                logCost(appId, appletEventList, "unzip_sub_package_start_$packName", timestamp, "unzip_package_$packName")
                appletEventList.add(AppletEvent(appId, subName, timestamp))
            }
        }
    }

    private fun logCost(appId: String, appletEventList: MutableList<AppletEvent>, startEvent: String?, endTime: Long, costName: String) {
        // Nothing is logged when no stored event has the start name; each matching event logs its
        // own line, so a repeated start event gives one line per copy.
        if (startEvent.isNullOrBlank()) {
            FinAppTrace.d(TAG, "$appId $costName cost time : ${endTime - (appletEventList.lastOrNull()?.timestamp
                    ?: 0L)}")
        } else {
            appletEventList.copyForEach {
                if (startEvent == it.name) {
                    FinAppTrace.d(TAG, "$appId $costName cost time : ${endTime - it.timestamp}")
                }
            }
        }
    }
}
