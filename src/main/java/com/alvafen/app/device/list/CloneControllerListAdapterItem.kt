/*
 * Wraps one Controller as a row of the clone-configuration list, giving it the clone row layout
 * and a view holder tied to the clone adapter.
 */
package com.alvafen.app.device.list

import android.view.View
import com.alvafen.R
import com.alvafen.app.common.list.AdapterItem
import com.alvafen.domain.Controller

class CloneControllerListAdapterItem(item: Controller, private val adapter: CloneConfigurationListAdapter) : AdapterItem<Controller, CloneConfigurationListItemViewHolder>(item) {

    /**
     * The holder gets the CloneConfigurationListAdapter captured at construction, not the
     * aviONAdapter argument.
     */
    override fun createViewHolder(aviONAdapter: AviOnListAdapter<*, *>, itemView: View): CloneConfigurationListItemViewHolder {
        return CloneConfigurationListItemViewHolder(itemView, adapter)
    }

    override fun getLayoutRes(): Int = R.layout.item_list_clone_configuration
}
