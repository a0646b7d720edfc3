package com.syvonix.uniplugins_mopsdk

import android.content.Context
import android.view.View
import com.syvonix.lib.applet.modules.appletloadinglayout.FinAppletDefaultLoadingPage
import com.syvonix.lib.applet.modules.appletloadinglayout.IFinAppletLoadingPage

/**
 * The loading page the uni-app host asks for with "hideTechSupport": the SDK's loading page, which
 * shows no technical-support line.
 */
class CustomLoadingPage(context: Context) : IFinAppletLoadingPage(context) {

    /**
     * -1 is MATCH_PARENT both ways, so the wrapped default page fills this one. Every override
     * below forwards to it.
     */
    private val page = FinAppletDefaultLoadingPage(context).also { addView(it, LayoutParams(-1, -1)) }

    override fun getLoadingLayout(): View = page.getLoadingLayout()

    override fun getFailureLayout(): View = page.getFailureLayout()

    override fun onLoadingFailure(title: String?, message: String?) = page.onLoadingFailure(title, message)

    override fun onUpdate(appTitle: String?, appAvatar: String?) = page.onUpdate(appTitle, appAvatar)
}
