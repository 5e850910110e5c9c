package com.alvafen.event;

/**
 * Marker for everything posted on the event bus.
 */
public interface Event {
}
