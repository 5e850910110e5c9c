/*
 * Records a claiming attempt with its status and counts of claimed and unclaimed items, both
 * defaulting to zero, written under lower-case keys.
 */
package com.alvafen.util.analytics

import android.os.Bundle

class ClaimingEvent(
	avionEventStatus: AvionEventStatus,
	val items_claimed: Int = 0,
	val items_not_claimed: Int = 0
) : AvionEvent(status = avionEventStatus, eventName = AvionEvents.CLAIM) {

	override val parameters: Bundle
		get() {
			val bundle = Bundle()
			bundle.putString("status", status.name)
			bundle.putInt("items_claimed", items_claimed)
			bundle.putInt("items_not_claimed", items_not_claimed)
			return bundle
		}
}
