/*
 * Open, subclassable event reporting a change action for one device id.
 */
package com.alvafen.app.settings.event

import com.alvafen.event.Event
import com.alvafen.rest.PushChanges

open class ItemUpdatedEvent(var action: PushChanges.ChangesAction, var deviceId: Long): Event
