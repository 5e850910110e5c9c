package com.alvafen.bus

import com.alvafen.event.Event

/**
 * This is fired when the OperableItem products changes
 */
class UpdatedProductsEvent : Event
