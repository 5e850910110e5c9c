/*
 * Date and time helpers, reached through a lazily created shared instance from get(), that mix
 * java.util Date/Calendar with the ThreeTen backport. Most methods read the current moment through
 * now() or calendar(), so results depend on the device clock and default time zone at call time.
 * The UTC conversion methods combine a given date or time with the current time or date, read the
 * pair as a UTC instant, and return its local-zone or Date form. Other methods format dates with
 * fixed patterns, measure elapsed time, report the zone offset, and build a Date from the separate
 * date and time replies of the ble responses.
 */
package com.alvafen.util;

import com.alvafen.app.ble.response.ReadDateMessageResponse;
import com.alvafen.app.ble.response.ReadTimeMessageResponse;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.threeten.bp.DateTimeUtils;
import org.threeten.bp.Instant;
import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.LocalTime;
import org.threeten.bp.OffsetDateTime;
import org.threeten.bp.ZoneId;
import org.threeten.bp.ZoneOffset;
import org.threeten.bp.ZonedDateTime;

public class DateUtils {

	/**
	 * With the pattern letter Z the offset is written as four digits with a sign, so a time two
	 * hours ahead of UTC ends in +0200.
	 */
	public final static String AVI_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";
	public final static String RADAR_DATE_FORMAT = "yyyy-MM-dd HH:mm:ssZ";

	/**
	 * These values are counts of minutes, apart from SECONDS_PER_HOUR: DAY is 24 × 60 = 1440,
	 * QUARTER_DAY is 1440 / 4 = 360, and TEN_DAYS is 10 × 1440.
	 */
	public static final int ONE_MINUTE = 1;
	public static final int FIVE_MINUTES = 5;
	public static final int QUARTER_DAY = 360;
	public static final int DAY = 1440;
	public static final int TEN_DAYS = 14400;
	public static final int SECONDS_PER_HOUR = 3600;

	private static DateUtils INSTANCE = null;

	/**
	 * Creates the instance on the first call and returns that same instance on every later call.
	 */
	public static DateUtils get() {
		if (INSTANCE == null) {
			INSTANCE = new DateUtils();
		}

		return INSTANCE;
	}

	public Calendar calendar() {
		return (Calendar) Calendar.getInstance().clone();
	}

	public Calendar calendarNow() {
		Calendar calendar = calendar();
		calendar.setTime(now());

		return calendar;
	}

	/**
	 * The date is paired with the current UTC time of day, so the local date can differ by one
	 * day: at 23:30 UTC in a +02:00 zone the next day is returned.
	 */
	public LocalDate convertFromUTCToLocalDate(int year, int month, int day) {
		ZoneId currentZone = ZoneId.systemDefault();

		LocalDate date = LocalDate.of(year, month, day);
		LocalTime time = LocalTime.now(ZoneOffset.UTC);
		LocalDateTime dateTime = LocalDateTime.of(date, time);

		Instant instant = dateTime.toInstant(ZoneOffset.UTC);
		OffsetDateTime offsetDateTime = OffsetDateTime.ofInstant(instant, currentZone);
		return offsetDateTime.toLocalDate();
	}

	/**
	 * The time is read as UTC on today's local date and then shifted into the default zone, so
	 * 10:00:00 in a +02:00 zone gives 12:00:00.
	 */
	public LocalTime convertFromUTCToLocalTime(int hour, int minute, int second) {
		ZoneId currentZone = ZoneId.systemDefault();

		LocalTime time = LocalTime.of(hour, minute, second);
		LocalDate date = LocalDate.now(currentZone);
		LocalDateTime dateTime = LocalDateTime.of(date, time);

		Instant instant = dateTime.toInstant(ZoneOffset.UTC);
		OffsetDateTime offsetDateTime = OffsetDateTime.ofInstant(instant, currentZone);
		return offsetDateTime.toLocalTime();
	}

	public ZonedDateTime convertToUTC(Date date) {
		return ZonedDateTime.of(
				LocalDateTime.ofInstant(Instant.ofEpochMilli(date.getTime()), ZoneOffset.UTC),
				ZoneOffset.UTC);
	}

	public String currentDateFormatted(String dateFormat) {
		return formatDate(new Date(), dateFormat);
	}

	/**
	 * A new formatter is built on each call, so no SimpleDateFormat instance is shared between
	 * callers. Locale.US keeps the digits and the month and day names in their US form.
	 */
	public String formatDate(Date date, String dateFormat) {
		SimpleDateFormat formatter = new SimpleDateFormat(dateFormat, Locale.US);

		return formatter.format(date);
	}

	public String getCurrentTimeInMillis() {
		Calendar currentTime = calendar();
		currentTime.setTime(now());

		return String.valueOf(currentTime.getTimeInMillis());
	}

	/**
	 * Whole elapsed days plus one, using integer division by 86 400 000 ms. A start 36 hours ago
	 * gives 1 + 1 = 2, and a start at this moment gives 1.
	 */
	public int getDiffDaysInTimeFromToday(Date startDate) {
		long difference = now().getTime() - startDate.getTime();
		return (int) ((difference / (1000*60*60*24)) + 1);
	}

	/**
	 * Returns the difference in hours with the local time
	 * @return hours diff with the local time
	 */
	public int getHourOffsetInUTC() {
		ZonedDateTime localDateTime = ZonedDateTime.now(ZoneId.systemDefault());
		// The sign is flipped, so a +02:00 zone (7200 s) gives -2. Hours are truncated, so +05:30
		// gives -5.
		return -((int) TimeUnit.SECONDS.toHours(localDateTime.getOffset().getTotalSeconds()));
	}

	/**
	 * Returns the difference in minutes with the local time
	 * @return minutes diff with the local time
	 */
	public int getMinuteOffsetInUTC() {
		ZonedDateTime localDateTime = ZonedDateTime.now(ZoneId.systemDefault());
		int offsetInMins = (int) TimeUnit.SECONDS.toMinutes(localDateTime.getOffset().getTotalSeconds());
		// Only the minutes left over past whole hours are returned, sign flipped: +05:30 is 330
		// minutes, 330 % 60 = 30, and the result is -30. For -03:30 the result is 30.
		return - (offsetInMins % 60);
	}

	public Date getUnifiedDateFromMessageResponses(ReadDateMessageResponse readDateMessageResponse, ReadTimeMessageResponse readTimeMessageResponse) {
		Calendar calendarOfDay = Calendar.getInstance();
		// Calendar treats the month as zero-based (0 = January). The millisecond field keeps the
		// value from the current time, because set does not clear it.
		calendarOfDay.set(readDateMessageResponse.getYear(),
				readDateMessageResponse.getMonth(),
				readDateMessageResponse.getDay(),
				readTimeMessageResponse.getHour(),
				readTimeMessageResponse.getMinutes(),
				readTimeMessageResponse.getSeconds());

		return calendarOfDay.getTime();
	}

	public boolean isFromMondayToThursday() {
		Calendar calendar = calendar();
		calendar.setTime(now());
		return calendar.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY ||
				calendar.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY ||
				calendar.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY ||
				calendar.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY;
	}

	public Boolean isTimeElapsedMinutes(Date date, int elapsedTime) {
		Calendar timeToCheck = calendar(date);
		timeToCheck.add(Calendar.MINUTE, elapsedTime);

		// The check uses strict before, so a date of 10:00 with 5 minutes gives false at exactly
		// 10:05:00 and true from 10:05:00.001.
		return timeToCheck.getTime().before(new Date());
	}

	public Boolean isTimeElapsedSeconds(Date date, int elapsedTime) {
		Calendar timeToCheck = calendar(date);
		timeToCheck.add(Calendar.SECOND, elapsedTime);

		return timeToCheck.getTime().before(new Date());
	}

	public Date now() {
		return new Date();
	}

	public Calendar calendar(Date date) {
		Calendar calendar = calendar();
		calendar.setTime(date);

		return calendar;
	}

	/**
	 * Only the year, month and day of utcDate are used, and the current UTC time of day takes the
	 * place of its time fields.
	 */
	public Date convertFromUTCToLocalDate(LocalDateTime utcDate) {
		ZoneId currentZone = ZoneId.systemDefault();

		LocalDate date = LocalDate.of(utcDate.getYear(), utcDate.getMonthValue(), utcDate.getDayOfMonth());
		LocalTime time = LocalTime.now(ZoneId.of("UTC"));
		LocalDateTime dateTime = LocalDateTime.of(date, time);

		Instant instant = dateTime.toInstant(ZoneOffset.UTC);
		return DateTimeUtils.toDate(instant);
	}

	/**
	 * Only the time fields of utcDate are kept, and they are placed on today's UTC date.
	 */
	public Date convertFromUTCToLocalTime(LocalDateTime utcDate) {
		ZoneId currentZone = ZoneId.systemDefault();

		LocalTime time = LocalTime.of(utcDate.getHour(), utcDate.getMinute(), utcDate.getSecond());
		LocalDate date = LocalDate.now(ZoneId.of("UTC"));
		LocalDateTime dateTime = LocalDateTime.of(date, time);

		Instant instant = dateTime.toInstant(ZoneOffset.UTC);
		return DateTimeUtils.toDate(instant);
	}

}
