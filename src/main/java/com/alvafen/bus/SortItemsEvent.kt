package com.alvafen.bus

import com.alvafen.event.Event

/**
 * Sort mode of the item list was switched on or off.
 */
class SortItemsEvent(val isOnSortMode: Boolean) : Event
