/*
 * Models a controllable item, a single device or a group, whose state lives in an OperationHandler
 * that a subclass builds through createOperationsHandler and stores in operations. Mutators write
 * into that handler's power, dim, color, candlelight or fan operation, and most of them finish
 * with updateOperationsState, which refreshes the handler's state and posts an
 * OperationUpdatedEvent on this item's EventManager. The item also keeps lists of scenes and
 * schedules. From the schedules it picks the one closest to running and builds a "Next action"
 * text. The white colour-temperature range comes from the product descriptor, or for groups from
 * the overlap of all members' ranges. The operations field is never assigned here, so a subclass
 * must set it before any method that reads it runs.
 */
package com.alvafen.domain;

import com.alvafen.app.ble.BluetoothLeService;
import com.alvafen.app.ble.gateway.csr.command.ColorMode;
import com.alvafen.app.ble.response.ReadColorResponse;
import com.alvafen.app.ble.response.event.OperationUpdatedEvent;
import com.alvafen.app.changes.ChangesObservable;
import com.alvafen.domain.operation.ColorOperation;
import com.alvafen.domain.operation.FanOperation;
import com.alvafen.domain.operation.NullOperation;
import com.alvafen.domain.operation.Operation;
import com.alvafen.domain.operation.OperationHandler;
import com.alvafen.domain.operation.PowerOperation;
import com.alvafen.domain.schedule.Schedule;
import com.alvafen.domain.schedule.Scheduleable;
import com.alvafen.domain.schedule.ScheduledAction;
import com.alvafen.domain.schedule.SunsetSunriseType;
import com.alvafen.event.EventManager;
import com.alvafen.util.DateUtils;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Sets;
import com.google.common.collect.Lists;
import com.google.gson.annotations.Expose;
import com.rits.cloning.Cloner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Comparable is raw, so compareTo casts its argument to OperableItem and orders items by schedule
 * count, with more schedules first.
 */
public abstract class OperableItem extends Item implements Scheduleable, Comparable
{
    /**
     * The default range 2700–5000 is reported by getWhiteMin and getWhiteMax when the item has
     * neither a product descriptor nor group members to consult.
     */
    public static final int DEFAULT_MAX_CCT_VALUE = 5000;
    public static final int DEFAULT_MIN_CCT_VALUE = 2700;
    /**
     * This default is assigned 100 in the static block at the end of the class. It is not final,
     * so other code in the package can change it.
     */
    static int HIGH_LEVEL_DEFAULT;
    private static final int CCT_VALUE_1650 = 1650;
    private static final int CCT_VALUE_1800 = 1800;
    private static final int CCT_VALUE_2700 = 2700;
    private static final int CCT_VALUE_3000 = 3000;
    private static final int CCT_VALUE_4500 = 4500;
    private static final int CCT_VALUE_5000 = 5000;
    private static final int CCT_VALUE_6500 = 6500;
    private static final int CCT_VALUE_8000 = 8000;
    /**
     * 255 is the top of an 8-bit level and is the starting highTrim for every new item.
     */
    public static final int HIGH_LEVEL_BYTE_DEFAULT = 255;
    /**
     * The static block sets this to 0 before any constructor runs, so new items start with lowTrim
     * 0.
     */
    static int LOW_LEVEL_DEFAULT;
    static boolean HAS_MIXED_DIM_DEFAULT;
    /**
     * Each item gets its own EventManager in the constructor. It is only used to post
     * OperationUpdatedEvent from updateOperationsState.
     */
    private EventManager eventManager;
    /**
     * Filled by subclasses. Methods such as toggle, isOn and the support checks dereference it
     * with no null check.
     */
    protected OperationHandler operations;
    protected List<Scene> scenes;
    protected List<Schedule> schedules;
    /**
     * Starts at -1, while removeFavorite writes 0, so "never set" and "removed" stay
     * distinguishable. getChanges reports this field when it differs.
     */
    @Expose
    private int favorite;
    /**
     * Held as a string and starts empty. Only the getter and setter below touch it.
     */
    @Expose
    private String lastSunriseSunsetDateInMillis;
    @Expose
    protected int lowTrim;
    @Expose
    protected int highTrim;
    /**
     * Only replaced through its setter. updateOperationsState does not write to this map.
     */
    @Expose
    protected Map<String, Integer> operationsState;
    @Expose
    protected boolean hasMixedDim;
    /**
     * Starts at -1, which no setter here checks or restricts.
     */
    @Expose
    protected int speakerMode;
    protected int speakerPair;
    @Expose
    protected ArrayList<Preset> customPresetList;
    @Expose
    protected BluetoothLeService.CountdownAction countdownAction;
    @Expose
    protected Countdown countdown;
    @Expose
    protected boolean activeCountdown;
    private boolean isBeingSorted;
    
    /**
     * Returns false by default. Subclasses can override it to opt in.
     */
    public boolean usesSchedulesV2() {
        return false;
    }
    
    public boolean usesGroupsV2() {
        return false;
    }
    
    protected abstract void createOperationsHandler(final Set<Product.Feature> supportedFeatures);
    
    /**
     * Maps a 0–255 level to a percentage, rounding up so that any non-zero level shows at least
     * 1%. For example, 1 gives 0.39 and becomes 1, 128 gives 50.2 and becomes 51, and 255 gives
     * 100.
     */
    public static int getPercentDimFromFullValue(final float fullValue) {
        return (int)Math.ceil(fullValue / 255.0f * 100.0f);
    }
    
    /**
     * Widening to float first avoids integer division, which would turn every value below 255 into
     * 0 before scaling.
     */
    public static int getPercentDimFromFullValue(final int fullValue) {
        return getPercentDimFromFullValue((float)fullValue);
    }
    
    /**
     * Every field default is assigned before initialize() is called, so initialize runs with the
     * lists already allocated. operations is not set here.
     */
    public OperableItem(final long id) {
        super(id);
        this.eventManager = new EventManager();
        this.scenes = Lists.newArrayList();
        this.schedules = Lists.newArrayList();
        this.favorite = -1;
        this.lastSunriseSunsetDateInMillis = "";
        this.lowTrim = OperableItem.LOW_LEVEL_DEFAULT;
        this.highTrim = OperableItem.HIGH_LEVEL_BYTE_DEFAULT;
        this.hasMixedDim = OperableItem.HAS_MIXED_DIM_DEFAULT;
        this.speakerMode = -1;
        this.speakerPair = 0;
        this.customPresetList = new ArrayList<Preset>();
        this.isBeingSorted = false;
        this.initialize();
    }
    
    // Smallest upper white limit among the group's devices
    private int getGroupMaxWhite() {
        int maxWhiteValue = Integer.MAX_VALUE;
        // The cast to Group is only valid because getWhiteMax calls this for GROUP-tagged items.
        // An empty group keeps Integer.MAX_VALUE.
        for (final OperableItem device : ((Group)this).getDevices()) {
            if (device.getWhiteMax() <= maxWhiteValue) {
                maxWhiteValue = device.getWhiteMax();
            }
        }
        return maxWhiteValue;
    }
    
    // Largest lower white limit among the group's devices
    private int getGroupMinWhite() {
        int minWhiteValue = 0;
        // An empty group returns 0 here. Starting at 0 means members reporting a negative minimum
        // are ignored.
        for (final OperableItem device : ((Group)this).getDevices()) {
            if (device.getWhiteMin() >= minWhiteValue) {
                minWhiteValue = device.getWhiteMin();
            }
        }
        return minWhiteValue;
    }
    
    public int getSpeakerMode() {
        return this.speakerMode;
    }
    
    public void setSpeakerMode(final int mode) {
        this.speakerMode = mode;
    }
    
    public void setSpeakerPair(final int pair) {
        this.speakerPair = pair;
    }
    
    /**
     * Returns the live list, so callers that change it change this item's presets.
     */
    public ArrayList<Preset> getCustomPresetList() {
        return this.customPresetList;
    }
    
    public void addCustomPreset(final Preset preset) {
        this.customPresetList.add(preset);
    }
    
    public boolean isActiveCountdown() {
        return this.activeCountdown;
    }
    
    public void setActiveCountdown(final boolean status) {
        this.activeCountdown = status;
    }
    
    public Countdown getCountdown() {
        return this.countdown;
    }
    
    public void setCountdown(final Countdown countdown) {
        this.countdown = countdown;
    }
    
    /**
     * Applies each operation in list order, skipping NullOperation, types this item doesn't
     * support and types not listed here. Order matters. For example, [DIMMING 0, POWER on] first
     * turns power off with dim 0, then power(true) finds dim 0 and raises it to the maximum.
     */
    public void overrideOperations(final List<Operation> operations) {
        for (final Operation o : operations) {
            if (!(o instanceof NullOperation)) {
                if (Operation.OperationType.POWER.equals(o.getType())) {
                    if (this.supportPower()) {
                        this.power(((PowerOperation)o).isOn());
                    }
                }
                else if (Operation.OperationType.DIMMING.equals(o.getType())) {
                    if (this.supportDim()) {
                        this.dim(o.get());
                    }
                }
                else if (Operation.OperationType.COLOR.equals(o.getType())) {
                    if (!this.supportColor()) {
                        continue;
                    }
                    // The cast is safe only because operations of type COLOR are expected to be
                    // ColorOperation instances.
                    final ColorOperation colorOperation = (ColorOperation)o;
                    // RGB and the WHITE fallback go through colorMode and color, and each of those
                    // posts its own update event. The RGBW and HSCCT branches write the handler's
                    // color operation directly and post a single update at the end.
                    if (colorOperation.isColorModeRGB()) {
                        this.colorMode(ColorMode.RGB);
                        this.color(o.get());
                    }
                    else if (colorOperation.isColorModeRGBW()) {
                        this.colorMode(ColorMode.RGBW);
                        final ColorOperation color = this.getOperations().color();
                        // colorMode(RGBW) has already set the mode. The repeat is harmless because
                        // it only rewrites the same value.
                        color.setColorMode(ColorMode.RGBW);
                        color.set(colorOperation.get());
                        color.setWhiteRGBWValue(colorOperation.getWhiteRGBWValue());
                        this.updateOperationsState();
                    }
                    else if (colorOperation.isColorModeHSCCT()) {
                        // Applies hue, CCT and saturation to this item's own color operation after
                        // switching the mode, so all three values are in place before the one
                        // update.
                        this.colorMode(ColorMode.HSLCCT);
                        final ColorOperation color = this.getOperations().color();
                        color.set(colorOperation.get());
                        color.setCCT(colorOperation.getCCT());
                        color.setSaturationValue(colorOperation.getSaturationValue());
                        this.updateOperationsState();
                    }
                    else {
                        this.colorMode(ColorMode.WHITE);
                        this.color(o.get());
                    }
                }
                else if (Operation.OperationType.FAN_SPEED.equals(o.getType())) {
                    // Fan speed is written straight into the fan operation without calling
                    // updateOperationsState.
                    if (this.supportFanDemo()) {
                        this.fanSpeed().set(o.get());
                    }
                }
                else if (Operation.OperationType.CANDLELIGHT.equals(o.getType())) {
                    if (this.supportCandlelight()) {
                        this.candlelight(o.get());
                    }
                }
            }
        }
    }
    
    public void setFavoritePosition(final int favoritePosition) {
        this.favorite = favoritePosition;
    }
    
    public int getFavoritePosition() {
        return this.favorite;
    }
    
    /**
     * Writes 0, not the constructor's -1, so a removed favourite still differs from one that was
     * never set.
     */
    public void removeFavorite() {
        this.favorite = 0;
    }
    
    public void setLastSunriseSunsetDateInMillis(final String lastSunriseSunsetDateInMillis) {
        this.lastSunriseSunsetDateInMillis = lastSunriseSunsetDateInMillis;
    }
    
    public String getLastSunriseSunsetDatInMillis() {
        return this.lastSunriseSunsetDateInMillis;
    }
    
    @Override
    public Map<String, Object> getChanges(final ChangesObservable changesObservable) {
        // The parent's change map is extended, not rebuilt, so keys added by Item stay in it.
        final Map<String, Object> changes = super.getChanges(changesObservable);
        // changesObservable is cast to OperableItem, so a non-null observable of another type
        // throws ClassCastException. A null observable yields only the parent's changes.
        if (changesObservable != null && ((OperableItem)changesObservable).getFavoritePosition() != this.getFavoritePosition()) {
            changes.put("favorite", this.favorite);
        }
        return changes;
    }
    
    /**
     * Returns a new empty set each call. Subclasses that own hardware are expected to override it.
     */
    public Set<Device> physicalDevices() {
        return Sets.newHashSet();
    }
    
    /**
     * Unlike the color accessors below, this one does not check for a missing color operation.
     */
    public ColorMode colorMode() {
        return this.getOperations().color().getColorMode();
    }
    
    /**
     * If the item has no color operation, the call does nothing and posts no event.
     */
    public void colorMode(final ColorMode mode) {
        if (this.getOperations().color() != null) {
            this.getOperations().color().setColorMode(mode);
            this.updateOperationsState();
        }
    }
    
    /**
     * Returns 0 when the item has no color operation, so 0 cannot tell "hue 0" from "no color".
     */
    public int color() {
        if (this.getOperations().color() != null) {
            return this.getOperations().color().get();
        }
        return 0;
    }
    
    public void color(final int hue) {
        if (this.getOperations().color() != null) {
            this.getOperations().color().set(hue);
            this.updateOperationsState();
        }
    }
    
    /**
     * The update event is posted whatever update returns. The boolean from the color operation is
     * passed back to the caller unchanged.
     */
    public boolean colorUpdate(final ReadColorResponse response) {
        if (this.getOperations().color() != null) {
            final boolean result = this.getOperations().color().update(response);
            this.updateOperationsState();
            return result;
        }
        return false;
    }
    
    /**
     * colorValue is unboxed, so passing null throws NullPointerException whenever a color
     * operation exists.
     */
    public void setColorAndMode(final ColorMode mode, final Integer colorValue) {
        if (this.getOperations().color() != null) {
            this.getOperations().color().setColorMode(mode);
            this.getOperations().color().set(colorValue.intValue());
            this.updateOperationsState();
        }
    }
    
    /**
     * Needs a power operation, since power() is dereferenced without a null check. Turning off
     * writes 0 into dim, which is exactly the case the on-branch maps to the maximum.
     */
    public void power(final boolean turnOn) {
        this.getOperations().power().set(turnOn);
        if (this.getOperations().dim() != null) {
            // Turning on keeps the current dim level, or uses the maximum if it was 0
            this.getOperations().dim().set(turnOn ? (this.getOperations().dim().get() > 0 ? this.getOperations().dim().get() : this.getOperations().dim().getMax()) : 0);
        }
        this.updateOperationsState();
    }
    
    /**
     * Writes the raw power value only. Unlike power(boolean), it leaves the dim level untouched.
     */
    public void power(final int power) {
        this.getOperations().power().set(power);
        this.updateOperationsState();
    }
    
    public int dim() {
        return this.getOperations().dim().get();
    }
    
    /**
     * Power follows the level: dim(30) switches power on and dim(0) switches it off. Without a dim
     * operation the call does nothing and posts no event.
     */
    public void dim(final int dim) {
        if (this.getOperations().dim() != null) {
            this.getOperations().dim().set(dim);
            if (this.getOperations().power() != null) {
                this.getOperations().power().set(dim > 0);
            }
            this.updateOperationsState();
        }
    }
    
    public int power() {
        return this.getOperations().power().get();
    }
    
    /**
     * Needs a dim operation. Returns the dim operation's stored last value, which lastDim sets.
     */
    public int dimLastValue() {
        return this.getOperations().dim().getLastValue();
    }
    
    public void lastDim(final int last) {
        this.getOperations().dim().setLastValue(last);
        this.updateOperationsState();
    }
    
    /**
     * Sets hue, saturation and CCT together but leaves the color mode as it is. Callers change the
     * mode with colorMode.
     */
    public void HSLCCT(final int hue, final int saturation, final int cct) {
        if (this.getOperations().color() != null) {
            this.getOperations().color().set(hue);
            this.getOperations().color().setSaturationValue(saturation);
            this.getOperations().color().setCCT(cct);
            this.updateOperationsState();
        }
    }
    
    public int saturation() {
        if (this.getOperations().color() != null) {
            return this.getOperations().color().getSaturationValue();
        }
        return 0;
    }
    
    public void setSaturation(final int saturation) {
        if (this.getOperations().color() != null) {
            this.getOperations().color().setSaturationValue(saturation);
            this.updateOperationsState();
        }
    }
    
    public int cct() {
        if (this.getOperations().color() != null) {
            return this.getOperations().color().getCCT();
        }
        return 0;
    }
    
    /**
     * Type tag is checked first, so a group never consults a hardware descriptor even if it has
     * one.
     */
    public int getWhiteMin() {
        // A group reports the narrowest range that all members share. For example, members with
        // 2700–5000 and 3000–6500 give 3000–5000. Items without a hardware descriptor or without a
        // product fall back to DEFAULT_MIN_CCT_VALUE.
        if (Item.Tag.GROUP.equals(this.getTypeTag())) {
            return this.getGroupMinWhite();
        }
        if (this.isHardwareDescriptorable()) {
            final Product product = ((HardwareDescriptorable)this).getHardwareDescriptor().getProduct();
            if (product != null) {
                return product.getMinCCTRange();
            }
        }
        return DEFAULT_MIN_CCT_VALUE;
    }
    
    /**
     * The group result is the smallest member maximum. A group with no members returns
     * Integer.MAX_VALUE.
     */
    public int getWhiteMax() {
        if (Item.Tag.GROUP.equals(this.getTypeTag())) {
            return this.getGroupMaxWhite();
        }
        if (this.isHardwareDescriptorable()) {
            final Product product = ((HardwareDescriptorable)this).getHardwareDescriptor().getProduct();
            if (product != null) {
                return product.getMaxCCTRange();
            }
        }
        return DEFAULT_MAX_CCT_VALUE;
    }
    
    public int getLowTrim() {
        return this.lowTrim;
    }
    
    public void setLowTrim(final int lowTrim) {
        this.lowTrim = lowTrim;
    }
    
    public int getHighTrim() {
        return this.highTrim;
    }
    
    public void setHighTrim(final int highTrim) {
        this.highTrim = highTrim;
    }
    
    public int getHighTrimPercentage() {
        // The multiplication is done in int before the float division, then rounded. For example,
        // 128 gives 12800 / 255 = 50.2, which rounds to 50, while getPercentDimFromFullValue gives
        // 51 for the same level. The default 255 gives 100.
        final float highTrimPercentage = this.highTrim * 100 / 255.0f;
        return Math.round(highTrimPercentage);
    }
    
    public boolean hasMixedDim() {
        return this.hasMixedDim;
    }
    
    public void setHasMixedDim(final boolean hasMixedDim) {
        this.hasMixedDim = hasMixedDim;
    }
    
    public int getWhiteRGBW() {
        if (this.getOperations().color() != null) {
            return this.getOperations().color().getWhiteRGBWValue();
        }
        return 0;
    }
    
    public void whiteRGBW(final int whiteRGBW) {
        if (this.getOperations().color() != null) {
            this.getOperations().color().setWhiteRGBWValue(whiteRGBW);
            this.updateOperationsState();
        }
    }
    
    /**
     * The on/off helpers below delegate the change to the handler and then post one update. isOn
     * and isOff only read and post nothing.
     */
    public void toggle() {
        this.operations.toggle();
        this.updateOperationsState();
    }
    
    public void toggleOn() {
        this.operations.toggleOn();
        this.updateOperationsState();
    }
    
    public void toggleOff() {
        this.operations.toggleOff();
        this.updateOperationsState();
    }
    
    public void on() {
        this.operations.on();
        this.updateOperationsState();
    }
    
    public void off() {
        this.operations.off();
        this.updateOperationsState();
    }
    
    public boolean isOn() {
        return this.operations.isOn();
    }
    
    public boolean isOff() {
        return this.operations.isOff();
    }
    
    /**
     * Returns false by default, like isSceneable and isGroupable. Subclasses override these to opt
     * in.
     */
    public boolean isScheduleable() {
        return false;
    }
    
    @Override
    public boolean hasSchedule() {
        // This is the only schedule method here that tolerates a null list, which setSchedules
        // allows.
        return this.schedules != null && !this.schedules.isEmpty();
    }
    
    public int getScenesQuantity() {
        return this.scenes.size();
    }
    
    public List<Schedule> getSchedules() {
        return this.schedules;
    }
    
    /**
     * Stores the caller's list itself, so later changes made through either reference are shared.
     */
    public void setSchedules(final List<Schedule> schedules) {
        this.schedules = schedules;
    }
    
    /**
     * Appends without the duplicate check that addSchedule performs, so the same schedule can
     * appear twice.
     */
    public void setSchedule(final Schedule newSchedule) {
        this.schedules.add(newSchedule);
    }
    
    public boolean hasSchedule(final Schedule otherSchedule) {
        return this.schedules.contains(otherSchedule);
    }
    
    public void addSchedule(final Schedule scheduleInfo) {
        if (!this.schedules.contains(scheduleInfo)) {
            this.schedules.add(scheduleInfo);
        }
    }
    
    /**
     * Replaces the first element that equals editSchedule with the passed instance. If nothing
     * matches, the schedule is not added.
     */
    public void updateSchedule(final Schedule editSchedule) {
        if (this.schedules.contains(editSchedule)) {
            this.schedules.set(this.schedules.indexOf(editSchedule), editSchedule);
        }
    }
    
    public void removeSchedule(final Schedule noUseSchedule) {
        if (this.schedules.contains(noUseSchedule)) {
            this.schedules.remove(noUseSchedule);
        }
    }
    
    @Override
    public ScheduledAction nextScheduledAction() {
        // For an item that is on, the next action is OFF at the chosen schedule's effective end
        // time. Otherwise it is ON at the effective start time. With no valid schedule the result
        // is null.
        if (this.hasActiveSchedule()) {
            ScheduledAction scheduledAction = null;
            if (this.operations.isOn()) {
                scheduledAction = new ScheduledAction(ScheduledAction.Action.OFF, this.getEffectiveSchedule(this.operations.isOn()).getEffectiveEndTime());
            }
            else {
                scheduledAction = new ScheduledAction(ScheduledAction.Action.ON, this.getEffectiveSchedule(this.operations.isOn()).getEffectiveStartTime());
            }
            return scheduledAction;
        }
        return null;
    }
    
    @Override
    public boolean hasActiveSchedule() {
        return !this.getValidSchedules().isEmpty();
    }
    
    public List<Schedule> getValidSchedules() {
        // Builds a new filtered list on every call, so changes to the result never reach
        // schedules.
        return FluentIterable.from(this.schedules).filter(schedule -> schedule.isValid()).toList();
    }
    
    /**
     * Picks the valid schedule with the fewest minutes until it runs. It returns null only when no
     * schedule is valid, because every count is at most the starting Integer.MAX_VALUE.
     */
    @Override
    public Schedule getEffectiveSchedule(final Boolean isOn) {
        Schedule effectiveSchedule = null;
        int minimumMinutes = Integer.MAX_VALUE;
        for (final Schedule schedule : this.getValidSchedules()) {
            final int scheduleMinutes = schedule.minutesToExecute(isOn);
            // Using >= means ties go to the later schedule in the list. For example, minutes [30,
            // 10, 10] select the third entry.
            if (minimumMinutes >= scheduleMinutes) {
                minimumMinutes = scheduleMinutes;
                effectiveSchedule = schedule;
            }
        }
        return effectiveSchedule;
    }
    
    public String getNextScheduleAction() {
        String nextAction = "Not scheduled";
        try {
            final Schedule nextSchedule = this.getEffectiveSchedule(this.operations.isOn());
            // Continues only when the mode is ONOFF, or the item is on and the mode is OFF, or the
            // item is off and the mode is ON. Any other combination keeps "Not scheduled".
            if (nextSchedule == null || (!Schedule.OnOffMode.ONOFF.equals(nextSchedule.getOnOffMode()) && ((!this.operations.isOn() || !Schedule.OnOffMode.OFF.equals(nextSchedule.getOnOffMode())) && (this.operations.isOn() || !Schedule.OnOffMode.ON.equals(nextSchedule.getOnOffMode()))))) {
                return nextAction;
            }
            nextAction = (this.operations.isOn() ? "Off at " : "On at ");
            final Calendar calendar = DateUtils.get().calendar();
            // An item that is off uses the next start date. An item that is on uses the next start
            // date for OFF-only schedules, whose one action sits at the start, and the next end
            // date otherwise.
            calendar.setTimeInMillis((this.operations.isOn() ? (this.operations.isOn() && Schedule.OnOffMode.OFF.equals(nextSchedule.getOnOffMode()) ? nextSchedule.getNextStartDate().getTime() : nextSchedule.getNextEndDate().getTime()) : nextSchedule.getNextStartDate().getTime()));
            // This gives an abbreviated weekday name in the default locale.
            final String dayOfWeek = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
            final Calendar calendarNextDay = DateUtils.get().calendar();
            // Zeroing the time of day and then adding one day gives the start of tomorrow.
            calendarNextDay.set(Calendar.HOUR_OF_DAY, 0);
            calendarNextDay.set(Calendar.MINUTE, 0);
            calendarNextDay.set(Calendar.SECOND, 0);
            calendarNextDay.set(Calendar.MILLISECOND, 0);
            calendarNextDay.add(Calendar.DATE, 1);
            // The weekday is only shown when the action is after tomorrow's midnight
            if (calendarNextDay.getTime().before(calendar.getTime())) {
                nextAction = nextAction + dayOfWeek + ", ";
            }
            if (this.operations.isOn()) {
                // For OFF-only schedules the action is at the start, so the sunrise/sunset choice
                // uses the start flag, where START means Sunrise. Other schedules use the end
                // flag, where END means Sunrise.
                if (nextSchedule.hasSunsetSuriseEnd() || (this.operations.isOn() && Schedule.OnOffMode.OFF.equals(nextSchedule.getOnOffMode()) && nextSchedule.hasSunsetSunriseStart())) {
                    final String effectiveTime = SunsetSunriseType.END.equals(nextSchedule.getSunrise()) ? "Sunrise" : "Sunset";
                    nextAction += (this.operations.isOn() && Schedule.OnOffMode.OFF.equals(nextSchedule.getOnOffMode()) ? (SunsetSunriseType.START.equals(nextSchedule.getSunrise()) ? "Sunrise" : "Sunset") : effectiveTime);
                }
                else {
                    // An OFF-only schedule shows its effective start time. Every other schedule
                    // shows its effective end time.
                    nextAction += (this.operations.isOn() && Schedule.OnOffMode.OFF.equals(nextSchedule.getOnOffMode()) ? nextSchedule.getEffectiveStartTime().toString() : nextSchedule.getEffectiveEndTime().toString());
                }
            }
            else if (nextSchedule.hasSunsetSunriseStart()) {
                nextAction += (SunsetSunriseType.START.equals(nextSchedule.getSunrise()) ? "Sunrise" : "Sunset");
            }
            else {
                nextAction += nextSchedule.getEffectiveStartTime().toString();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return nextAction;
    }
    
    /**
     * Returns the handler's fan operation as is, which may be null for items without a fan.
     */
    public FanOperation fanSpeed() {
        return this.getOperations().fanSpeed();
    }
    
    /**
     * Skips scenes already present according to Scene.equals, unlike setSchedule's unconditional
     * append.
     */
    public void addScene(final Scene scene) {
        if (!this.scenes.contains(scene)) {
            this.scenes.add(scene);
        }
    }
    
    public List<Scene> getScenes() {
        return this.scenes;
    }
    
    public boolean hasScene(final Scene scene) {
        return this.scenes.contains(scene);
    }
    
    public void removeFromScene(final Scene scene) {
        this.scenes.remove(scene);
    }
    
    public boolean isSceneable() {
        return false;
    }
    
    public boolean isGroupable() {
        return false;
    }
    
    /**
     * Returns the live handler, and changes made through it skip updateOperationsState unless the
     * caller invokes it.
     */
    public OperationHandler getOperations() {
        return this.operations;
    }
    
    public boolean supportDim() {
        return this.operations.hasDim();
    }
    
    public boolean supportPower() {
        return this.operations.hasPower();
    }
    
    public boolean supportSpeedDimmer() {
        return this.operations.hasSpeedDimmer();
    }
    
    public boolean supportColor() {
        // Hue and saturation support are not counted, so only RGB, white or RGBW capability makes
        // an item color-capable.
        return this.supportRGB() || this.supportWhite() || this.supportRGBW();
    }
    
    public boolean supportFanDemo() {
        return this.operations.hasFanDemo();
    }
    
    public boolean supportRGBW() {
        return this.operations.hasRGBW();
    }
    
    public boolean supportRGB() {
        return this.operations.hasRGB();
    }
    
    public boolean supportHue() {
        return this.operations.hasHue();
    }
    
    public boolean supportSaturation() {
        return this.operations.hasSaturation();
    }
    
    public boolean supportWhite() {
        return this.operations.hasWhite();
    }
    
    public boolean supportCandlelight() {
        return this.operations.hasCandlelight();
    }
    
    public void candlelight(final int candlelight) {
        if (this.getOperations().candlelight() != null) {
            this.getOperations().candlelight().set(candlelight);
            this.updateOperationsState();
        }
    }
    
    public void candlelightUpdate(final boolean candlelightMode) {
        if (this.getOperations().candlelight() != null) {
            this.getOperations().candlelight().update(candlelightMode);
            this.updateOperationsState();
        }
    }
    
    public boolean isCandlelightActive() {
        // hasCandlelight is checked first, so an item without candlelight reports false without
        // asking the handler whether candlelight is active.
        return this.getOperations().hasCandlelight() && this.getOperations().isCandlelightActive();
    }
    
    /**
     * Changes the handler flag without calling updateOperationsState, so no update event is
     * posted.
     */
    public void setCandlelightIsActive(final boolean candlelightIsActive) {
        this.getOperations().setCandlelightIsActive(candlelightIsActive);
    }
    
    /**
     * The handler's state is refreshed before the event is posted, so listeners reacting to
     * OperationUpdatedEvent read the new values.
     */
    public void updateOperationsState() {
        this.operations.updateState();
        this.eventManager.post(new OperationUpdatedEvent());
    }
    
    public Map<String, Integer> getOperationsState() {
        return this.operationsState;
    }
    
    public void setOperationsState(final Map<String, Integer> operationsState) {
        this.operationsState = operationsState;
    }
    
    public BluetoothLeService.CountdownAction getCountdownAction() {
        return this.countdownAction;
    }
    
    public void setCountdownAction(final BluetoothLeService.CountdownAction countdownAction) {
        this.countdownAction = countdownAction;
    }
    
    public boolean isBeingSorted() {
        return this.isBeingSorted;
    }
    
    public void setBeingSorted(final boolean beingSorted) {
        this.isBeingSorted = beingSorted;
    }
    
    public OperableItem copyOperableItem() {
        // The deep clone copies every field, including eventManager and operations. Scenes and
        // schedules are then rebuilt below.
        final OperableItem copy = new Cloner().deepClone(this);
        copy.scenes = Lists.newArrayList();
        for (final Scene scene : this.scenes) {
            // Each scene uses its own Cloner call, so an object shared by two scenes becomes two
            // separate objects in the copy.
            copy.scenes.add(new Cloner().deepClone(scene));
        }
        copy.schedules = Lists.newArrayList();
        for (final Schedule schedule : this.schedules) {
            // Schedules go through Schedule.copySchedule instead of the generic cloner, so a
            // schedule's own copy rules apply.
            copy.schedules.add(schedule.copySchedule(schedule));
        }
        return copy;
    }
    
    public int compareTo(final Object another) {
        // Subtracting this count from the other's gives descending order. For example, this with 2
        // schedules and another with 5 gives 3, so this item sorts after it. A non-OperableItem
        // argument throws ClassCastException.
        return ((OperableItem)another).getSchedules().size() - this.getSchedules().size();
    }
    
    static {
        // Runs once when the class loads, before any constructor reads these defaults.
        OperableItem.HIGH_LEVEL_DEFAULT = 100;
        OperableItem.LOW_LEVEL_DEFAULT = 0;
        OperableItem.HAS_MIXED_DIM_DEFAULT = false;
    }
}
