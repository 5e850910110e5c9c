package com.alvafen.domain.schedule;

/**
 * Whether a schedule is switched on.
 */
public enum State {
    ON, OFF;

    /**
     * The other state.
     */
    public State toggle() {
        return this == ON ? OFF : ON;
    }
}
