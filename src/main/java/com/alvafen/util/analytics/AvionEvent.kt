/*
 * Base for analytics events: a status, a name from AvionEvents, and parameters built by
 * subclasses.
 */
package com.alvafen.util.analytics

import android.os.Bundle

abstract class AvionEvent(
	val status: AvionEventStatus = AvionEventStatus.ERROR,
	private val eventName: AvionEvents
) {
	abstract val parameters: Bundle
	val name: String
		get() = eventName.name
}
