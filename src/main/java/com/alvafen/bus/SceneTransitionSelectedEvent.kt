/*
 * Wraps a Scene as a read-only Event payload.
 */
package com.alvafen.bus

import com.alvafen.domain.Scene
import com.alvafen.event.Event

class SceneTransitionSelectedEvent(val scene: Scene) : Event
