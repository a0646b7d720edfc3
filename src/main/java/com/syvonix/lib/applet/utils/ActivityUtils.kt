/*
 * Shows and hides the soft keyboard through the InputMethodManager service.
 */
package com.syvonix.lib.applet.utils

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

object ActivityUtils {

    /**
     * Hides the keyboard shown for view; without a view, for the activity's focused view or window.
     */
    @JvmStatic
    @JvmOverloads
    fun hideSoftInput(context: Context, view: View? = null) {
        val manager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
        // The decor view is the fallback when nothing has focus. A non-Activity context without a
        // view has no window, so the method returns.
        val target = view ?: (context as? Activity)?.let { it.currentFocus ?: it.window?.decorView }
        // A view that is not attached to a window has no token, so nothing is hidden.
        val token = target?.windowToken ?: return
        manager.hideSoftInputFromWindow(token, 0)
    }

    @JvmStatic
    fun showSoftInput(view: View) {
        val manager = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
        // Focus is requested first, because the input method shows only for the focused view.
        view.requestFocus()
        manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }
}
