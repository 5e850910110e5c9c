/*
 * Carries a HardwareDescriptorable and an isSelected flag as a read-only Event payload.
 */
package com.alvafen.bus

import com.alvafen.domain.HardwareDescriptorable
import com.alvafen.event.Event

class AddNewItemEvent(val hardwareDescriptorable: HardwareDescriptorable, val isSelected: Boolean) : Event
