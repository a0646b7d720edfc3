package com.syvonix.lib.applet.bridge

import android.content.Intent
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.interfaces.OnEventListener
import com.syvonix.lib.applet.rest.model.Package
import org.json.JSONObject

/**
 * Carries a page's events to the service and the page's event requests to the container; answers
 * to a request go back to the page as an event of the same name.
 */
class PageEventHandler(
    appConfig: AppConfig,
    private val pageView: PageView,
    private val onEventListener: OnEventListener
) {

    /**
     * Page events go to the service tagged with this page's viewId, so it can tell pages apart.
     * Nothing is answered here.
     */
    fun dispatchEvent(event: String?, params: String?, viewId: Int) {
        onEventListener.notifyServiceSubscribeHandler(event, params, viewId)
    }

    /**
     * Packages fetched for the page in lazy-load mode: the service loads their scripts too.
     */
    fun onPackagesLoaded(packages: List<Package>) {
        onEventListener.notifyServiceLoadPackageJs(packages)
    }

    fun handleEvent(event: String, params: String?) {
        onEventListener.onPageEvent(event, params, object : ICallback {
            override fun onSuccess(result: JSONObject?) {
                // A null result is answered with a plain status. For event "x" the page gets
                // {"errMsg":"x:ok"}, and fail and cancel give "x:fail" and "x:cancel" the same
                // way.
                answer(result ?: JSONObject().put("errMsg", "$event:ok"))
            }

            override fun onFail() {
                answer(JSONObject().put("errMsg", "$event:fail"))
            }

            override fun onFail(result: JSONObject?) {
                answer(result ?: JSONObject().put("errMsg", "$event:fail"))
            }

            override fun onCancel() {
                answer(JSONObject().put("errMsg", "$event:cancel"))
            }

            override fun onCancel(result: JSONObject?) {
                answer(result ?: JSONObject().put("errMsg", "$event:cancel"))
            }

            override fun startActivity(intent: Intent?) {
                pageView.context.startActivity(intent)
            }

            override fun startActivityForResult(intent: Intent?, requestCode: Int) {
                (pageView.context as? android.app.Activity)?.startActivityForResult(intent, requestCode)
            }

            private fun answer(result: JSONObject) {
                // Callbacks may arrive on any thread. post runs the answer on the page view's UI
                // thread.
                pageView.post { pageView.notifySubscribeHandler(event, result.toString()) }
            }
        })
    }
}
