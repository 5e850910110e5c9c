/*
 * Counts progress toward a fixed total and posts a MeshOperationProgressEvent carrying both
 * numbers after each increment.
 */
package com.alvafen.app.ble.gateway.csr

import com.alvafen.bus.MeshOperationProgressEvent
import com.alvafen.event.EventManager

class MeshOperationProgressController(private val total: Int) {

    private var progress: Int = 0

    private val eventManager = EventManager()

    fun incrementProgress() {
        incrementProgressBy(1)
    }

    fun incrementProgressBy(amount: Int) {
        // Nothing clamps the count; with total 3, a fourth increment posts (4, 3), and negative
        // amounts lower it.
        progress += amount
        eventManager.post(MeshOperationProgressEvent(progress, total))
    }

}
