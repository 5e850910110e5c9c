/*
 * Models a timed rule that switches a set of operable items on chosen week days, where the start
 * or end time may be replaced by the location's sunrise or sunset. The effective start and end
 * getters resolve those sun options, and everything time-based uses them: the active check, the
 * minute count to the next run, labels, period equality and the hash. State changes go through
 * changeState, which notifies registered observers only on a real change. Adding or removing items
 * keeps both sides linked through addSchedule/removeSchedule, and with subsumption it drops
 * devices or scene members that a group or scene already covers.
 */
package com.alvafen.domain.schedule;

import android.annotation.SuppressLint;
import android.content.res.Resources;

import com.alvafen.R;
import com.alvafen.app.LocationService.SunConfiguration;
import com.alvafen.domain.Device;
import com.alvafen.domain.Entity;
import com.alvafen.domain.Group;
import com.alvafen.domain.Item;
import com.alvafen.domain.ItemStateObservable;
import com.alvafen.domain.ItemStateObserver;
import com.alvafen.domain.Location;
import com.alvafen.domain.OperableItem;
import com.alvafen.domain.Scene;
import com.alvafen.util.DateUtils;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.collect.Lists;
import com.google.gson.annotations.Expose;
import com.rits.cloning.Cloner;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class Schedule extends Entity implements Serializable, ItemStateObservable {

	private static final int DEFAULT_OFFSET = 4; //Default distance between start and end

	public static final int HOURS = 24; //24 hours
	public static final int MINUTES = 60;
	public static final int MIN_INTERVAL = 15; //Minimum interval between start and end

	//Long code to don't use this schedule to send the dim value
	public static final long LAST_VALUE = -1l;

	@Expose
	protected Time startTime;
	@Expose
	protected Time endTime;
	@Expose
	protected String name;
	@Expose
	protected List<Day> days;
	@Expose
	protected State state;
	@Expose
	protected SunsetSunriseType sunrise;
	@Expose
	protected SunsetSunriseType sunset;
	@Expose
	protected OnOffMode onOffMode = OnOffMode.ONOFF;
	/**
	 * Defaults to the LAST_VALUE sentinel, and getDimValue also returns that sentinel for null, so
	 * callers of the getter never see null.
	 */
	@Expose
	protected Long dimValue = LAST_VALUE;

	private List<OperableItem> operableItems = Lists.newArrayList();

	/**
	 * Needed for sun times and, in one constructor, for the next id; getSunriseTime and
	 * getSunsetTime dereference it without a null check.
	 */
	protected Location location;

	/**
	 * Keyed by the observer's class hash code, so a second observer of the same class replaces the
	 * first.
	 */
	private Map<Integer, ItemStateObserver> stateObservers = Maps.newHashMap();

	public Schedule(long scheduleId, String scheduleName) {
		super(scheduleId);
		// initialize runs before the name is assigned, so its empty default is overwritten; start
		// and end stay null, so hasValidTiming is false until they are set.
		initialize();
		this.name = scheduleName;
	}

	public Schedule(long scheduleId, String scheduleName, Time start, Time end) {
		this(scheduleId, scheduleName);
		// Stores the given Time objects by reference, whereas setTiming copies them when the
		// fields are still null.
		this.startTime = start;
		this.endTime = end;
	}

	public Schedule(Time start, Time end, Location location) {
		this(location.getNextScheduleId(), start, end, location);
	}

	public Schedule(long aviId, Time start, Time end, Location location) {
		super(aviId);
		// Both times are still null here, so setTiming makes new copies; initialize afterwards
		// resets only the name, days and state and leaves the times alone.
		setTiming(start, end);
		this.location = location;
		initialize();
	}

	public static Schedule createDefault(Location location) {
		int minutes;
		Time now = Time.timeFromDate(DateUtils.get().now());
		int minute = now.getMinute();
		// Rounds the current minute to the nearest 15: 10:52 gives 52/15 = 3.47, rounded to 3, so
		// 45 and a start of 10:45; 10:53 gives 3.53, rounded to 4, so 60, which moves the start to
		// 11:00.
		minutes = Math.round(minute / (float) Schedule.MIN_INTERVAL) * Schedule.MIN_INTERVAL;
		Time start;
		if (minutes >= Schedule.MINUTES)
			start = new Time(now.getHour() + 1, 0);
		else
			start = new Time(now.getHour(), minutes);
		return new Schedule(start, new Time(start, Schedule.DEFAULT_OFFSET), location);
	}

	private Date getNextDateToExecute(Boolean end) {
		int minutesToExecute = minutesToExecute(end);
		// Converts the minute count to milliseconds and adds it to the current time from
		// DateUtils.
		Long timeStamp = DateUtils.get().now().getTime() + (60 * 1000 * minutesToExecute);
		return new Date(timeStamp);
	}

	private boolean hasSunsetSurise(SunsetSunriseType sunsetSunriseType) {
		// Calls equals on the argument, so null sun fields simply give false.
		return sunsetSunriseType.equals(getSunrise()) || sunsetSunriseType.equals(getSunset());
	}

	public void addOperableItem(OperableItem operableItem) {
		addOperableItem(operableItem, true);
	}

	public void addStateObserver(ItemStateObserver stateObserver) {
		if (stateObservers == null) {
			stateObservers = Maps.newHashMap();
		}
		// Creates the map lazily, then replaces any earlier observer of the same class.
		stateObservers.put(stateObserver.getClass().hashCode(), stateObserver);
	}

	void changeState(State state) {
		// Observers are told only when the state really changes, so calling on() twice sends one
		// notification.
		if (this.state != state) {
			this.state = state;
			notifyStateChange();
		}
	}

	public void clearStateObservers() {
		if (stateObservers == null) {
			stateObservers = Maps.newHashMap();
		} else {
			stateObservers.clear();
		}
	}

	public void clearTiming() {
		endTime = null;
		startTime = null;
	}

	public Schedule copy() {
		// The four-argument constructor copies the times through setTiming; the days go into the
		// copy's own list, and the item list is a new list of the same item objects. Observers are
		// not copied, and the items are not linked back through addSchedule.
		Schedule copy = new Schedule(getAviId(), startTime, endTime, location);
		copy.setName(name);
		copy.state = state;
		copy.setDays(days);
		copy.setSunrise(sunrise);
		copy.setSunset(sunset);
		copy.setOnOffMode(onOffMode);
		copy.setDimValue(dimValue);
		if (operableItems == null) {
			operableItems = Lists.newArrayList();
		}
		copy.setOperableItems(Lists.newArrayList(operableItems));
		return copy;
	}

	public Schedule copySchedule(Schedule schedule) {
		// Deep-clones the argument with Cloner, not this schedule.
		return new Cloner().deepClone(schedule);
	}

    public boolean equalsPeriod(Schedule schedule) {
        // Requires equal effective times, day count, mode and dim value, then checks that each of
        // the other schedule's days is in this list.
        if(
                this.getEffectiveStartTime().equals(schedule.getEffectiveStartTime()) &&
                this.getEffectiveEndTime().equals(schedule.getEffectiveEndTime()) &&
                schedule.getDays().size() == this.getDays().size() &&
                this.onOffMode.equals(schedule.getOnOffMode()) &&
                this.getDimValue().equals(schedule.dimValue)
        ) {
            for (Day day : schedule.getDays()) {
                if(!this.getDays().contains(day)){
                    return false;
                }
            }
        } else return false;
        return true;
    }

	public List<Day> getDays() {
		return days;
	}

	public Long getDimValue() {
		return dimValue != null ? dimValue : LAST_VALUE;
	}

	public Time getEffectiveEndTime() {
		Time effectiveEndTime = endTime;
		// A sunrise end takes precedence over a sunset end; with neither, the stored endTime is
		// used, even if it is null.
		if (SunsetSunriseType.END.equals(sunrise)) {
			effectiveEndTime = getSunriseTime();
		} else if (SunsetSunriseType.END.equals(sunset)) {
			effectiveEndTime = getSunsetTime();
		}
		return effectiveEndTime;
	}

	public Time getEffectiveStartTime() {
		Time effectiveStartTime = startTime;
		// Same precedence as the end: sunrise START first, then sunset START, else the stored
		// startTime.
		if (SunsetSunriseType.START.equals(sunrise)) {
			effectiveStartTime = getSunriseTime();
		} else if (SunsetSunriseType.START.equals(sunset)) {
			effectiveStartTime = getSunsetTime();
		}
		return effectiveStartTime;
	}

	public Location getLocation() {
		return location;
	}

	public String getName() {
		return name;
	}

	public Date getNextEndDate() {
		return getNextDateToExecute(true);
	}

	public Date getNextStartDate() {
		return getNextDateToExecute(false);
	}

	public OnOffMode getOnOffMode() {
		return onOffMode;
	}

	/**
	 * Operable item handling
	 *
	 * @return the operable items list
	 */
	public List<OperableItem> getOperableItems() {
		return operableItems;
	}

	public SunsetSunriseType getSunrise() {
		return sunrise;
	}

	protected Time getSunriseTime() {
		Time sunriseTime = Time.SUNRISE;

		// Falls back to the Time.SUNRISE constant when the location has no configuration for today
		// in the device's default time zone.
		SunConfiguration sunConfiguration = location.getSunConfigurationForToday(TimeZone.getDefault());
		if (sunConfiguration != null) {
			sunriseTime = sunConfiguration.getSunrise();
		}
		return sunriseTime;
	}

	public SunsetSunriseType getSunset() {
		return sunset;
	}

	protected Time getSunsetTime() {
		Time sunsetTime = Time.SUNSET;
		SunConfiguration sunConfiguration = location.getSunConfigurationForToday(TimeZone.getDefault());
		if (sunConfiguration != null) {
			sunsetTime = sunConfiguration.getSunset();
		}
		return sunsetTime;
	}

	@SuppressLint("DefaultLocale")
	public CharSequence getTimeLabel(Resources resources,boolean shortLabel) {
		String startLabel;
		String endLabel;
		String timingTemplate = resources.getString(R.string.valid_time_legend);

		// Without both times set, the set-time legend is returned as is and no sun or mode text is
		// used.
		if (hasValidTiming()) {
			startLabel = getEffectiveStartTime().toLongString();
			endLabel = getEffectiveEndTime().toLongString();
		} else {
			timingTemplate = resources.getString(R.string.set_time_legend);
			return timingTemplate;
		}
		// A sunrise set to START replaces the start text; any other non-NONE value replaces the
		// end text. Sunset is handled the same way and is applied after sunrise.
		if (isSunrise()) {
			if (SunsetSunriseType.START.equals(getSunrise())) {
				startLabel = resources.getString(R.string.sunrise);
			} else {
				endLabel = resources.getString(R.string.sunrise);
			}
		}
		if (isSunset()) {
			if (SunsetSunriseType.START.equals(getSunset())) {
				startLabel = resources.getString(R.string.sunset);
			} else {
				endLabel = resources.getString(R.string.sunset);
			}
		}
		String label;
		// ON and OFF modes both show only the start label; only ONOFF fills the two-value template
		// with start and end.
		if (OnOffMode.ON.equals(onOffMode)) {
			label = String.format(resources.getString(R.string.on_at), startLabel.toLowerCase());
		} else if (OnOffMode.OFF.equals(onOffMode)) {
			label = String.format(resources.getString(R.string.off_at), startLabel.toLowerCase());
		} else {
			label = String.format(timingTemplate, startLabel.toLowerCase(), endLabel.toLowerCase());
		}
		return label;
	}

	public boolean hasSunsetSunriseStart() {
		return hasSunsetSurise(SunsetSunriseType.START);
	}

	public boolean hasSunsetSuriseEnd() {
		return hasSunsetSurise(SunsetSunriseType.END);
	}

    public boolean hasValidTiming() {
        return startTime != null && endTime != null;
    }

    @Override
	public int hashCode() {
		// Example: 08:30 to 18:00 gives 8+30+18+0 = 56; days MON and WED (ordinals 1+3 = 4) give
		// 224; ONOFF adds 0, and the default dim value -1 has Long hash 0. A SUNDAY-only list (sum
		// 0) leaves the sum unmultiplied. Name and effective times must be non-null.
		int result = getEffectiveStartTime().getHour() + getEffectiveStartTime().getMinute() +
				getEffectiveEndTime().getHour() + getEffectiveEndTime().getMinute();
		int daysSum = 0;
		for (Day day : getDays()) {
			daysSum += day.ordinal();
		}
		if(daysSum > 0){
			result *= daysSum;
		}
		if (onOffMode != null) {
			result += onOffMode.ordinal();
		}
		if (dimValue != null) {
			result += dimValue.hashCode();
		}
		result += name.hashCode();
		return result;
	}

	public void initOperableItems() {
		// Replaces the list without calling removeSchedule on the items it held.
		operableItems = Lists.newArrayList();
	}

	public void initialize() {
		// Leaves the times, sun options, mode and dim value untouched.
		name = "";
		days = Lists.newArrayList();
		state = State.OFF;
	}

	public boolean isActive() {
		boolean isValid = isOn() && isValid();
		if (isValid) {
			// Reads the time from new Date(), while yesterday comes from DateUtils through
			// Day.valueForYesterday.
			Date date = new Date();
			Day day = Day.valueForDate(date);
			Day yesterday = Day.valueForYesterday();
			Time now = Time.timeFromDate(date);
			// For 22:00 to 06:00, totalDiff is 360 - 1320 = -960. At 23:00, diff is 60, so today
			// must be listed; at 03:00, diff is negative, so yesterday must be listed and both
			// times must be later than now. Equal start and end also take the overnight branches,
			// and a diff of 0 there is inactive.
			int totalDiff = getEffectiveEndTime().totalMinutes() - getEffectiveStartTime().totalMinutes();
			int diff = now.totalMinutes() - getEffectiveStartTime().totalMinutes();
			if(totalDiff > 0) {//The time is in the same day
				isValid = days.contains(day) && now.isGreaterThan(getEffectiveStartTime()) && getEffectiveEndTime().isGreaterThan(now);
			} else if(diff > 0) {//The time is grater than the start time
				isValid = days.contains(day) && now.isGreaterThan(getEffectiveStartTime()) && now.isGreaterThan(getEffectiveEndTime());
			} else if(diff < 0) {//The time is less than the end time
				isValid = days.contains(yesterday) && getEffectiveStartTime().isGreaterThan(now) && getEffectiveEndTime().isGreaterThan(now);
			} else {
                isValid = false;
            }
		}
		return isValid;
	}

    public boolean isAllDays() {
        // List.equals is order-sensitive, so the days must be stored in SUNDAY..SATURDAY order;
        // isWeekdays and isWeekend likewise need exactly the order their helpers return.
        return Day.all().equals(days);
    }

	public boolean isDayLight() {
		return SunsetSunriseType.START.equals(sunrise) && SunsetSunriseType.END.equals(sunset);
	}

	public boolean isMoonLight() {
		return SunsetSunriseType.START.equals(sunset) && SunsetSunriseType.END.equals(sunrise);
	}

	public boolean isOn() {
		return State.ON.equals(state);
	}

	public boolean isSunrise() {
		// Both null and NONE count as having no sunrise.
		return !SunsetSunriseType.NONE.equals(sunrise) && sunrise != null;
	}

	public boolean isSunriseSunset() {
		return isSunrise() || isSunset();
	}

	public boolean isSunset() {
		return !SunsetSunriseType.NONE.equals(sunset) && sunset != null;
	}

	public boolean isSunsetSunrise() {
		// Looks only at whether sunrise supplies the start; sunset is ignored.
		return SunsetSunriseType.START.equals(sunrise);
	}

	public Boolean isTwoDaysSchedule() {
		// True when the effective start is after the effective end, as in 22:00 to 06:00, so the
		// end falls on the next day.
		return getEffectiveStartTime().isGreaterThan(getEffectiveEndTime());
	}

	public boolean isValid() {
		// Both times must be set and at least one day chosen.
		return hasValidTiming() && days != null && !days.isEmpty();
	}

	public boolean isWeekdays() {
		return Day.weekdays().equals(days);
	}

	public boolean isWeekend() {
		return Day.weekend().equals(days);
	}

	public int minutesToExecute(Boolean end) {
		int result = Integer.MAX_VALUE;
		// ONOFF allows both edges; ON mode counts only starts and OFF mode only ends; otherwise
		// the result stays Integer.MAX_VALUE, as it does when no day is listed.
		boolean minutesNotAvailable = (!Schedule.OnOffMode.ONOFF.equals(this.getOnOffMode()) &&
				!(end && Schedule.OnOffMode.OFF.equals(this.getOnOffMode())) &&
				!(!end && Schedule.OnOffMode.ON.equals(this.getOnOffMode())));
		if (!minutesNotAvailable) {
			int currentDayNumber = DateUtils.get().calendar().get(Calendar.DAY_OF_WEEK);
			Time currentTime = Time.timeFromDate(DateUtils.get().now());
			Day currentDay = Day.valueForDate(currentDayNumber);
			// Loops over Calendar numbers 1..7 and keeps the smallest number of minutes among the
			// listed days.
			for (int dayNumber = 1; dayNumber <= 7; dayNumber++) {
				Day evaluatedDay = Day.valueForDate(dayNumber);
				int minutes;
				if (days.contains(evaluatedDay)) {
					int dayMinutes;
					//Minutes from the current day to the evaluated day
					if (currentDay.isAfter(evaluatedDay)) {
						dayMinutes = (dayNumber - currentDayNumber) * Time.MINUTES_PER_DAY;
					} else if (!evaluatedDay.equals(currentDay)) {
						dayMinutes = (7 - (currentDayNumber - dayNumber)) * Time.MINUTES_PER_DAY;
					} else {
						dayMinutes = 0;
					}
					if (end) {
						if (this.isTwoDaysSchedule()) {
							dayMinutes += Time.MINUTES_PER_DAY;
						}
						if (getEffectiveEndTime().isGreaterThan(currentTime)) {
							minutes = dayMinutes + (getEffectiveEndTime().totalMinutes() - currentTime.totalMinutes());
						} else {
							// Equivalent to adding the negative gap; if the total is negative, the
							// time has already passed and a week is added. Wednesday 14:00 with a
							// Wednesday-only start at 09:00 gives -300 + 10080 = 9780.
							minutes = dayMinutes - (currentTime.totalMinutes() - getEffectiveEndTime().totalMinutes());
						}
					} else {
						if (getEffectiveStartTime().isGreaterThan(currentTime)) {
							minutes = dayMinutes + (getEffectiveStartTime().totalMinutes() - currentTime.totalMinutes());
						} else {
							minutes = dayMinutes - (currentTime.totalMinutes() - getEffectiveStartTime().totalMinutes());
						}
					}
					if (minutes < 0) {
						minutes += (7 * Time.MINUTES_PER_DAY);
					}
				} else {
					minutes = Integer.MAX_VALUE;
				}
				// Covers an overnight run that began yesterday and has not ended: for Monday-only
				// 22:00 to 06:00 at Tuesday 03:00, Tuesday's previous day Monday is yesterday and
				// listed, so the result is 360 - 180 = 180 minutes.
				if (end && isTwoDaysSchedule()) {
					Day day;
					if (dayNumber == 1) {
						// The day before Sunday (1) is Saturday (7).
						day = Day.valueForDate(7);
					} else {
						day = Day.valueForDate(dayNumber - 1);
					}
					if (days.contains(day) && Day.valueForYesterday().equals(day) && getEffectiveEndTime().isGreaterThan(currentTime)) {
						minutes = getEffectiveEndTime().totalMinutes() - currentTime.totalMinutes();
					}
				}
				if (minutes < result) {
					result = minutes;
				}
			}
		}
		return result;
	}

	/**
	 * Notify when state changed.
	 */
	protected void notifyStateChange() {
		if (stateObservers == null) {
			stateObservers = Maps.newHashMap();
		}
		// Iterates the live map values, with no copy taken.
		for (ItemStateObserver observer : stateObservers.values()) {
			observer.onStateChanged(this);
		}
	}

	public void off() {
		changeState(State.OFF);
	}

	public void on() {
		changeState(State.ON);
	}

	/**
	 * Get the list of Devices affected by the schedule.
	 */
	public Set<Device> physicalDevices() {
		// Merges the devices of all items into one set, so a device reached through several items
		// appears once, as far as Device equality goes.
		Set<Device> devices = Sets.newHashSet();
		for (OperableItem item : operableItems) {
			devices.addAll(item.physicalDevices());
		}
		return devices;
	}

	public void removeOperableItem(OperableItem operableItem) {
		removeOperableItem(operableItem, true);
	}

	public void removeStateObserver(ItemStateObserver stateObserver) {
		// Removes whichever observer of the same class is registered, which need not be this
		// instance.
		stateObservers.remove(stateObserver.getClass().hashCode());
	}

	public void setDays(Collection<Day> theDays) {
		// Copies into the existing list rather than keeping the caller's collection.
		days.clear();
		days.addAll(theDays);
	}

	public void setDimValue(Long dimValue) {
		this.dimValue = dimValue;
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setOnOffMode(OnOffMode theOnOffMode) {
		this.onOffMode = theOnOffMode;
	}

	public void setOperableItems(List<OperableItem> operableItems) {
		// Keeps the given list and does not call addSchedule on its items, unlike addOperableItem.
		this.operableItems = operableItems;
	}

	public void setSunrise(SunsetSunriseType theSunrise) {
		this.sunrise = theSunrise;
	}

	public void setSunset(SunsetSunriseType theSunset) {
		this.sunset = theSunset;
	}

	public void setTiming(Time newStart, Time newEnd) {
		if (this.startTime == null) { //Do copy for safe
			this.startTime = new Time(newStart);
		} else {
			// Once the times exist, the existing Time objects are updated through change() and not
			// replaced, so any other holder of the same objects sees the new values.
			this.startTime.change(newStart);
		}

		if (this.endTime == null) { //Do copy for safe
			this.endTime = new Time(newEnd);
		} else {
			this.endTime.change(newEnd);
		}
	}

	@Override
	public String toString() {
		if (startTime == null || endTime == null) {
			return "No time set";
		} else {

			// A sunrise START wins over a sunset START; a name of Garden with sunset start and a
			// fixed end gives "Garden: sunset to " followed by the end time's text.
			String s = SunsetSunriseType.START.equals(sunrise) ? "sunrise" : SunsetSunriseType.START.equals(sunset) ? "sunset" : startTime.toString();
			String e = SunsetSunriseType.END.equals(sunrise) ? "sunrise" : SunsetSunriseType.END.equals(sunset) ? "sunset" : endTime.toString();
			return name + ": " + s + " to " + e;
		}
	}

	public void toggle() {
		// Needs a non-null state, which initialize always sets.
		changeState(state.toggle());
	}

	/**
	 * Add an operable item applying subsumption.
	 *
	 * @param operableItem the item to add
	 * @param subsume      if true, remove overlapping items from ancestors' tree.
	 */
	public void addOperableItem(OperableItem operableItem, boolean subsume) {
		if (operableItems == null) {
			operableItems = Lists.newArrayList();
		}
		// The back-link is made even when the item is already listed; the contains check keeps the
		// list free of duplicates.
		operableItem.addSchedule(this);
		if (!operableItems.contains(operableItem)) {
			operableItems.add(operableItem);
		}
		if (subsume) {
			// Adding a group drops its devices from this schedule, and removeOperableItem also
			// unlinks them. Adding a scene drops each member and, for group members, the group's
			// devices.
			if (operableItem.getTypeTag().equals(Item.Tag.GROUP)) {
				Group group = (Group) operableItem;
				for (Device device : group.getDevices()) {
					this.removeOperableItem(device, true);
				}
			} else if (operableItem.getTypeTag().equals(Item.Tag.SCENE)) {
				Scene scene = (Scene) operableItem;
				for (OperableItem item : scene.getMembersItem()) {
					this.removeOperableItem(item, true);
					if (item.getTypeTag().equals(Item.Tag.GROUP)) {
						Group group = (Group) item;
						for (Device device : group.getDevices()) {
							this.removeOperableItem(device, true);
						}
					} else {
						this.removeOperableItem(item, true);
					}
				}
			}
		}
	}

	/**
	 * Remove the item and each ancestor in the tree. This is subsumption in the context of removal.
	 *
	 * @param operableItem the item to remove
	 * @param subsume      if true, also remove the items it contains.
	 */
	public void removeOperableItem(OperableItem operableItem, boolean subsume) {
		if (operableItems == null) {
			// With no list, the method returns without unlinking the item.
			return;
		}

		operableItem.removeSchedule(this);

		if (operableItems.contains(operableItem)) {
			operableItems.remove(operableItem);
		}
		if (subsume) {
			// Removal cascades downward: a group takes its devices with it, and a scene takes each
			// member, with group members also taking their devices.
			if (operableItem.getTypeTag().equals(Item.Tag.GROUP)) {
				Group group = (Group) operableItem;
				for (Device device : group.getDevices()) {
					this.removeOperableItem(device, true);
				}
			} else if (operableItem.getTypeTag().equals(Item.Tag.SCENE)) {
				Scene scene = (Scene) operableItem;
				for (OperableItem item : scene.getMembersItem()) {
					if (item.getTypeTag().equals(Item.Tag.GROUP)) {
						Group group = (Group) item;
						this.removeOperableItem(group, true);
						for (Device device : group.getDevices()) {
							this.removeOperableItem(device, true);
						}
					} else {
						this.removeOperableItem(item, true);
					}
				}
			}
		}
	}

	/**
	 * In minutesToExecute, ON yields only start times and OFF only end times, while ONOFF yields
	 * both.
	 */
	public enum OnOffMode {
		ONOFF, ON, OFF
	}
}
