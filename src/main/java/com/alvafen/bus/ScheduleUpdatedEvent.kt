/*
 * Event signalling a schedule update, built either empty or with a push-changes action plus
 * changes and message response codes passed to ResponseEvent.
 */
package com.alvafen.bus

import com.alvafen.app.ble.response.MessageResponseCode
import com.alvafen.app.changes.ChangesResponseCode
import com.alvafen.rest.PushChanges

class ScheduleUpdatedEvent : ResponseEvent {

    constructor() : super()

    constructor(changesAction: PushChanges.ChangesAction, changesResponseCode: ChangesResponseCode, messageResponseCode: MessageResponseCode) :
            super(changesAction, changesResponseCode, messageResponseCode)
}
