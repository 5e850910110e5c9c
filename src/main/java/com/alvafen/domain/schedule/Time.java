/*
 * Holds a clock time as a 24-hour hour and a minute, and converts it to and from strings, Dates,
 * 12-hour display forms, dial angles and day fractions. Instances are mutable through change and
 * move, while shift and the copy constructors return new objects. Comparisons use minutes since
 * midnight with no wrap past midnight.
 */
package com.alvafen.domain.schedule;

import com.alvafen.util.DateUtils;
import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Time implements Serializable {

    /**
     * Reference times 06:00 and 18:00, matching the bounds isDayTime uses.
     */
    public static Time SUNRISE = new Time(6, 0);
    public static Time SUNSET = new Time(18, 0);
    public static int MINUTES_PER_HOUR = 60;
    public static int HOURS_PER_DAY = 24;
    public static int MINUTES_PER_DAY = HOURS_PER_DAY * MINUTES_PER_HOUR;
    public static String AM = "am";
    public static String PM = "pm";
    @Expose
    private int hour;
    @Expose
    private int minute;

    public Time(int hour, int minute) {
        this.hour = hour;
        this.minute = minute;
    }

    /**
     * Expects "H:M" in 24-hour form; fields after the second are ignored, so "7:05:30" gives 7:05,
     * and text with no colon gives null; non-numeric parts make Integer.parseInt throw
     * NumberFormatException.
     */
    public static Time fromString(String pTime) {
        if (pTime == null || pTime.equals("")) {
            return null;
        }
        String[] timeArr = pTime.split(":");
        if (timeArr.length >= 2) {
            return new Time(Integer.parseInt(timeArr[0]), Integer.parseInt(timeArr[1]));
        }
        return null;
    }

    public static Time timeFromDate(Date pDate) {
        return timeFromDate(pDate, TimeZone.getDefault());
    }

    public static Time timeFromDate(final Date pDate, final TimeZone pTimeZone) {
        final Calendar calendar = DateUtils.get().calendar(pDate);
        // The zone is set before the fields are read so hour and minute reflect pTimeZone rather
        // than the calendar's own zone.
        calendar.setTimeZone(pTimeZone);
        return new Time(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
    }

    public Time(int hour, int minutes, boolean pPm) {
        // Adds 12 for afternoon hours except 12 itself: 1 pm gives 13, 12 pm stays 12.
        this.hour = hour + (pPm && hour != 12 ? 12 : 0);
        this.minute = minutes;
    }

    public Time(final Time time) {
        // The copy wraps the hour into 0..23, so a source hour of 25 becomes 1.
        this.hour = time.hour % HOURS_PER_DAY;
        this.minute = time.minute;
    }

    public Time(Time pTime, int pHoursToAdd) {
        // No wrap is applied here: 22 plus 3 hours gives hour 25.
        this.hour = pTime.hour + pHoursToAdd;
        this.minute = pTime.minute;
    }

    public void change(Time pTime) {
        this.hour = pTime.hour;
        this.minute = pTime.minute;
    }

    public float convertToAngle() {
        // Maps the 24-hour dial with midnight at 180 degrees: 06:00 gives 270, 12:00 gives 360 and
        // 18:00 gives 450.
        return 180.0f + (((float) getHour() + (float) getMinute() / (float) MINUTES_PER_HOUR) * 360f)
                / HOURS_PER_DAY;
    }

    public float convertToProgress(Time pTime) {
        // Gives the fraction of a day from this time forward to pTime; if pTime is not later, the
        // span wraps past midnight, e.g. from 22:00 to 02:30 gives (24 - 22 + 2 + 0.5) / 24 =
        // 0.1875, and equal times give 1.0.
        if (pTime.getHour() > getHour() || (pTime.getHour() == getHour() && pTime.getMinute() > getMinute())) {
            return ((float) (pTime.getHour() - getHour()) + (float) (pTime.getMinute() - getMinute())
                    / (float) MINUTES_PER_HOUR) / HOURS_PER_DAY;
        }
        return ((float) (HOURS_PER_DAY - getHour() + pTime.getHour())
                + (float) (pTime.getMinute() - getMinute()) / (float) MINUTES_PER_HOUR) / HOURS_PER_DAY;
    }

    @Override
    public boolean equals(Object pO) {
        if (pO instanceof Time) {
            Time lTime = (Time) pO;
            return lTime.hour == hour && lTime.minute == minute;
        } else {
            // Non-Time arguments fall back to Object identity comparison.
            return super.equals(pO);
        }
    }

    @Override
    public int hashCode() {
        return hour * 31 + minute;
    }

    public String getAmPm() {
        return hour > 11 ? PM : AM;
    }

    public int getAmPmHour() {
        // Hours 0 and 12 both show as 12, and 13 shows as 1.
        return hour != 12 && hour != 0 ? hour % 12 : 12;
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    public boolean isAfterThat(Time pTime) {
        return this.totalMinutes() > pTime.totalMinutes();
    }

    public boolean isDayTime() {
        // Covers 06:00 inclusive up to 17:59.
        return hour >= 6 && hour < 18;
    }

    public boolean isGreaterThan(Time pTime) {
        return totalMinutes() > pTime.totalMinutes();
    }

    public Time move(int pHoursDiff, int pMinutesDiff) {
        // Changes this object and returns it; the hour wraps and carries one hour when the minutes
        // overflow or underflow, so 23:50 moved by (0, 20) becomes 00:10, and 00:10 moved by (0,
        // -20) becomes 23:50.
        hour = (hour + pHoursDiff) % HOURS_PER_DAY;

        if (minute + pMinutesDiff >= MINUTES_PER_HOUR) {
            hour++;
        }
        else if (minute + pMinutesDiff < 0) {
            hour--;
        }
        // Java's % keeps the sign of the dividend, so a negative hour such as -2 is lifted to 22
        // here.
        if (hour < 0) {
            hour = (hour + HOURS_PER_DAY);
        }
        hour = hour % HOURS_PER_DAY;

        if (minute + pMinutesDiff >= 0) {
            minute = Math.abs((minute + pMinutesDiff) % Time.MINUTES_PER_HOUR);
        }
        else {
            minute = minute + pMinutesDiff + MINUTES_PER_HOUR;
        }
        return this;
    }

    public Time shift(int pDiff) {
        // Returns a new Time leaving this one unchanged: 10:50 shifted by 25 gives 75 minutes,
        // hence 11:15.
        int pMinutes = pDiff + minute;
        int pHour = (hour + pMinutes / MINUTES_PER_HOUR);
        return new Time(pHour % HOURS_PER_DAY, (pMinutes % MINUTES_PER_HOUR));
    }

    public String toLongString() {
        // Zero-padded 12-hour form such as "01:05 pm", while toString gives "1:05 pm" and
        // toTimeString gives "13:05".
        return String.format("%02d:%02d %s", getAmPmHour(), minute, getAmPm());
    }

    @Override
    public String toString() {
        String ampm = getAmPm();
        String hour = "" + getAmPmHour();
        hour += String.format(Locale.getDefault(), ":%02d", minute);
        return hour + " " + ampm;
    }

    public String toTimeString() {
        return String.format("%02d", this.hour) + ":" + String.format("%02d", this.minute);
    }

    public int totalMinutes() {
        // Minutes since midnight, e.g. 13:05 gives 785; isAfterThat and isGreaterThan both compare
        // this value.
        return hour * MINUTES_PER_HOUR + minute;
    }
}
