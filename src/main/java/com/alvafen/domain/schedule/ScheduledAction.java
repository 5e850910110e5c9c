package com.alvafen.domain.schedule;

/**
 * The next thing a schedule does to an item, and when.
 */
public class ScheduledAction {

    public enum Action {
        ON, OFF
    }

    private final Action action;
    private final Time time;

    public ScheduledAction(Action action, Time time) {
        this.action = action;
        this.time = time;
    }

    public Action getAction() {
        return action;
    }

    public Time getTime() {
        return time;
    }
}
