/*
 * Callbacks for finished schedule updates and retries, each receiving a mutable set of Long ids.
 */
package com.alvafen.app.device.list

import com.alvafen.app.common.viewmodel.ViewModelContext

interface ScheduleListViewModelContext : ViewModelContext {

    fun onSchedulesUpdateCompleted(schedulesWithUpdate: MutableSet<Long>)

    fun onRetryScheduleComplete(aviIdsList: MutableSet<Long>)

}
