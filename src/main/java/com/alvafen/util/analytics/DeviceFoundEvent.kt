/*
 * Records a found device, always with OK status, storing its manual or automatic trigger under
 * TRIGGER.
 */
package com.alvafen.util.analytics

import android.os.Bundle

class DeviceFoundEvent(
	val trigger: Trigger
) : AvionEvent(AvionEventStatus.OK, AvionEvents.DEVICE_FOUND) {

	override val parameters: Bundle
		get() {
			val bundle = Bundle()
			bundle.putString("TRIGGER", trigger.toString())
			return bundle
		}

	enum class Trigger {
		MANUAL,
		AUTOMATIC
	}
}
