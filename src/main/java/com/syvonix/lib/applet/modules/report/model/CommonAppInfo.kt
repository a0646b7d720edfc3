/*
 * The app and SDK versions, carried as app_info in CommonReportRecord.
 */
package com.syvonix.lib.applet.modules.report.model

data class CommonAppInfo(val app_version: String, val sdk_version: String)
