/*
 * Container for covers that shows itself when a Cover child is added and becomes GONE once its
 * last child is removed. Adding a view that is not a Cover leaves its visibility unchanged.
 */
package com.syvonix.lib.applet.bridge.components.cover

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

class CoverLayout(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyle: Int = 0
) : FrameLayout(context, attributeSet, defStyle) {

    init {
        setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {

            override fun onChildViewAdded(parent: View?, child: View?) {
                updateVisibility(child)
            }

            override fun onChildViewRemoved(parent: View?, child: View?) {
                hideIfEmpty()
            }

        })
    }

    private fun updateVisibility(child: View?) {
        if (child is Cover<*>) {
            visibility = View.VISIBLE
        }
    }

    private fun hideIfEmpty() {
        // Removing one child while others remain keeps the current visibility.
        if (childCount < 1) visibility = View.GONE
    }

}
