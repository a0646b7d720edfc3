package com.syvonix.lib.applet.ipc

/**
 * A running applet as its activity reports it when created: where it runs (process and task)
 * and which version of it.
 */
data class AppletProcessInfo(
    val pid: Int,
    val taskId: Int,
    val path: String?,
    val appId: String,
    val appType: String,
    val appVersion: String,
    val md5: String,
    val finStoreName: String,
    val frameworkVersion: String,
    val isForeground: Boolean
)
