package com.syvonix.lib.applet.api

import com.syvonix.lib.applet.interfaces.ICallback

/**
 * The user refused the runtime permissions the API needs.
 */
fun unauthorized(callback: ICallback?, event: String, denied: Array<String>) {
    // The answer is "<event>:fail unauthorized". The denied permissions are not included in it.
    callback?.onFail(apiFail(event, "unauthorized"))
}

/**
 * The host app does not declare a permission the API needs, so it can't be asked for.
 */
fun disableAuthorized(callback: ICallback?, event: String) {
    // Shares the "unauthorized" start with the refused case, so a check for that word matches
    // both.
    callback?.onFail(apiFail(event, "unauthorized disableauthorized"))
}

/**
 * The applet asked for a scope that does not exist.
 */
fun invalidScope(callback: ICallback?, event: String) {
    callback?.onFail(apiFail(event, "invalid scope"))
}

/**
 * The host app switched the API off.
 */
fun disabled(callback: ICallback?, event: String) {
    callback?.onFail(apiFail(event, "disabled"))
}
