package com.syvonix.lib.applet.modules.domain

/**
 * Whether a URL may be reached by the applet.
 */
enum class DomainCheckResult {
    /**
     * Only LEGAL lets the URL through; the other two values say why it was refused.
     */
    LEGAL, ILLEGAL_IN_BLACKLIST, ILLEGAL_NOT_IN_DOMAIN_LIST;

    fun isLegal(): Boolean = this == LEGAL

    fun isIllegalInBlacklist(): Boolean = this == ILLEGAL_IN_BLACKLIST

    fun isIllegalNotInDomainList(): Boolean = this == ILLEGAL_NOT_IN_DOMAIN_LIST
}
