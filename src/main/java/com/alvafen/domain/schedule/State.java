package com.alvafen.domain.schedule;

/**
 * Whether a schedule is switched on.
 */
public enum State {
    ON, OFF
}
