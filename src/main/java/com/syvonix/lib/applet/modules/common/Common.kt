package com.syvonix.lib.applet.modules.common

import android.content.Context
import android.os.Build
import com.google.gson.Gson
import com.syvonix.lib.applet.report.AppletEventReporter
import com.syvonix.lib.applet.report.EventRecorder

/**
 * The one Gson the SDK uses.
 */
val gSon: Gson by lazy { Gson() }

/**
 * This is the user-visible release name, such as "13", not the API level.
 */
fun getAndroidSystemVersion(): String = Build.VERSION.RELEASE

/**
 * The permission that senders and receivers of the SDK's broadcasts must hold, so other apps can
 * neither send them nor listen in. The host app's manifest declares it (protection level
 * signature) and uses it.
 */
fun broadcastPermission(context: Context): String = "${context.packageName}.applet.permission.BROADCAST"

/**
 * Where the SDK's events go: to the main process, which keeps them for the store servers.
 */
@get:JvmName("eventRecorder")
val eventRecorder: EventRecorder by lazy { AppletEventReporter() }

fun getEventRecorder(): EventRecorder = eventRecorder
