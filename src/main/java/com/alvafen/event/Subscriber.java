package com.alvafen.event;

/**
 * Marker for everything registered on the event bus. getSource is the sender address a
 * subscriber stands for; only the session gives one.
 */
public interface Subscriber {

    default long getSource() {
        return 0L;
    }
}
