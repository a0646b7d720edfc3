package com.syvonix.lib.applet.db.entity

/**
 * A report event kept until it is sent to the store server: its id and its JSON content.
 */
class ReportEvent(val id: String, val data: String)
