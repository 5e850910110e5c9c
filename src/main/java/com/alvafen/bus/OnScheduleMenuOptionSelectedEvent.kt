/*
 * Pairs a Schedule with a SchedulesListFragment.ScheduleMenuOption as one Event, both read-only.
 */
package com.alvafen.bus

import com.alvafen.app.device.list.SchedulesListFragment
import com.alvafen.domain.schedule.Schedule
import com.alvafen.event.Event

class OnScheduleMenuOptionSelectedEvent(val schedule: Schedule, val option: SchedulesListFragment.ScheduleMenuOption) : Event
