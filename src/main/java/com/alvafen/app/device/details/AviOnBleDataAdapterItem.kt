/*
 * Wraps one AviOnBleDataEvent as a sniffer list row that inflates the sniffer row layout and
 * builds its view holder.
 */
package com.alvafen.app.device.details

import android.view.View
import com.alvafen.R
import com.alvafen.app.common.list.AdapterItem
import com.alvafen.app.device.list.AviOnListAdapter
import com.alvafen.bus.AviOnBleDataEvent

class AviOnBleDataAdapterItem(item: AviOnBleDataEvent, private val adapter: SnifferListAdapter) :
        AdapterItem<AviOnBleDataEvent, AviOnBleDataListItemViewHolder>(item) {

    override fun getLayoutRes(): Int {
        return R.layout.sniffer_list_row
    }

    override fun createViewHolder(adapter: AviOnListAdapter<*, *>, view: View): AviOnBleDataListItemViewHolder {
        // Passes the SnifferListAdapter stored at construction, not the adapter argument, because
        // the holder needs its getPosition.
        return AviOnBleDataListItemViewHolder(view, this.adapter)
    }


}
