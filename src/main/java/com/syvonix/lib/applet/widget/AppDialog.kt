/*
 * Builds the dialog's views in code at construction: a white vertical column holding a title, a
 * message and a row of two buttons, all hidden until a setter gives them content. setTitle and
 * setMessage show their view only for non-empty text. Each button setter shows its button, colours
 * it and sets a click that dismisses the dialog before calling the listener. A button whose setter
 * is never called stays GONE, and the other button then fills the row.
 */
package com.syvonix.lib.applet.widget

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.Window
import android.widget.LinearLayout
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.ui.util.dip

/**
 * A plain dialog of the SDK: title, message and up to two buttons. Either button closes it.
 */
class AppDialog(context: Context) : Dialog(context) {

    private val titleView = TextView(context)
    private val messageView = TextView(context)
    /**
     * The negative button is created and added first, so it sits on the left of the row and the
     * positive button on the right.
     */
    private val negativeButton = createButton()
    private val positiveButton = createButton()

    init {
        // Must run before setContentView; Android refuses window features requested after the
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
            minimumWidth = dip(280)
        }
        titleView.apply {
            visibility = View.GONE
            textSize = 17f
            setTextColor(Color.BLACK)
            gravity = Gravity.CENTER
            setPadding(dip(24), dip(20), dip(24), 0)
        }
        root.addView(titleView)
        messageView.apply {
            visibility = View.GONE
            textSize = 15f
            setTextColor(Color.DKGRAY)
            gravity = Gravity.CENTER
            setPadding(dip(24), dip(16), dip(24), dip(20))
        }
        root.addView(messageView)
        val buttons = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        // A width of 0 with weight 1 makes the two buttons split the row equally; a GONE button
        // takes no space, so a single visible button spans the whole width.
        buttons.addView(negativeButton, LinearLayout.LayoutParams(0, context.dip(48), 1f))
        buttons.addView(positiveButton, LinearLayout.LayoutParams(0, context.dip(48), 1f))
        root.addView(buttons)
        setContentView(root)
    }

    private fun createButton(): TextView {
        return TextView(context).apply {
            visibility = View.GONE
            gravity = Gravity.CENTER
            textSize = 16f
            setBackgroundResource(R.drawable.fin_applet_menu_item)
        }
    }

    override fun setTitle(title: CharSequence?) {
        titleView.text = title
        titleView.visibility = if (title.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    fun setMessage(message: CharSequence?) {
        messageView.text = message
        messageView.visibility = if (message.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    fun setPositiveButton(textRes: Int, listener: OnConfirmListener?) {
        positiveButton.setText(textRes)
        positiveButton.setTextColor(context.resources.getColor(R.color.fin_applet_dialog_positive, null))
        positiveButton.visibility = View.VISIBLE
        positiveButton.setOnClickListener {
            // The dialog is dismissed before the listener runs; the confirm call always passes a
            // null result and isActive true, since this dialog has no input.
            dismiss()
            listener?.onConfirm(null, true)
        }
    }

    fun setNegativeButton(textRes: Int, listener: View.OnClickListener?) {
        negativeButton.setText(textRes)
        negativeButton.setTextColor(Color.BLACK)
        negativeButton.visibility = View.VISIBLE
        negativeButton.setOnClickListener {
            dismiss()
            listener?.onClick(it)
        }
    }

    interface OnConfirmListener {
        /**
         * result is the dialog's input, null for a dialog without one; isActive is true when the
         * user confirmed.
         */
        fun onConfirm(result: String?, isActive: Boolean)
    }
}
