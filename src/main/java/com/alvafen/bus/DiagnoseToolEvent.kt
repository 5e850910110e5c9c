package com.alvafen.bus

import com.alvafen.event.Event

/**
 * State of a diagnosis, with its result once it is finished.
 */
class DiagnoseToolEvent(val diagnoseState: DiagnoseState, val result: String) : Event {

    enum class DiagnoseState {
        STARTED, FINISHED
    }
}
