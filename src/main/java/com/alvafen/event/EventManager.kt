package com.alvafen.event

import com.rits.cloning.Immutable
import de.greenrobot.event.EventBus

/**
 * An event bus client
 *
 *  The EventManager is an event bus service that lets services communicate with one another.
 *  A service posts an event for a task it wants another service to do, and that other service listens for the event.
 *  A deep copy of an item keeps the same manager, so the copy posts on the app's bus.
 */
@Immutable
public class EventManager {

    // region local variables
    private val eventBus: EventBus = EventBus.getDefault()
    // endregion


    // region public functions
    public fun cancelEvent(event: Event) {
        eventBus.cancelEventDelivery(event)
    }

    public fun cleanSticky() {
        eventBus.removeAllStickyEvents()
    }

    /**
     * Lookup uses only the passed event's class. The non-null cast throws if nothing comes back.
     */
    public fun getSticky(event: Event): Event {
        return eventBus.getStickyEvent(event.javaClass) as Event
    }

    public fun post(event: Event) {
        eventBus.post(event)
    }

    public fun postSticky(event: Event) {
        eventBus.postSticky(event)
    }

    /**
     * register is called only when isRegistered returns false; unregister only when it returns true.
     */
    public fun register(subscriber: Subscriber) {
        if (!eventBus.isRegistered(subscriber)) {
            eventBus.register(subscriber)
        }
    }

    public fun unregister(subscriber: Subscriber) {
        if (eventBus.isRegistered(subscriber)) {
            eventBus.unregister(subscriber)
        }
    }
    // endregion
}
