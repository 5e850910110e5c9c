/*
 * Has no fields, so the Event type itself is the only information sent.
 */
package com.alvafen.bus

import com.alvafen.event.Event

class AviOnLocalNotificationsModifiedEvent : Event
