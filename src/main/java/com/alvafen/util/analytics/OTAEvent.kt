/*
 * Records an OTA outcome with its retry count and error cause. The cause defaults to NONE, and a
 * null cause is stored as a null string.
 */
package com.alvafen.util.analytics

import android.os.Bundle

class OTAEvent(
	avionEventStatus: AvionEventStatus,
	val retry_count: Int,
	val errorCause: OtaErrorCause? = OtaErrorCause.NONE
) : AvionEvent(status = avionEventStatus, eventName = AvionEvents.OTA) {

	override val parameters: Bundle
		get() {
			val bundle = Bundle()
			bundle.putString("status", status.name)
			bundle.putInt("retry_count", retry_count)
			bundle.putString("errorCause", errorCause?.name)
			return bundle
		}
}
