/*
 * Device id, model, OS and OS version, carried as device_info in CommonReportRecord.
 */
package com.syvonix.lib.applet.modules.report.model

data class CommonDeviceInfo(val device_id: String, val model: String, val os: String, val os_version: String)
