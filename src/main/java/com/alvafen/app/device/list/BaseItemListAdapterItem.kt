/*
 * Abstract adapter item for an OperableItem that fixes the row layout to base_item_list_item and
 * leaves the row's other behaviour to subclasses.
 */
package com.alvafen.app.device.list

import com.alvafen.R
import com.alvafen.app.common.list.ComposedAdapterItem
import com.alvafen.app.common.list.ViewHolder
import com.alvafen.domain.OperableItem

abstract class BaseItemListAdapterItem(item: OperableItem)
    : ComposedAdapterItem<OperableItem, ViewHolder<*>>(item) {

    override fun getLayoutRes(): Int {
        return R.layout.base_item_list_item
    }
}
