/*
 * Holds one month's sunrise and sunset as Time values, with the month numbered 1 to 12. The first
 * constructor takes both times from Date values in the device time zone. The second rebuilds an
 * existing entry's clock times on day 1 of the current month and passes them to Time.timeFromDate
 * with a given zone.
 */
package com.alvafen.app.LocationService;

import com.alvafen.domain.schedule.Time;
import com.alvafen.util.DateUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class SunConfiguration {
    private int month;
    private Time sunrise;
    private Time sunset;

    public SunConfiguration(Date sunrise, Date sunset, int month) {
        this.sunrise = Time.timeFromDate(sunrise, TimeZone.getDefault());
        this.sunset = Time.timeFromDate(sunset, TimeZone.getDefault());
        this.month = month;
    }

    public int getMonth() {
        return month;
    }

    public Time getSunrise() {
        return sunrise;
    }

    public Time getSunset() {
        return sunset;
    }

    /**
     * Throws ParseException if a built string fails to parse. month becomes the current month, not
     * the source entry's month. Example: a sunrise at hour 7, minute 5 produces the text "1-" +
     * month + "-" + year + " 7:5".
     */
    public SunConfiguration(SunConfiguration sunConfiguration, TimeZone timeZone) throws ParseException {
        DateFormat dateFormat = new SimpleDateFormat("dd-MM-yy HH:mm");
        Calendar now = DateUtils.get().calendarNow();
        int year = now.get(Calendar.YEAR);
        int month = now.get(Calendar.MONTH) + 1;

        Date allday = dateFormat.parse("1-" + month + "-" + year + " " + sunConfiguration.getSunrise().getHour() + ":" + sunConfiguration.getSunrise().getMinute());
        Date allnight = dateFormat.parse("1-" + month + "-" + year + " " + sunConfiguration.getSunset().getHour() + ":" + sunConfiguration.getSunset().getMinute());
        this.sunrise = Time.timeFromDate(allday, timeZone);
        this.sunset = Time.timeFromDate(allnight, timeZone);
        this.month = month;
    }
}
