package com.alvafen.domain.schedule;

/**
 * Something that schedules can switch on and off.
 */
public interface Scheduleable {

    boolean hasSchedule();

    ScheduledAction nextScheduledAction();

    boolean hasActiveSchedule();

    Schedule getEffectiveSchedule(Boolean isOn);
}
