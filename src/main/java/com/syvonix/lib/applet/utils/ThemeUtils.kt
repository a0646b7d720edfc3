package com.syvonix.lib.applet.utils

import android.content.Context
import android.content.res.Configuration
import androidx.appcompat.app.AppCompatDelegate
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.service.ServiceView

object ThemeUtils {

    /**
     * "dark" or "light", from the night mode in force for the context (an AppCompat activity's
     * own night mode included).
     */
    @JvmStatic
    fun getThemeMode(context: Context): String {
        // uiMode also holds other flags, and the mask keeps only the night bits.
        val nightMode = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        // An undefined night mode counts as light.
        return if (nightMode == Configuration.UI_MODE_NIGHT_YES) "dark" else "light"
    }

    /**
     * The applet screens follow the system's dark mode only when the host asks for it.
     */
    @JvmStatic
    fun applyNightMode(delegate: AppCompatDelegate, uiConfig: FinAppConfig.UIConfig?) {
        // localNightMode applies to this delegate only, not to the whole app, and changing it can
        // recreate the activity.
        delegate.localNightMode = if (uiConfig?.isAutoAdaptDarkMode == true) {
            AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
        } else {
            AppCompatDelegate.MODE_NIGHT_NO
        }
    }

    /**
     * An applet that supports dark mode hears the theme in force (`onThemeChange {theme}`).
     */
    @JvmStatic
    fun applyTheme(context: Context, serviceView: ServiceView, appConfig: AppConfig) {
        // Applets without dark mode support are never told the theme.
        if (appConfig.darkMode) {
            serviceView.notifySubscribeHandler("onThemeChange", "{\"theme\":\"${getThemeMode(context)}\"}")
        }
    }
}
