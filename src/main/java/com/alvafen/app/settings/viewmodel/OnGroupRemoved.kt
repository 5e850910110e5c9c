/*
 * Marker event type with no state, which signals that a group was removed.
 */
package com.alvafen.app.settings.viewmodel

import com.alvafen.event.Event

class OnGroupRemoved : Event
