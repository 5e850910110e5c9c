package com.alvafen.bus

import com.alvafen.event.Event

/**
 * The user's credentials were refreshed from the server.
 */
class UpdateCredentialsEvent : Event
