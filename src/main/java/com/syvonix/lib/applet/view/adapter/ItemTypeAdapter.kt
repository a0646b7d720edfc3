package com.syvonix.lib.applet.view.adapter

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * A RecyclerView adapter for items of several classes, each drawn by the binder registered for
 * its class. The list given to setItems is used as it is, so call notifyDataSetChanged after
 * changing it.
 */
class ItemTypeAdapter : RecyclerView.Adapter<ItemTypeAdapter.Holder>() {

    abstract class ItemViewBinder<T> {
        abstract fun onCreateView(parent: ViewGroup): View

        abstract fun onBindView(view: View, item: T)
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * A binder's index in this list is its view type, and the first class that matches an item
     * wins.
     */
    private val binders = mutableListOf<Pair<Class<*>, ItemViewBinder<*>>>()
    private var items: List<Any> = emptyList()

    /**
     * A binder registered again for the same class replaces the earlier one.
     */
    fun <T> register(type: Class<T>, binder: ItemViewBinder<T>) {
        /**
         * Removing an entry shifts the indices of later binders. Register everything before items
         * are shown, or existing view types point at other binders.
         */
        binders.removeAll { it.first == type }
        binders.add(type to binder)
    }

    fun setItems(items: List<Any>) {
        this.items = items
    }

    override fun getItemViewType(position: Int): Int {
        val item = items[position]
        // A supertype registered before a subtype takes the subtype's items.
        return binders.indexOfFirst { it.first.isInstance(item) }
            .also { require(it >= 0) { "No binder for ${item.javaClass.name}" } }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        return Holder(binders[viewType].second.onCreateView(parent))
    }

    /**
     * The binder was picked by isInstance for this item, and the unchecked cast relies on that.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: Holder, position: Int) {
        (binders[holder.itemViewType].second as ItemViewBinder<Any>).onBindView(holder.itemView, items[position])
    }

    override fun getItemCount(): Int = items.size
}
