/*
 * Builds the rows of the cast device list entirely in code: a title row with a small spinner, and
 * device rows that show which device is selected and pass taps back. onBindView depends on the
 * exact view shape that onCreateView builds.
 */
package com.syvonix.lib.applet.media.video.cast.ui

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.lib.applet.ui.util.dp2pixels
import com.syvonix.lib.applet.view.adapter.ItemTypeAdapter

/**
 * A device row; a tap hands the item to onClick.
 */
class CastDeviceItemViewBinder(private val onClick: (CastDeviceItem) -> Unit) : ItemTypeAdapter.ItemViewBinder<CastDeviceItem>() {

    override fun onCreateView(parent: ViewGroup): View {
        return TextView(parent.context).apply {
            val padding = context.dp2pixels(16)
            // Horizontal padding is 16 dp and vertical padding is half that, 8 dp. The row height
            // is fixed at 48 dp.
            setPadding(padding, padding / 2, padding, padding / 2)
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, context.dp2pixels(48))
            gravity = Gravity.CENTER_VERTICAL
        }
    }

    override fun onBindView(view: View, item: CastDeviceItem) {
        (view as TextView).apply {
            text = item.name
            // The colour is set on every bind because rows are recycled. Without that, a reused
            // row could keep the blue of a device that was selected earlier.
            setTextColor(if (item.isSelected) Color.parseColor("#4285F4") else Color.DKGRAY)
            // The click listener is replaced on each bind, so a recycled row hands over the item
            // it now shows.
            setOnClickListener { onClick(item) }
        }
    }
}

/**
 * A section title with a spinner while loading.
 */
class CastTitleItemViewBinder : ItemTypeAdapter.ItemViewBinder<CastTitleItem>() {

    override fun onCreateView(parent: ViewGroup): View {
        return LinearLayout(parent.context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            val padding = context.dp2pixels(16)
            setPadding(padding, padding / 2, padding, padding / 2)
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // Child order is fixed: onBindView reads child 0 as the title and child 1 as the
            // spinner.
            addView(TextView(context).apply { setTextColor(Color.GRAY) })
            addView(ProgressBar(context), LinearLayout.LayoutParams(context.dp2pixels(16), context.dp2pixels(16)).apply {
                marginStart = context.dp2pixels(8)
            })
        }
    }

    override fun onBindView(view: View, item: CastTitleItem) {
        val row = view as LinearLayout
        (row.getChildAt(0) as TextView).text = item.title
        // GONE also frees the spinner's space, so the title fills the row when nothing is loading.
        row.getChildAt(1).visibility = if (item.isLoading) View.VISIBLE else View.GONE
    }
}
