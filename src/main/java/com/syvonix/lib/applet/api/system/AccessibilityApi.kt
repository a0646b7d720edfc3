/*
 * Answers "checkIsOpenAccessibility" with {"open": flag}. The flag is true only when accessibility
 * and touch exploration are both on and at least one enabled service gives spoken feedback. Other
 * events get no reply.
 */
package com.syvonix.lib.applet.api.system

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Context
import android.view.accessibility.AccessibilityManager
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

/**
 * 无障碍实现
 */
class AccessibilityApi(context: Context) : BaseApi(context) {

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        if (event == "checkIsOpenAccessibility") {
            checkAccessibility(callback)
        }
    }

    private fun checkAccessibility(callback: ICallback) {
        // If the system service is missing, both checks below read as false, so the reply is
        // {"open": false}.
        val am: AccessibilityManager? = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager
        val accessibilityEnabled: Boolean = am?.isEnabled ?: false
        val touchExploreEnabled: Boolean = am?.isTouchExplorationEnabled ?: false
        var isEnabled = false
        if (accessibilityEnabled && touchExploreEnabled) {
            // Only services with spoken feedback count, so services without speech do not make the
            // flag true.
            val enabledAccessibilityServices = am?.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_SPOKEN)
            if (enabledAccessibilityServices != null && enabledAccessibilityServices.isNotEmpty()) {
                isEnabled = true
            }
        }
        val res = JSONObject().put("open", isEnabled)
        FinAppTrace.d("InnerApi", "checkIsOpenAccessibility res : $res")
        callback.onSuccess(res)
    }

    override fun apis(): Array<String> {
        return arrayOf(
            "checkIsOpenAccessibility",
        )
    }
}
