/*
 * Backs a list of operable items for applying a schedule, keeping a parallel boolean array of
 * which rows are checked. setItems replaces the list, resets the array to the new size, then marks
 * any default selections found in the list. getView binds each row with its item, this adapter and
 * the schedule, so schedule must be assigned before the first row is drawn. The context is
 * injected by AndroidAnnotations.
 */
package com.alvafen.app.device.schedule

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

import com.alvafen.domain.OperableItem
import com.alvafen.domain.schedule.Schedule
import com.google.common.collect.Lists

import org.androidannotations.annotations.EBean
import org.androidannotations.annotations.RootContext

/**
 * Lists the operable items a schedule can be applied to and keeps track of which ones are checked.
 */
@EBean
open class ApplyScheduleOperableItemAdapter : BaseAdapter() {
    /**
     * Entry i belongs to items[i]; setItems replaces both together so their sizes stay equal.
     */
    var checkedArray: BooleanArray
    @RootContext
    lateinit var context: Context
    internal var items: List<OperableItem>
    lateinit var schedule: Schedule

    init {
        this.items = Lists.newArrayList()
        this.checkedArray = BooleanArray(0)
    }

    private fun restoreSelection(operableItems: Collection<OperableItem>) {
        for (operableItem in operableItems) {
            // Defaults that are not in items give -1 and are skipped.
            val index = items.indexOf(operableItem)
            if (index >= 0 && index < checkedArray.size) {
                checkedArray[items.indexOf(operableItem)] = true
            }
        }
    }

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(position: Int): OperableItem {
        return items[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    fun getPosition(descriptorable: OperableItem): Int {
        return items.indexOf(descriptorable)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled row is reused; otherwise a new generated view is built with the injected
        // context.
        val view: ApplyScheduleOperableItemItemView = (convertView as ApplyScheduleOperableItemItemView?) ?:
                ApplyScheduleOperableItemItemView_.build(context)

        view.bind(getItem(position), this, schedule)
        return view
    }

    fun setItems(allItems: List<OperableItem>, defaultSelected: List<OperableItem>?) {
        items = allItems
        checkedArray = BooleanArray(allItems.size)
        if (defaultSelected != null) {
            restoreSelection(defaultSelected)
        }

    }
}
