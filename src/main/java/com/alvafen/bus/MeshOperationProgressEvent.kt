package com.alvafen.bus

import com.alvafen.event.Event

/**
 * Progress of a multi-step mesh operation: steps done out of the total.
 */
class MeshOperationProgressEvent(val progress: Int, val total: Int) : Event
