package com.syvonix.lib.applet.widget

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.ui.util.dip
import org.json.JSONException
import org.json.JSONObject

/**
 * A page's toast and loading box: a dark box in the middle of the page with a text, and a spinner
 * for icon "loading". With the mask on, the page below takes no touches while it shows.
 */
class ToastView(context: Context) : FrameLayout(context) {

    private val box = LinearLayout(context)
    private val progressBar = ProgressBar(context)
    private val titleView = TextView(context)
    /**
     * A single instance, so removeCallbacks cancels exactly the pending timed hide.
     */
    private val hideRunnable = Runnable { hide() }

    init {
        visibility = GONE
        box.orientation = LinearLayout.VERTICAL
        box.gravity = Gravity.CENTER
        box.setBackgroundResource(R.drawable.fin_applet_toast_background)
        box.setPadding(dip(20), dip(16), dip(20), dip(16))
        box.minimumWidth = dip(120)
        box.addView(progressBar, LinearLayout.LayoutParams(dip(36), dip(36)).apply {
            bottomMargin = dip(8)
        })
        titleView.setTextColor(Color.WHITE)
        titleView.textSize = 15f
        titleView.gravity = Gravity.CENTER
        box.addView(titleView, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addView(box, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }

    /**
     * options: {"title", "icon" ("loading" shows the spinner), "duration" (ms; hides the toast
     * after it when positive)}.
     */
    fun show(dimMask: Boolean, options: String?) {
        // Cancels an earlier toast's timed hide, which would otherwise close this one early.
        removeCallbacks(hideRunnable)
        val json = try {
            JSONObject(options ?: "{}")
        } catch (e: JSONException) {
            JSONObject()
        }
        titleView.text = json.optString("title")
        progressBar.visibility = if (json.optString("icon") == "loading") VISIBLE else GONE
        // A clickable layer consumes the touches that reach it, which blocks the page below; false
        // lets them pass.
        isClickable = dimMask
        visibility = VISIBLE
        // Keeps the toast above sibling views added after it.
        bringToFront()
        val duration = json.optLong("duration")
        if (duration > 0) {
            // For example, 1500 hides it 1.5 s later; 0 or a negative value keeps it shown.
            postDelayed(hideRunnable, duration)
        }
    }

    fun hide() {
        removeCallbacks(hideRunnable)
        visibility = GONE
    }

    fun release() {
        // Only cancels the timed hide; visibility stays as it is.
        removeCallbacks(hideRunnable)
    }
}
