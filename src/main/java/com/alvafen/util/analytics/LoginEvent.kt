/*
 * Records a login outcome with its status and a required time, which is stored as text exactly as
 * given.
 */
package com.alvafen.util.analytics

import android.os.Bundle

class LoginEvent(
	avionEventStatus: AvionEventStatus,
	val required_time: String
) : AvionEvent(status = avionEventStatus, eventName = AvionEvents.LOGIN) {

	override val parameters: Bundle
		get() {
			val bundle = Bundle()
			bundle.putString("status", status.name)
			bundle.putString("required_time", required_time)
			return bundle
		}
}
