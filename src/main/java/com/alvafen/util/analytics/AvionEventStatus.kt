/*
 * Outcome recorded on an event; AvionEvent defaults to ERROR when none is given.
 */
package com.alvafen.util.analytics

enum class AvionEventStatus {
	OK,
	ERROR
}
