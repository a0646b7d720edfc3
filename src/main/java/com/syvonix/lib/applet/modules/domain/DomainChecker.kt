/*
 * Checks the URLs an applet uses against the domain rules in its runtime config, and hands non-web
 * URLs to other apps. Each check*Domain method picks the list for its category and calls
 * checkDomain. checkDomain records the last URL for that category, then applies, in order: the
 * temp bypass, blacklist prefixes, a wildcard whitelist, and boundary-aware matching against the
 * category list plus the whitelist. getErrorPageUrl maps a failed result to a bundled error page.
 * openUrl launches tel, known and custom schemes.
 */
package com.syvonix.lib.applet.modules.domain

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.URLUtil
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.main.AppletManager
import com.syvonix.lib.applet.modules.domain.DomainCheckResult.ILLEGAL_IN_BLACKLIST
import com.syvonix.lib.applet.modules.domain.DomainCheckResult.ILLEGAL_NOT_IN_DOMAIN_LIST
import com.syvonix.lib.applet.modules.domain.DomainCheckResult.LEGAL
import com.syvonix.lib.applet.rest.model.AppRuntimeDomain

class DomainChecker(
    private val appRuntimeDomain: AppRuntimeDomain?,
    private val isTemp: Boolean
) {
    /**
     * The type query separates three cases: blacklisted (0), missing from the list (1), and
     * anything else (2).
     */
    companion object ErrorPageProvider {
        fun getErrorPageUrl(checkResult: DomainCheckResult): String {
            return if (checkResult.isIllegalInBlacklist()) {
                "file:///android_asset/web/illegal_domain.html?type=0"
            } else if (checkResult.isIllegalNotInDomainList()) {
                "file:///android_asset/web/illegal_domain.html?type=1"
            } else {
                "file:///android_asset/web/illegal_domain.html?type=2"
            }
        }
    }

    /**
     * Holds the last URL passed to checkDomain for each category name, including URLs that failed.
     */
    private val checkedUrls = mutableMapOf<String, String?>()

    fun getCheckedUrl(type: String): String? {
        return checkedUrls[type]
    }

    fun checkBusinessDomain(url: String?): DomainCheckResult {
        // Only http and https URLs are checked against business domains. Anything else, including
        // null, passes as LEGAL.
        return if (URLUtil.isNetworkUrl(url)) {
            checkDomain(
                "business",
                appRuntimeDomain?.business?.domains,
                url
            )
        } else LEGAL
    }

    fun checkRequestDomain(url: String?): DomainCheckResult {
        return checkDomain(
            "request",
            appRuntimeDomain?.service?.request,
            url
        )
    }

    fun checkUploadDomain(url: String?): DomainCheckResult {
        return checkDomain(
            "upload",
            appRuntimeDomain?.service?.upload,
            url
        )
    }

    fun checkDownloadDomain(url: String?): DomainCheckResult {
        return checkDomain(
            "download",
            appRuntimeDomain?.service?.download,
            url
        )
    }

    fun checkSocketDomain(url: String?): DomainCheckResult {
        return checkDomain(
            "socket",
            appRuntimeDomain?.service?.socket,
            url
        )
    }

    private fun checkDomain(type: String, domains: List<String>?, url: String?): DomainCheckResult {
        FinAppTrace.d("DomainChecker", "checkDomain : $type $domains $url")
        // Recorded before any early return, so getCheckedUrl also reports temp and rejected URLs.
        checkedUrls[type] = url

        // Temp applets skip every rule below.
        if (isTemp) {
            return LEGAL
        }

        // The literal string "null" is treated like a missing URL.
        if (url.isNullOrBlank() || url == "null") {
            return ILLEGAL_NOT_IN_DOMAIN_LIST
        }

        val blackList = appRuntimeDomain?.blacklist?.domains
        // Blacklist entries match as plain prefixes with no boundary check, unlike matchesDomain.
        // Blank entries are ignored.
        val inBlackList = blackList?.firstOrNull { !it.isBlank() && url.startsWith(it) }

        if (inBlackList != null) {
            FinAppTrace.d("DomainChecker", "url in blacklist")
            return ILLEGAL_IN_BLACKLIST
        }

        // A whitelist entry of ".*" allows every url
        val whiteList = appRuntimeDomain?.whitelist?.domains
        if (whiteList != null) {
            if (whiteList.contains(".*")) {
                FinAppTrace.d("DomainChecker", "url is legal")
                return LEGAL
            }
        }

        // The category domains and the whitelist entries are merged, so a whitelisted prefix
        // passes in every category.
        val domainList = mutableListOf<String>().apply {
            addAll(domains ?: emptyList())
            addAll(whiteList ?: emptyList())
        }

        // An empty merged list falls through and rejects the URL.
        if (domainList.isNotEmpty()) {
            val inDomainList = domainList.firstOrNull { !it.isBlank() && matchesDomain(url, it) }
            return if (inDomainList == null) {
                FinAppTrace.d("DomainChecker", "url not in domain list")
                ILLEGAL_NOT_IN_DOMAIN_LIST
            } else {
                FinAppTrace.d("DomainChecker", "url is legal")
                LEGAL
            }
        }

        FinAppTrace.d("DomainChecker", "url not in domain list")
        return ILLEGAL_NOT_IN_DOMAIN_LIST
    }

    private fun matchesDomain(url: String, domain: String): Boolean {
        if (!url.startsWith(domain)) return false
        if (domain.endsWith("/") || url.length == domain.length) return true
        return url[domain.length] in "/?#:"
    }

    fun openUrl(context: Context, url: String): Boolean {
        // 电话链接
        if (url.startsWith("tel:")) {
            try {
                // Only opens the dialer. A launch failure is logged, but the URL still counts as
                // handled.
                context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse(url)))
            } catch (t: Exception) {
                t.printStackTrace()
                FinAppTrace.e("DomainChecker", "start intent with url : $url failed, ${t.localizedMessage}")
            }
            return true
        }

        // The router scheme from resources plus two fixed app schemes are launched with
        // ACTION_VIEW.
        val schemeList = arrayListOf<String>()
        schemeList.add(context.getString(R.string.fin_applet_router_url_scheme))
        schemeList.add("alipay")
        schemeList.add("weixin")

        var canOpen = false
        if (schemeList.any { url.startsWith(it) }) {
            try {
                val intent = Intent()
                intent.action = Intent.ACTION_VIEW
                intent.data = Uri.parse(url)
                context.startActivity(intent)
            } catch (t: Exception) {
                t.printStackTrace()
                FinAppTrace.e("DomainChecker", "start intent with url : $url failed, ${t.localizedMessage}")
            }
            // Set even if startActivity threw, so the caller treats the URL as consumed.
            canOpen = true
        }

        if (!canOpen) {
            // Custom schemes come from the applet config. The FinAppConfig list is used only when
            // that list is null, because the let block otherwise yields Unit.
            AppletManager.AppConfigManager.getAppletConfig().customScheme?.let { customScheme ->
                if (customScheme.firstOrNull { url.startsWith(it) } != null) {
                    try {
                        // Adds NEW_TASK, unlike the scheme-list launch above.
                        context.startActivity(
                            Intent()
                                .setAction(Intent.ACTION_VIEW)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                .setData(Uri.parse(url)))
                    } catch (t: Exception) {
                        t.printStackTrace()
                        FinAppTrace.e("DomainChecker", "start intent with url : $url failed, ${t.localizedMessage}")
                    }
                    canOpen = true
                }
            } ?: AppletManager.AppConfigManager.getFinAppConfig().customScheme?.let {customScheme ->
                if (customScheme.firstOrNull { url.startsWith(it) } != null) {
                    try {
                        context.startActivity(
                            Intent()
                                .setAction(Intent.ACTION_VIEW)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                .setData(Uri.parse(url)))
                    } catch (t: Exception) {
                        t.printStackTrace()
                        FinAppTrace.e("DomainChecker", "start intent with url : $url failed, ${t.localizedMessage}")
                    }
                    canOpen = true
                }
            }
        }

        // Any remaining URL that doesn't start with "http" and isn't about:blank is reported as
        // handled without launching anything. Web URLs return false.
        if (!canOpen && !url.startsWith("http") && url != "about:blank") {
            canOpen = true
        }

        return canOpen
    }
}
