/*
 * Supplies a pull-to-refresh header: a white strip with a spinner and a tip label centred inside
 * it. The init block builds the nested views in code and keeps the spinner and label in fields.
 * The RefreshHeader callbacks swap the label text and start or stop the spinner when RefreshLayout
 * calls them. onScroll switches between the pulling tip and the release tip, using willRefresh so
 * the text changes only when percent crosses 1.
 */
package com.syvonix.lib.applet.page.view.refresh

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.ui.util.dip
import com.syvonix.lib.applet.ui.util.px2sp

class DefaultRefreshHeader(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), RefreshHeader {

    /**
     * True while the label shows the will-refresh tip; lets onScroll skip setting the text on
     * every scroll event.
     */
    private var willRefresh = false

    val chrysanthemumView: ChrysanthemumView
    val textView: TextView

    init {
        setBackgroundColor(ContextCompat.getColor(context, android.R.color.white))

        FrameLayout(context).apply frameLayout@{
            // Wrap-content inner frame with centre gravity, so the spinner and label sit in the
            // middle of the header.
            this@DefaultRefreshHeader.addView(this, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            (layoutParams as FrameLayout.LayoutParams).gravity = Gravity.CENTER
            RelativeLayout(context).apply relativeLayout@{
                val lp = FrameLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT
                )
                // Places the row 32dp below the top and 40dp above the bottom of the inner frame.
                lp.topMargin = dip(32)
                lp.bottomMargin = dip(40)
                this@frameLayout.addView(this, lp)
                ChrysanthemumView(context).apply {
                    // An id is required because the label is placed END_OF this view.
                    id = R.id.refresh_header_chrysanthemum_view
                    chrysanthemumView = this

                    val lp = RelativeLayout.LayoutParams(dip(20), dip(20))
                    lp.addRule(RelativeLayout.CENTER_VERTICAL)
                    this@relativeLayout.addView(this, lp)
                }

                TextView(context).apply {
                    // Converts 36px to sp, the unit the textSize setter expects.
                    textSize = px2sp(36)
                    setText(R.string.fin_applet_pull_down_pulling_tip)
                    setTextColor(ContextCompat.getColor(context, R.color.color_888888))
                    textView = this

                    val lp = RelativeLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT
                    )
                    lp.addRule(RelativeLayout.CENTER_VERTICAL)
                    lp.addRule(RelativeLayout.END_OF, chrysanthemumView.id)
                    lp.leftMargin = dip(7)
                    this@relativeLayout.addView(this, lp)
                }
            }
        }
    }

    override fun getHeaderHeight(): Int {
        // This is the laid-out height, so it is 0 before the first layout.
        return height
    }

    override fun getMaxDragHeight(): Int {
        // For example, a 120px header allows a 480px drag.
        return height * 4
    }

    override fun getReboundDuration(): Long = 0

    override fun getRefreshDelay(): Long = 0

    /**
     * Both reset and prepare restore the pulling tip, but neither clears willRefresh.
     */
    override fun onReset(refreshLayout: RefreshLayout) {
        FinAppTrace.d("DefaultHeader", "onReset")
        textView.setText(R.string.fin_applet_pull_down_pulling_tip)
    }

    override fun onPrepare(refreshLayout: RefreshLayout) {
        FinAppTrace.d("DefaultHeader", "onPrepare")
        textView.setText(R.string.fin_applet_pull_down_pulling_tip)
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        FinAppTrace.d("DefaultHeader", "onRefresh")
        chrysanthemumView.start()
        textView.setText(R.string.fin_applet_pull_down_refreshing_tip)
    }

    /**
     * Stops only the spinner; the label keeps the refreshing tip until a later reset or prepare.
     */
    override fun onComplete(refreshLayout: RefreshLayout, success: Boolean) {
        FinAppTrace.d("DefaultHeader", "onComplete")
        chrysanthemumView.stop()
    }

    override fun onScroll(refreshLayout: RefreshLayout, offset: Int, percent: Float, isDragging: Boolean) {
        FinAppTrace.d("DefaultHeader", "onScroll $offset $percent $isDragging $willRefresh")
        // The text changes only while not dragging. Example: percent 1.2 with willRefresh false
        // shows the release tip, 1.3 changes nothing, and 0.8 goes back to the pulling tip.
        if (!isDragging) {
            if (percent >= 1 && !willRefresh) {
                willRefresh = true
                textView.setText(R.string.fin_applet_pull_down_will_refresh_tip)
            } else if (percent < 1 && willRefresh) {
                willRefresh = false
                textView.setText(R.string.fin_applet_pull_down_pulling_tip)
            }
        }
    }

}
