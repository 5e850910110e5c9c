/*
 * Carries an isActive flag and a DrawerItem, and unlike the flag, the item can be reassigned
 * later.
 */
package com.alvafen.bus

import com.alvafen.app.device.DrawerItem
import com.alvafen.event.Event

class DrawerSwitchEvent(val isActive: Boolean, var item: DrawerItem) : Event
