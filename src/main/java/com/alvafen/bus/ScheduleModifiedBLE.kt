/*
 * Has no fields, so its type is the only thing it conveys.
 */
package com.alvafen.bus

import com.alvafen.event.Event

class ScheduleModifiedBLE: Event
