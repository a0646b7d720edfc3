package com.syvonix.lib.applet.modules.report.model

/**
 * The device and app record of the APM "common" report.
 */
data class CommonReportRecord(val app_info: CommonAppInfo, val device_info: CommonDeviceInfo, val env_info: EnvInfo)
