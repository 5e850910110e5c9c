/*
 * Event carrying a mesh information string to whoever listens for it.
 */
package com.alvafen.bus

import com.alvafen.event.Event

class UpdateMeshInfoEvent(val meshInfo: String) : Event
