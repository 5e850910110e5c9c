/*
 * An event type that carries no data; its class alone identifies the event.
 */
package com.alvafen.app.group

import com.alvafen.event.Event

class DismissEvent: Event
