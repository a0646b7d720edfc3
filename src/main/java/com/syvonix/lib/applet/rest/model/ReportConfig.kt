package com.syvonix.lib.applet.rest.model

/**
 * Answer of runtime/data-report/config; no field is read yet.
 */
class ReportConfig
