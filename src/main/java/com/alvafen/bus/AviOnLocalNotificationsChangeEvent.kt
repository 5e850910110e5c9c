/*
 * Carries only a notification count, and the type places no limit on its range.
 */
package com.alvafen.bus

import com.alvafen.event.Event

class AviOnLocalNotificationsChangeEvent(val aviOnLocalNotificationCount: Int) : Event
