/*
 * Callbacks a view model uses to report an empty scan and the start, progress and end of claiming.
 */
package com.alvafen.app.device.add

import com.alvafen.app.common.viewmodel.ViewModelContext

interface AddNewDeviceFragmentViewModelContext : ViewModelContext {

    fun onScanFinishWithoutItems()

    fun onClaimStart(items: Set<ItemToClaim<*>>)

    fun onClaimUpdate(count: Int)

    fun onClaimFinish(items: Set<ItemToClaim<*>>)
}
