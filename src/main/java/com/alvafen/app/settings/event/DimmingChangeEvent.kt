/*
 * Event carrying a dimming value together with the seek bar's dimming mode.
 */
package com.alvafen.app.settings.event

import com.alvafen.event.Event
import com.alvafen.util.CustomSeekBar

class DimmingChangeEvent (var value: Int,  var mode:CustomSeekBar.DIM_MODE) : Event
