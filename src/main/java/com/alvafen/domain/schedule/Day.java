/*
 * Week days in java.util.Calendar order, Sunday first, with conversion from Calendar day-of-week
 * numbers and from dates. Static helpers build fixed day lists and a week order that starts today,
 * and instance helpers step forward or back with wrap-around. All ordering uses ordinal(), so the
 * declaration order must stay Sunday first to line up with Calendar numbering, where each ordinal
 * is the Calendar number minus one.
 */
package com.alvafen.domain.schedule;

import com.alvafen.util.DateUtils;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Enumeration of week days.
 *
 */
public enum Day {

    SUNDAY("SUN"),
    MONDAY("MON"),
    TUESDAY("TUE"),
    WEDNESDAY("WED"),
    THURSDAY("THU"),
    FRIDAY("FRI"),
    SATURDAY("SAT");

    private Day(String abbv) {
        this.abbreviation = abbv;
    }

    public static Collection<Day> all() {
        return Arrays.asList(Day.values());
    }

    /**
     * The order of the days from current day to last day
     */
    public static List<Day> fromToday() {
        // Days before today go to a second list that is appended at the end, and today is put at
        // index 0. For example, on a Wednesday the result is WED, THU, FRI, SAT, SUN, MON, TUE.
        Day today = Day.valueForDate(new Date());
        List<Day> fromToday = Lists.newArrayList();
        List<Day> toToday = Lists.newArrayList();
        for (Day day : all()) {
            if (today.compareTo(day) == 0)
                fromToday.add(0, day);
            else if (today.compareTo(day) > 0)
                toToday.add(day);
            else
                fromToday.add(day);
        }
        fromToday.addAll(toToday);
        return fromToday;
    }

    public static Day valueForDate(Date date) {
        return valueForDate(DateUtils.get().calendar(date).get(Calendar.DAY_OF_WEEK));
    }

    public static Day valueForYesterday() {
        Calendar calendar = DateUtils.get().calendar();
        calendar.add(Calendar.DATE, -1);
        return valueForDate(calendar.get(Calendar.DAY_OF_WEEK));
    }

    /**
     * Maps Calendar.SUNDAY..SATURDAY (1..7) to the constants; any other number, such as 0 or 8,
     * falls to the default and gives SUNDAY.
     */
    public static Day valueForDate(int dayOfWeek) {
        Day result;
        switch (dayOfWeek) {
            case Calendar.SUNDAY:
                result = SUNDAY;
                break;
            case Calendar.MONDAY:
                result = MONDAY;
                break;
            case Calendar.TUESDAY:
                result = TUESDAY;
                break;
            case Calendar.WEDNESDAY:
                result = WEDNESDAY;
                break;
            case Calendar.THURSDAY:
                result = THURSDAY;
                break;
            case Calendar.FRIDAY:
                result = FRIDAY;
                break;
            case Calendar.SATURDAY:
                result = SATURDAY;
                break;
            default:
                result = SUNDAY;
                break;
        }
        return result;
    }

    public static Collection<Day> weekdays() {
        return Arrays.asList(MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY);
    }

    public static Collection<Day> weekend() {
        return Arrays.asList(SUNDAY, SATURDAY);
    }

    private String abbreviation;

    public String getAbbreviation() {
        return abbreviation;
    }

    /**
     * True when this day comes earlier in the Sunday-first order, with no wrap-around:
     * MONDAY.isAfter(FRIDAY) is true and SATURDAY.isAfter(SUNDAY) is false.
     */
    public boolean isAfter(Day day) {
        return ordinal() < day.ordinal();
    }

    public Day nextDay() {
        int next = ordinal() + 1;
        // Wraps past the last constant, so SATURDAY (ordinal 6) gives 7, which is reset to 0,
        // SUNDAY.
        next = next >= Day.values().length ? 0 : next;
        return Day.values()[next];
    }

    public Day previousDay() {
        int prev = ordinal() - 1;
        // SUNDAY gives -1, which is replaced by SATURDAY's ordinal.
        prev = prev < 0 ? SATURDAY.ordinal() : prev;
        return Day.values()[prev];
    }
}
