package com.alvafen.event

import de.greenrobot.event.c_2

/**
 * An event bus client
 *
 *  The EventManager is an event bus service that lets services communicate with one another.
 *  A service posts an event for a task it wants another service to do, and that other service listens for the event.
 */
public class EventManager {

    // region local variables
    private val eventBus: c_2 = c_2.c()
    // endregion


    // region public functions
    public fun cancelEvent(event: Event) {
        eventBus.b(event)
    }

    public fun cleanSticky() {
        eventBus.r()
    }

    /**
     * Lookup uses only the passed event's class. The non-null cast throws if nothing comes back.
     */
    public fun getSticky(event: Event): Event {
        return eventBus.e(event.javaClass) as Event
    }

    public fun post(event: Event) {
        eventBus.k(event)
    }

    public fun postSticky(event: Event) {
        eventBus.n(event)
    }

    /**
     * p is called only when i returns false; unregister calls t only when i returns true.
     */
    public fun register(subscriber: Subscriber) {
        if (!eventBus.i(subscriber)) {
            eventBus.p(subscriber)
        }
    }

    public fun unregister(subscriber: Subscriber) {
        if (eventBus.i(subscriber)) {
            eventBus.t(subscriber)
        }
    }
    // endregion
}
