/*
 * Models a sensor schedule for one controller: start and end settings for light sensor and motion
 * sensor modes, with its name and times handed to the Schedule base. Gson uses the @Expose marks
 * when it is set to skip unmarked fields. Construction derives the active days from startWeek
 * through setWeeks. The helpers turn enum choices into combined modes and lowercase string keys.
 * Identity rests on controller and schedule id, not on the mode fields.
 */
package com.alvafen.domain

import com.alvafen.R
import com.alvafen.app.AviOnApplication
import com.alvafen.domain.schedule.Day
import com.alvafen.domain.schedule.Schedule
import com.alvafen.domain.schedule.Time
import com.google.common.collect.Lists
import com.google.common.collect.Sets
import com.google.gson.annotations.Expose

data class Behavior
/**
 * Defaults are evaluated in order, so the name can use the id: id 7 with no name gives "Sensor
 * Schedule #7". The start and end times, 9:00 and 18:00 unless given, go to Schedule along with
 * the id and name.
 */
constructor(@Expose var behaviorId: Long,
            @Expose var behaviorName: String = "Sensor Schedule #$behaviorId",
            @Expose var controllerId: Long = 0,
            @Expose var active: Boolean = false,
            @Expose var startWeek: Week = Week.WEEKDAYS,
            @Expose var startHourMinute: Time = Time(9, 0),
            @Expose var startOperationMode: ALSMSOpMode = ALSMSOpMode.MS,
            @Expose var startALSMode: ALSMode = ALSMode.OFF,
            @Expose var startMSMode: MotionSensorMode = MotionSensorMode.OCCUPANCY,
            @Expose var startOccupancyMode: Set<OccupancyMode> = Sets.newHashSet(OccupancyMode.FULL_DIM_RANGE_FIX_DIM),
            @Expose var endWeek: Week = Week.WEEKDAYS,
            @Expose var endHourMinute: Time = Time(18, 0),
            @Expose var endOperationMode: ALSMSOpMode = ALSMSOpMode.MS,
            @Expose var endALSMode: ALSMode = ALSMode.OFF,
            @Expose var endMSMode: MotionSensorMode = MotionSensorMode.OCCUPANCY,
            @Expose var endOccupancyMode: Set<OccupancyMode> = Sets.newHashSet(OccupancyMode.FULL_DIM_RANGE_FIX_DIM)
) : Schedule(behaviorId, behaviorName, startHourMinute, endHourMinute) {


    /** Set on YE sensor behaviours: which one this is, with its delay and quiet mode settings. */
    @Expose
    var behaviorStatus: BehaviorStatus? = null

    @Expose
    var amountDelay: Int = 0

    @Expose
    var multiplierDelay: Int = 0

    /** In milliseconds (see [YEBehavior.MS_DIMMING_CONVERSION]). */
    @Expose
    var quietModeInitialDuration: Long = 0

    // Values for behaviorStatus; null there means no status is set.
    enum class BehaviorStatus {
        DELAY_ON,
        DELAY_OFF,
        QUIET_MODE
    }

    // Runs after the properties above are set, so startWeek already holds its final constructor
    // value when the days are filled in.
    init {
        setWeeks()
    }

    // Joins the id and the start motion and light mode labels, e.g. id 3 gives "3: " followed by
    // the start motion mode label, " - " and the start light mode label.
    fun getNaming(): String {
        return behaviorId.toString() + ": " + startMSMode.mode + " - " + startALSMode.mode
    }

    // Each single-day value gives a one-element list, and the groups expand to the lists Day
    // returns. Any other Week value gives an empty list, which leaves the schedule with no days.
    fun getDaysFromWeek(week: Week): List<Day> {
        val days = Lists.newArrayList<Day>()
        when (week) {
            Week.MONDAY -> days.add(Day.MONDAY)
            Week.TUESDAY -> days.add(Day.TUESDAY)
            Week.WEDNESDAY -> days.add(Day.WEDNESDAY)
            Week.THURSDAY -> days.add(Day.THURSDAY)
            Week.FRIDAY -> days.add(Day.FRIDAY)
            Week.SATURDAY -> days.add(Day.SATURDAY)
            Week.SUNDAY -> days.add(Day.SUNDAY)
            Week.WEEKDAYS -> days.addAll(Day.weekdays())
            Week.WEEKEND -> days.addAll(Day.weekend())
            Week.EVERY_DAY -> days.addAll(Day.all())
            else -> {
            }
        }
        return days
    }

    // Only startWeek decides the days; endWeek plays no part. Changing startWeek after
    // construction leaves days stale until this is called again.
    fun setWeeks() {
        this.days = getDaysFromWeek(startWeek)
    }

    // Both combined-mode helpers pass their own side's fields to combinedAlsMsMode, so start and
    // end use the same mapping.
    fun combinedEndAlsMsMode(): CombinedALSMSMode {
        return combinedAlsMsMode(this.endALSMode, this.endMSMode)
    }

    fun combinedStartAlsMsMode(): CombinedALSMSMode {
        return combinedAlsMsMode(this.startALSMode, this.startMSMode)
    }

    // Reads the string resource through the application singleton, so it needs the application
    // instance to exist. The format receives the start week description, start time, end week
    // description and end time, in that order.
    fun times(): String {
        return AviOnApplication.getInstance().getString(R.string.behavior_times,
                startWeek.description,
                startHourMinute.toString(),
                endWeek.description,
                endHourMinute.toString())
    }

    // Checks run top to bottom and the first match wins. Any pair that no branch names falls
    // through to ALS_OFF_MS_OFF.
    fun combinedAlsMsMode(alsMode: ALSMode, motionSensorMode: MotionSensorMode): CombinedALSMSMode {
        var mode: CombinedALSMSMode
        if (ALSMode.OPEN_LOOP == alsMode && MotionSensorMode.VACANCY == motionSensorMode) {
            mode = CombinedALSMSMode.ALS_OPEN_LOOP_MS_VACANCY_MODE
        } else if (ALSMode.OPEN_LOOP == alsMode && MotionSensorMode.OCCUPANCY == motionSensorMode) {
            mode = CombinedALSMSMode.ALS_OPEN_LOOP_MS_OCCUPANCY_MODE
        } else if (ALSMode.CLOSED_LOOP == alsMode && MotionSensorMode.VACANCY == motionSensorMode) {
            mode = CombinedALSMSMode.ALS_CLOSED_LOOP_MS_VACANCY_MODE
        } else if (ALSMode.CLOSED_LOOP == alsMode && MotionSensorMode.OCCUPANCY == motionSensorMode) {
            mode = CombinedALSMSMode.ALS_CLOSED_LOOP_MS_OCCUPANCY_MODE
        } else if (ALSMode.OPEN_LOOP == alsMode && (MotionSensorMode.DISABLED_ON == motionSensorMode || MotionSensorMode.DISABLED_ON == motionSensorMode)) {
            mode = CombinedALSMSMode.ALS_OPEN_LOOP_MS_OCCUPANCY_MODE
        } else if (ALSMode.CLOSED_LOOP == alsMode && (MotionSensorMode.DISABLED_ON == motionSensorMode || MotionSensorMode.DISABLED_ON == motionSensorMode)) {
            mode = CombinedALSMSMode.ALS_CLOSED_LOOP_MS_OCCUPANCY_MODE
        } else if (MotionSensorMode.OCCUPANCY == motionSensorMode && ALSMode.OFF == alsMode) {
            mode = CombinedALSMSMode.ALS_CLOSED_LOOP_MS_OCCUPANCY_MODE
        } else if (MotionSensorMode.VACANCY == motionSensorMode && ALSMode.OFF == alsMode) {
            mode = CombinedALSMSMode.ALS_CLOSED_LOOP_MS_VACANCY_MODE
        } else {
            mode = CombinedALSMSMode.ALS_OFF_MS_OFF
        }

        return mode
    }


    // Maps each combined mode to a lowercase key. Anything unlisted falls back to the same key as
    // ALS_OFF_MS_OFF.
    fun getALSMSModeString(mode: CombinedALSMSMode): String {
        var modeString: String
        when (mode) {
            CombinedALSMSMode.ALS_OFF_MS_OFF -> modeString = "als_off_ms_off"
            CombinedALSMSMode.ALS_CLOSED_LOOP_MS_OCCUPANCY_MODE -> modeString = "als_close_ms_occupancy"
            CombinedALSMSMode.ALS_CLOSED_LOOP_MS_VACANCY_MODE -> modeString = "als_close_ms_vacancy"
            CombinedALSMSMode.ALS_OPEN_LOOP_MS_OCCUPANCY_MODE -> modeString = "als_open_ms_occupancy"
            CombinedALSMSMode.ALS_OPEN_LOOP_MS_VACANCY_MODE -> modeString = "als_open_ms_vacancy"
            else -> modeString = "als_off_ms_off"
        }
        return modeString
    }

    // Adds one key per mode in the set's iteration order. With a HashSet, that order is not fixed.
    // An empty set gives an empty list, and modes with no branch are skipped.
    fun getOccupancyModesStrings(occupancyModes: Set<OccupancyMode>): List<String> {
        val stringModes = Lists.newArrayList<String>()
        for (occupancyMode in occupancyModes) {
            when (occupancyMode) {
                OccupancyMode.DAY_TO_NIGHT -> stringModes.add("day_to_night")
                OccupancyMode.NIGHT_TO_DAY -> stringModes.add("night_to_day")
                OccupancyMode.DAY_TO_NIGHT_NIGHT_TO_DAY -> stringModes.add("day_to_night_night_to_day")
                OccupancyMode.LAST_DIMMING_ON -> stringModes.add("last_dim")
                OccupancyMode.FULL_DIM_RANGE_FIX_DIM -> stringModes.add("full_dim")
                OccupancyMode.EMERGENCY_NIGHT -> stringModes.add("emergency")
                OccupancyMode.TD2_ENDLESS -> stringModes.add("td2_endless")
                OccupancyMode.NOT_SET -> stringModes.add("not_set")
                else -> {
                }
            }
        }

        return stringModes
    }

    // Returns "als", "ms" or "als_ms". Any other value is reported as "ms".
    fun getOperationModeString(mode: ALSMSOpMode): String {
        when (mode) {
            ALSMSOpMode.ALS -> return "als"
            ALSMSOpMode.MS -> return "ms"
            ALSMSOpMode.ALS_MS -> return "als_ms"
            else -> return "ms"
        }
    }

    // Two behaviors are the same when they belong to the same controller and share the schedule id
    override fun equals(other: Any?): Boolean {
        if (other !is Behavior) return false
        return controllerId == other.controllerId && aviId == other.aviId
    }

    // Uses only controllerId, which equals also compares. Behaviors that are equal therefore
    // always hash alike, while those on one controller share a bucket.
    override fun hashCode(): Int {
        return controllerId.toInt() + controllerId.hashCode()
    }

}
