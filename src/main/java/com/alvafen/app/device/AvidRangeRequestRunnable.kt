/*
 * Delayed task asking the view model for more avids of the listener's range type.
 */
package com.alvafen.app.device

internal class AvidRangeRequestRunnable(private val listener: AvidRangeDialogClickListener) : Runnable {
    override fun run() {
        listener.fragment.settingsViewModel.requestMoreAvids(listener.rangeType)
    }
}
