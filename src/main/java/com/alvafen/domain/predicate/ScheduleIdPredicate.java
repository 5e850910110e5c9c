package com.alvafen.domain.predicate;

import com.alvafen.domain.schedule.Schedule;
import com.google.common.base.r;

public class ScheduleIdPredicate implements r<Schedule> {

	private Long scheduleId;

	public ScheduleIdPredicate(Long scheduleId) {
		this.scheduleId = scheduleId;
	}

	@Override
	public boolean apply(Schedule schedule) {
		// There is no null guard, so a null scheduleId or a null schedule throws.
		return scheduleId.equals(schedule.getAviId());
	}
}
