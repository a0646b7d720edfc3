/*
 * Shows a page failure inside the applet's page view. When the error title equals the localized
 * page-not-found string, it loads the web page that DomainChecker returns for the LEGAL result
 * into the HTML web layout. Any other error shows the native error view with that title.
 */
package com.syvonix.lib.applet.main.failure

import android.view.View
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.bridge.PageView
import com.syvonix.lib.applet.modules.domain.DomainCheckResult
import com.syvonix.lib.applet.modules.domain.DomainChecker
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.state.AbsFinAppletState
import com.syvonix.lib.applet.model.Error

internal class ErrorPage(activity: FinAppHomeActivity, private val pageCore: PageView, private val error: Error) : AbsFinAppletState(activity) {

    override fun onCreate() {
        super.onCreate()
        // The match is exact string equality with the resource for the current locale, so a title
        // built any other way takes the error-view branch.
        if (error.title == activity.getString(R.string.fin_applet_page_not_found)) {
            showLegalPage()
        } else {
            showErrorPage()
        }
    }

    private fun showLegalPage() {
        pageCore.htmlWebLayout.visibility = View.VISIBLE
        pageCore.htmlWebLayout.webView
                .loadUrl(DomainChecker.getErrorPageUrl(DomainCheckResult.LEGAL))
        pageCore.disablePullDownRefresh()
        pageCore.toastView.hide()
        pageCore.onPageShown()
    }

    private fun showErrorPage() {
        pageCore.errorView.setTitle(error.title)
        pageCore.errorView.visibility = View.VISIBLE
    }

    companion object
}
