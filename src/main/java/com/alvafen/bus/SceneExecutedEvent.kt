/*
 * Carries a single Boolean named on as a read-only Event.
 */
package com.alvafen.bus

import com.alvafen.event.Event

class SceneExecutedEvent(val on: Boolean): Event
