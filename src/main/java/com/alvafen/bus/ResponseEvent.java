/*
 * Bundles the outcome of a change request: the change action, the change response code and the
 * message response code. Each is read back through a getter, and more specific events such as
 * OnDeletedScheduleEvent extend it.
 */
package com.alvafen.bus;

import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.changes.ChangesResponseCode;
import com.alvafen.event.Event;
import com.alvafen.rest.PushChanges;

public class ResponseEvent implements Event {

  private PushChanges.ChangesAction changesAction;
  private ChangesResponseCode changesResponseCode;
  private MessageResponseCode messageResponseCode;

  public PushChanges.ChangesAction getChangesAction() {
    return this.changesAction;
  }

  public ChangesResponseCode getChangesResponseCode() {
    return this.changesResponseCode;
  }

  public MessageResponseCode getMessageResponseCode() {
    return this.messageResponseCode;
  }

  public ResponseEvent(
      PushChanges.ChangesAction changesAction, ChangesResponseCode changesResponseCode,
      MessageResponseCode messageResponseCode) {
    this.changesAction = changesAction;
    this.changesResponseCode = changesResponseCode;
    this.messageResponseCode = messageResponseCode;
  }

  /**
   * Leaves all three fields null, so a subscriber must null-check each getter before using the
   * value.
   */
  public ResponseEvent() {
  }
}
