package com.syvonix.lib.applet.rest.model

/**
 * Report records for runtime/data-report/apm/private.
 */
class PrivateReportReq(val records: List<Any>) : SignedReq()
