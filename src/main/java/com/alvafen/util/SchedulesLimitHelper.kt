package com.alvafen.util

import com.alvafen.app.AviOnSession
import com.alvafen.domain.ControllerConfiguration
import com.alvafen.domain.schedule.Schedule
import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.EBean

@EBean
open class SchedulesLimitHelper {

	@Bean
	protected lateinit var session: AviOnSession

	/**
	 * @return a new list containing the schedules with AviIds of 16 or higher.
	 */
	val excessDeviceSchedules: List<Schedule>
		get() {
			val currentLocation = session.currentLocation
			val schedules = currentLocation.schedules
			val out = ArrayList<Schedule>()
			for (schedule in schedules) {
				// Only aviId 16 or higher is kept. The list is rebuilt on every access, so
				// changing it leaves the location's schedules untouched.
				if (schedule.aviId >= 16) out.add(schedule)
			}
			return out
		}

	/**
	 * @return true if any Avi-on sensor is claimed to the current location.
	 */
	fun hasAviOnSensorClaimed(): Boolean {
		val currentLocation = session.currentLocation
		val controllers = currentLocation.controllers
		for (controller in controllers) {
			// Returns on the first sensor found. A location with no controllers gives false.
			if (controller.controllerConfiguration.type === ControllerConfiguration.Type.AVI_ON_SENSOR) return true
		}
		return false
	}

	/**
	 * @return true if any Avi-on sensor has at least one behavior.
	 */
	fun hasAviOnSensorSchedules(): Boolean {
		val currentLocation = session.currentLocation
		val controllers = currentLocation.controllers
		for (controller in controllers) {
			// A sensor counts only when its behaviors list is non-empty. A claimed sensor with no
			// behaviors is skipped.
			if (controller.controllerConfiguration.type === ControllerConfiguration.Type.AVI_ON_SENSOR && !controller.behaviors.isEmpty()) return true
		}
		return false
	}

}
