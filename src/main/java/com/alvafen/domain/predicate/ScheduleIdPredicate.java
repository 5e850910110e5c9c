/*
 * Guava predicate that accepts a schedule whose getAviId equals the stored id, compared through
 * Long.equals, so the stored id must be non-null.
 */
package com.alvafen.domain.predicate;

import com.alvafen.domain.schedule.Schedule;
import com.google.common.base.Predicate;

public class ScheduleIdPredicate implements Predicate<Schedule> {

	private Long scheduleId;

	public ScheduleIdPredicate(Long scheduleId) {
		this.scheduleId = scheduleId;
	}

	@Override
	public boolean apply(Schedule schedule) {
		return scheduleId.equals(schedule.getAviId());
	}
}
