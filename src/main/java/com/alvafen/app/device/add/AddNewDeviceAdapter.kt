/*
 * List adapter that shows hardware descriptors as AddNewDeviceItemView rows and keeps a parallel
 * boolean array of checked rows. setItems replaces the list, resets every check to false and
 * re-checks those selected items still present in the new list.
 */
package com.alvafen.app.device.add

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import com.alvafen.domain.HardwareDescriptorable
import com.google.common.collect.Lists
import org.androidannotations.annotations.EBean
import org.androidannotations.annotations.RootContext

@EBean
open class AddNewDeviceAdapter : BaseAdapter() {

    @RootContext
    lateinit var context: Context

    internal var items: List<HardwareDescriptorable> = Lists.newArrayList()
    var checkedArray = BooleanArray(0)

    private fun restoreSelection(list: List<HardwareDescriptorable>) {
        list.forEach {
            val position = items.indexOf(it)
            // Items missing from the new list give -1 and are skipped. For example, a selection
            // found at index 2 of a 5-item list sets checkedArray[2].
            if (position in checkedArray.indices) {
                checkedArray[items.indexOf(it)] = true
            }
        }
    }

    override fun getCount() = items.size

    override fun getItem(position: Int): HardwareDescriptorable = items[position]

    override fun getItemId(position: Int) = position.toLong()

    fun getPosition(item: HardwareDescriptorable) = items.indexOf(item)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled view is cast and reused; otherwise a new row is built.
        val view = convertView?.let { it as AddNewDeviceItemView } ?: AddNewDeviceItemView_.build(context)
        view.bind(getItem(position), this)
        return view
    }

    fun setItems(allItems: List<HardwareDescriptorable>, selectedItems: List<HardwareDescriptorable>?) {
        items = allItems
        checkedArray = BooleanArray(items.size)
        selectedItems?.let { restoreSelection(it) }
    }

}
