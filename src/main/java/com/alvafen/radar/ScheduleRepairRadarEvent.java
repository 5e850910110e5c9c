/*
 * Tracks one schedule repair run for the device with the given MAC address and reports it as a
 * SCHEDULE_REPAIR event. The constructor records the MAC and the start time. During the run,
 * callers add issues and count retries, and finish records the last step and the outcome.
 * getValues adds the retry count and the issue keys to the base values each time it is read, so it
 * reflects the state at that moment.
 */
package com.alvafen.radar;

import com.alvafen.util.DateUtils;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.Sets;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.Map;
import java.util.Set;

public class ScheduleRepairRadarEvent extends RadarEvent {

	/**
	 * Each status and issue carries the string written into the event, which may differ from the
	 * constant name; for example, FAIL is written as FAILURE.
	 */
	public static enum ScheduleRepairStatus {
		SUCCESS("SUCCESS"), FAIL("FAILURE"), NO_ACTION("NO_ACTION");

		private String key;

		private ScheduleRepairStatus(String key) {
			this.key = key;
		}
	}

	public static enum ScheduleRepairIssue {
		CANNOT_CONNECT("CANT_CONNECT"), NO_CLOCK("NO_CLOCK"), BAD_CLOCK("BAD_CLOCK"), CLOCK_NOT_SYNC("CLOCK_NOT_SYNC"), CLOCK_UNREADABLE(
				"COULD_NOT_READ_CLOCK"), CLOCK_NOT_SET("COULD_NOT_SET_CLOCK"), NO_LOCATION("NO_LOCATION"), UNWRITABLE(
				"CANT_WRITE_SCHED"), MISSING("MISSING_SCHED"), WRONG("WRONG_SCHED"), NONE("");

		private String key;

		private ScheduleRepairIssue(String key) {
			this.key = key;
		}
	}

	private static String EVENT_NAME = "SCHEDULE_REPAIR";
	private static String MAC_ADDRESS_KEY = "MAC_ADDRESS";
	private static String TIMESTAMP_KEY = "TIMESTAMP";
	private static String LAST_STEP_KEY = "LAST_STEP";
	private static String RESULT_KEY = "RESULT";
	private static String RETRIES_KEY = "RETRIES";
	private static String ISSUES_KEY = "ISSUES";

	private Integer retries = 0;
	/**
	 * A set, so adding the same issue twice records it once; its iteration order, and so the order
	 * of the reported keys, is not fixed.
	 */
	private Set<ScheduleRepairIssue> issues = Sets.newHashSet();

	public ScheduleRepairRadarEvent(String macAddress) {
		addValue(MAC_ADDRESS_KEY, macAddress);
		addValue(TIMESTAMP_KEY, DateUtils.get().currentDateFormatted("yyyy-MM-dd HH:mm:ssZ"));
	}

	public void addIssue(ScheduleRepairIssue issue) {
		issues.add(issue);
	}

	/**
	 * lastStep must be non-null because toString is called on it.
	 */
	public void finish(Integer lastStep, ScheduleRepairStatus status) {
		addValue(LAST_STEP_KEY, lastStep.toString());
		addValue(RESULT_KEY, status.key);

	}

	@Override
	public String getEventName() {
		return EVENT_NAME;
	}

	/**
	 * Returns a copy, so later addIssue calls do not change it.
	 */
	public ImmutableSet<ScheduleRepairIssue> getIssues() {
		return ImmutableSet.copyOf(issues);
	}

	@Override
	public Map<String, Object> getValues() {
		Map<String, Object> valuesFromSuper = super.getValues();
		valuesFromSuper.put(RETRIES_KEY, retries);
		// Issues are reported as their keys through a Guava view over the set; with no issues, the
		// list holds just the NONE key.
		valuesFromSuper.put(
				ISSUES_KEY,
				!issues.isEmpty() ? Collections2.transform(issues, new Function<ScheduleRepairIssue, String>() {
					@Override
					public String apply(ScheduleRepairIssue input) {
						return input.key;
					}
				}) : Lists.newArrayList(ScheduleRepairIssue.NONE.key));
		return valuesFromSuper;
	}

	public boolean hasIssue(ScheduleRepairIssue issue) {
		return issues.contains(issue);
	}

	public void increaseRetries() {
		retries++;
	}

}
