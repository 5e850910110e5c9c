/*
 * Wraps each AviOnBleDataEvent in an AviOnBleDataAdapterItem tied to this adapter, for the shared
 * AviOnListAdapter base.
 */
package com.alvafen.app.device.details

import com.alvafen.app.device.list.AviOnListAdapter
import com.alvafen.bus.AviOnBleDataEvent

class SnifferListAdapter(aviOnBleDataList: List<AviOnBleDataEvent>): AviOnListAdapter<AviOnBleDataAdapterItem, AviOnBleDataEvent>(aviOnBleDataList) {

    override fun createAdapterItem(item: AviOnBleDataEvent) = AviOnBleDataAdapterItem(item, this)

}
