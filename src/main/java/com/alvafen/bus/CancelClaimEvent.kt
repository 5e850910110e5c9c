/*
 * A field-less Event whose type alone carries its meaning.
 */
package com.alvafen.bus

import com.alvafen.event.Event

class CancelClaimEvent : Event
