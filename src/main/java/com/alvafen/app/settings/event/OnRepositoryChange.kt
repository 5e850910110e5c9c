/*
 * Marker interface that extends Event and declares no members of its own.
 */
package com.alvafen.app.settings.event

import com.alvafen.event.Event

interface OnRepositoryChange : Event
