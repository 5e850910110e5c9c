/*
 * Turns a Schedule into two boundary events, a start at its effective start time and an end at its
 * effective end time, sharing the same days and sunset/sunrise settings. Equality treats days as
 * an unordered set and ignores the time whenever the event is tied to sunrise or sunset; the
 * start/end flag takes no part in equality or hashing.
 */
package com.alvafen.domain.schedule;

import com.google.common.collect.Sets;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

public class ScheduleRangeEvent {
    private Set<Day> days;
    private SunsetSunriseType sunset;
    private SunsetSunriseType sunrise;
    private Time time;
    private Boolean startEvent;

    public ScheduleRangeEvent(List<Day> days, SunsetSunriseType sunset, SunsetSunriseType sunrise, Time time,
            Boolean startEvent) {
        // Copying into a HashSet drops duplicate days and makes order irrelevant, which the set
        // comparison in equals relies on.
        this.days = Sets.newHashSet(days);
        this.sunset = sunset;
        this.sunrise = sunrise;
        this.time = time;
        this.startEvent = startEvent;
    }

    public static List<ScheduleRangeEvent> createEvents(final Schedule pSchedule) {
        final List<ScheduleRangeEvent> lEvents = Lists.newArrayList();
        lEvents.add(new ScheduleRangeEvent(pSchedule.getDays(), pSchedule.getSunset(), pSchedule.getSunrise(),
                pSchedule.getEffectiveStartTime(), Boolean.TRUE));
        lEvents.add(new ScheduleRangeEvent(pSchedule.getDays(), pSchedule.getSunset(), pSchedule.getSunrise(),
                pSchedule.getEffectiveEndTime(), Boolean.FALSE));
        return lEvents;
    }

    @Override
    public boolean equals(Object pO) {
        if (this == pO) {
            return true;
        }
        if (pO == null || this.getClass() != pO.getClass()) {
            return false;
        }

        ScheduleRangeEvent lEvent = (ScheduleRangeEvent) pO;
        // An empty symmetric difference means both sets hold exactly the same days, so {MON, TUE}
        // and {TUE, MON} match.
        if (!Sets.symmetricDifference(this.days, lEvent.days).isEmpty()) {
            return false;
        }
        if (this.sunset != lEvent.sunset) {
            return false;
        }
        if (this.sunrise != lEvent.sunrise) {
            return false;
        }
        // Times only matter when the event is tied to neither sunrise nor sunset
        if (!SunsetSunriseType.NONE.equals(sunrise) || !SunsetSunriseType.NONE.equals(sunset)) {
            // For example, two sunset-tied events at 06:00 and 20:00 on the same days compare
            // equal here.
            return true;
        }

        return !(!this.time.equals(lEvent.time));

    }

    @Override
    public int hashCode() {
        int result = days != null ? days.hashCode() : 0;
        result = 31 * result + (sunset != null ? sunset.hashCode() : 0);
        result = 31 * result + (sunrise != null ? sunrise.hashCode() : 0);
        // Time is hashed only when both types are NONE, mirroring equals so that events equal
        // without their time still share a hash code.
        result = 31 * result + (time != null && SunsetSunriseType.NONE.equals(sunrise)
                && SunsetSunriseType.NONE.equals(sunset) ? time.hashCode() : 0);
        return result;
    }
}
