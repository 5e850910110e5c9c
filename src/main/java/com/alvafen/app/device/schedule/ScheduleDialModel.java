/*
 * Maps a 24-hour dial onto 96 quarter-hour Time slots, with one labelled main tick per hour shown
 * as its AM/PM hour.
 */
package com.alvafen.app.device.schedule;

import com.alvafen.app.common.dialview.DialModel;
import com.alvafen.domain.schedule.Time;

public class ScheduleDialModel extends DialModel<Time> {

	private static int SLOTS_PER_HOUR = 60 / 15;

	@Override
	protected int getItemsCount() {
		return 24 * SLOTS_PER_HOUR;
	}

	@Override
	protected int mainIndex(final int position) {
		return position * SLOTS_PER_HOUR;
	}

	@Override
	protected Time mainItemAt(int position) {
		return new Time(position, 0);
	}

	@Override
	protected int getMainItemsCount() {
		return 24;
	}

	@Override
	protected String displayItem(Time item) {
		return "" + item.getAmPmHour();
	}

	@Override
	protected int indexFor(Time item) {
		// Example: 13:45 gives 13*4 + 45/15 = 55, and itemAt(55) returns 13:45; 13:50 also gives
		// 55 and so rounds down to 13:45.
		return item.getHour() * SLOTS_PER_HOUR + item.getMinute() / (60 / SLOTS_PER_HOUR);
	}

	@Override
	protected boolean isInRange(Time item) {
		 return item.isDayTime();
	}

	@Override
	protected Time itemAt(int position) {
		return new Time(position / SLOTS_PER_HOUR, (position % SLOTS_PER_HOUR) * (60 / SLOTS_PER_HOUR));
	}

}
