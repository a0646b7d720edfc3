/*
 * Finishes setup when the applet service reports ready. It sends an on_service_ready event and
 * initializes the app config from the launch parameters only if the service state is not started.
 * Then it notifies the event listener and sets a transparent WebView background as the default.
 * Last it applies the screenshot flag, watermark and theme, in that order. The watermark view
 * comes from a factory class named in the config, created by reflection, and is added to or
 * removed from the root layout.
 */
package com.syvonix.lib.applet.main.startup

import android.view.ViewGroup
import android.view.WindowManager
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import com.syvonix.lib.applet.interfaces.IFinWatermarkFactory
import com.syvonix.lib.applet.interfaces.OnEventListener
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.utils.ThemeUtils

internal class ServiceReadyHandler(
        activity: FinAppHomeActivity,
        private val eventListener: OnEventListener,
        private val launchParams: String?
) : BaseLoadingState(activity) {

    override fun onCreate() {
        super.onCreate()
        onServiceReady()
    }

    private fun applyWatermark() {
        try {
            if (appConfig.enableWatermark) {
                // Without a factory class name the method returns, leaving any watermark view
                // already in the root untouched.
                val className = finAppConfig.watermarkFactoryClass ?: return
                // The class needs a public no-argument constructor. A missing class, failed
                // construction or failed cast is caught below and only printed, so the theme is
                // still applied afterwards.
                val iFinWaterMarkFactory =
                        Class.forName(className).newInstance() as IFinWatermarkFactory
                val lp = RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                )

                container.setWatermarkView(
                        iFinWaterMarkFactory
                                .createWatermarkView(
                                        activity,
                                        lp,
                                        finAppConfig.userId,
                                        appConfig.watermarkExtra
                                )
                )
                val waterMarkView = container.getWatermarkView()
                if (waterMarkView != null) {
                    // A view that comes without layout params gets the full-size MATCH_PARENT
                    // params; otherwise the factory's own params are kept.
                    if (waterMarkView.layoutParams == null) {
                        root.addView(waterMarkView, lp)
                    } else {
                        root.addView(waterMarkView)
                    }
                }
            } else {
                val waterMarkView = container.getWatermarkView()
                if (waterMarkView != null) {
                    root.removeView(waterMarkView)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun applyScreenshotFlag() {
        // FLAG_SECURE blocks screenshots and screen recording of this window, so it is set
        // whenever screenshots are disabled in the config.
        if (appConfig.enableScreenShot) {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        } else {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }

    private fun onServiceReady() {
        containerComponents.onFinAppletEvent("on_service_ready")
        // config is only initialized here when the service has not started yet
        if (!container.getStartupManager().getServiceState().isStarted()) {
            appConfig.initConfig(activity, launchParams)
        }
        eventListener.onServiceReady()
        // default background color value
        appletStorage.setWebViewBackgroundColor(
                ContextCompat.getColor(activity, android.R.color.transparent)
        )
        applyScreenshotFlag()
        applyWatermark()
        ThemeUtils.applyTheme(activity, appletStorage, appConfig)
    }
}
