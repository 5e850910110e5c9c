/*
 * Marker event with no payload; its type alone signals a user-message retry.
 */
package com.alvafen.bus

import com.alvafen.event.Event

class UserMessageRetryEvent : Event
