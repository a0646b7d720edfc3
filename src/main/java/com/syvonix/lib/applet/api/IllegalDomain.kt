package com.syvonix.lib.applet.api

import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.modules.domain.DomainCheckResult

/**
 * The URL is not one the applet may reach (see modules.domain.DomainChecker).
 */
fun illegalDomain(
    callback: ICallback?,
    event: String,
    result: DomainCheckResult = DomainCheckResult.ILLEGAL_NOT_IN_DOMAIN_LIST
) {
    // Every result not in the blacklist, including the default, reports the domain-list reason.
    val reason = if (result.isIllegalInBlacklist()) "url in blacklist" else "url not in domain list"
    callback?.onFail(apiFail(event, reason))
}
