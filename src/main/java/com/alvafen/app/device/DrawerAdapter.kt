/*
 * List adapter for a drawer that renders each DrawerItem through a DrawerItemView. Callers fill it
 * with addItem and clear. Neither method notifies the list, so callers must refresh it themselves.
 * Row ids come from each item's icon resource, and rows whose item is disabled are not clickable.
 */
package com.alvafen.app.device

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

import com.google.common.collect.Lists

import org.androidannotations.annotations.EBean
import org.androidannotations.annotations.RootContext

@EBean
open class DrawerAdapter: BaseAdapter() {

    @RootContext
    protected open lateinit var context: Context

    internal var items: MutableList<DrawerItem> = Lists.newArrayList()

    fun addItem(drawerItem: DrawerItem) {
        items.add(drawerItem)
    }

    fun clear() {
        items.clear()
    }

    override fun getCount(): Int {
        return items.size
    }

    /**
     * Two items that share an icon resource report the same id.
     */
    override fun getItemId(position: Int): Long {
        return items[position].itemIconId.toLong()
    }

    /**
     * A recycled view is cast back to DrawerItemView, and a fresh one is built only when none is
     * offered, so every row in this list must be of that type.
     */
    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
        val finalView: DrawerItemView =
                if (view == null)
                    DrawerItemView_.build(context)
                else
                    view as DrawerItemView


        finalView.bind(getItem(position))

        return finalView
    }

    override fun isEnabled(position: Int): Boolean {
        return getItem(position).isItemEnabled
    }

    override fun getItem(position: Int): DrawerItem {
        return items[position]
    }
}
