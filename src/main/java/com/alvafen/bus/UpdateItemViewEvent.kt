/*
 * Event carrying a single integer id naming which item view to update.
 */
package com.alvafen.bus

import com.alvafen.event.Event

class UpdateItemViewEvent(val id: Int) : Event
