/*
 * Signed request body that sends a single CommonReportRecord.
 */
package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.modules.report.model.CommonReportRecord

class CommonReportReq(val record: CommonReportRecord) : SignedReq()
