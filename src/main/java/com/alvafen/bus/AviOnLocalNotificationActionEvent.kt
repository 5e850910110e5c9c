/*
 * Wraps one AviOnLocalNotification as a read-only Event payload.
 */
package com.alvafen.bus

import com.alvafen.domain.AviOnLocalNotification
import com.alvafen.event.Event

class AviOnLocalNotificationActionEvent(val aviOnLocalNotification: AviOnLocalNotification) : Event
