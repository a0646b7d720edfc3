// Stand-in for the vendored bottom-sheet library, which is not served: only the members the SDK calls.
package com.syvonix.lib.applet.externallib.bottomsheet

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

/**
 * A dialog at the bottom (or right) edge of the window showing either a list of menu items, one
 * row per title, or a view of the caller's. It has no drag gesture.
 */
class BottomSheet private constructor(context: Context, theme: Int, private val builder: Builder) :
    Dialog(context, theme) {

    private var dismissEvent = -1

    init {
        setContentView(builder.view ?: createMenuView())
        window?.apply {
            if (builder.right) {
                setGravity(Gravity.END)
                setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
            } else {
                setGravity(Gravity.BOTTOM)
                setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
        }
        setOnShowListener { builder.listener?.onSheetShown(this, null) }
        setOnDismissListener { builder.listener?.onSheetDismissed(this, null, dismissEvent) }
    }

    private fun createMenuView(): View {
        val padding = (16 * context.resources.displayMetrics.density).toInt()
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            builder.menuItems.forEach { item ->
                addView(TextView(context).apply {
                    text = item.title
                    gravity = Gravity.CENTER
                    setPadding(padding, padding, padding, padding)
                    setOnClickListener {
                        dismissEvent = item.itemId
                        builder.listener?.onSheetItemSelected(this@BottomSheet, item, null)
                        dismiss()
                    }
                }, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
        }
    }

    class Builder @JvmOverloads constructor(private val context: Context, private val theme: Int = 0) {
        internal var menuItems: List<MenuItem> = emptyList()
        internal var listener: BottomSheetListener? = null
        internal var view: View? = null
        internal var right = false

        fun setMenuItems(items: List<MenuItem>) = apply { menuItems = items }

        fun setListener(listener: BottomSheetListener) = apply { this.listener = listener }

        fun setView(view: View) = apply { this.view = view }

        /**
         * The stand-in has no drag gesture, so there is nothing to turn on or off.
         */
        fun enableDrag(enable: Boolean) = this

        fun isRight(right: Boolean) = apply { this.right = right }

        fun create() = BottomSheet(context, theme, this)

        fun show() = create().also { it.show() }
    }
}
