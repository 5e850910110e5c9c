package com.alvafen.app.common.list

import androidx.recyclerview.widget.RecyclerView

/**
 * Base for list adapters that keep their own item list and locate items by value. addItem and
 * removeItem update the views themselves, so callers need not send notify calls afterwards. Each
 * add or remove returns false instead of failing when the item is already present or absent.
 * getPosition returns -1 for a missing item. The index overloads count from 0. updateList takes
 * any number of lists, and each may be null.
 */
abstract class GenericAdapter<I, VH: ViewHolder<*>>: RecyclerView.Adapter<VH>() {

    /**
     * Adds [item] if doesn't exists and updates views
     * @param item | I | item to add if it doesn't exists
     * @return Boolean | true if [item] was added, false otherwise; - item already exists -
     */
    abstract fun addItem(item: I): Boolean

    /**
     * Adds [item] into [index] position if it doesn't exists and updates views
     * @param item | I | item to add if it doesn't exists
     * @param index | Int | index of item: @ 0 = first
     * @return Boolean | true if [item] was added, false otherwise; - item already exists -
     */
    abstract fun addItem(item: I, index: Int): Boolean

    /**
     * Returns whether the adapter contains [item] or not
     * @param item | I | item to check if adapter contains it
     * @return Boolean | true if adapter contains it, false otherwise
     */
    abstract operator fun contains(item: I): Boolean

    /**
     * Returns whether the adapter contains [item] or not
     * @param item | I | item to check if adapter contains it
     * @param index | Int | index of item: @ 0 = first
     * @return Boolean | true if adapter contains it, false otherwise
     */
    abstract fun contains(item: I, index: Int): Boolean

    /**
     * Fetches the position of [item] in adapter's items list
     * @param item | I | item which by wanna fetch its position
     * @return Int | actual position of [item] in adapter's items list, -1 if [item] doesn't exists in adapter's list
     */
    abstract fun getPosition(item: I): Int

    /**
     * Fetches the position of [item] in adapter's items list
     * @param item | I | item which by wanna fetch its position
     * @param index | Int | index of item: @ 0 = first
     * @return Int | actual position of [item] in adapter's items list, -1 if [item] doesn't exists in adapter's list
     */
    abstract fun getPosition(item: I, index: Int): Int

    /**
     * Notify a item changed by [item]
     * @param item | I | item which notify a change
     */
    abstract fun notifyItemChanged(item: I)

    /**
     * Notify a item changed by [item] in [index] position
     * @param item | I | item which notify a change
     * @param index | Int | index of item: @ 0 = first
     */
    abstract fun notifyItemChanged(item: I, index: Int)

    /**
     * Removes [item] and updates views
     * @param item | I | item to remove if it exists
     * @return Boolean | true if [item] was removed, false otherwise; - item not exists -
     */
    abstract fun removeItem(item: I): Boolean

    /**
     * Removes [item] from [index] position and updates views
     * @param item | I | item to remove if it exists
     * @param index | Int | index of item to remove: @ 0 = first
     * @return Boolean | true if [item] was removed, false otherwise; - item not exists -
     */
    abstract fun removeItem(item: I, index: Int): Boolean

    /**
     * Update [adapterItems] for adapter
     * @param adapterItems [List<I>]? | new list of items for adapter
     */
    abstract fun updateList(vararg adapterItems: List<I>?)
}
