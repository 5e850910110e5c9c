/*
 * Marks a ResponseEvent as coming from a schedule deletion so subscribers can tell it apart by
 * type; the no-argument form leaves all three codes null.
 */
package com.alvafen.bus;

import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.changes.ChangesResponseCode;
import com.alvafen.rest.PushChanges;

public final class OnDeletedScheduleEvent extends ResponseEvent {

    public OnDeletedScheduleEvent(PushChanges.ChangesAction changesAction, ChangesResponseCode changesResponseCode, MessageResponseCode messageResponseCode) {
        super(changesAction, changesResponseCode, messageResponseCode);
    }

    public OnDeletedScheduleEvent() {
    }
}
