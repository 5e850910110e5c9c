/*
 * Edits one schedule of the session's current location: initialize picks the stored schedule whose
 * hash code matches, or builds a default new one, and the setters and presets change its name,
 * days, mode and timing. createUpdateSchedule runs off the calling thread. When the schedule has
 * operable items and its period changed, it sends devices and groups through the helper, then
 * sends scenes one at a time, merges the failed ids and calls flush. flush writes the schedule
 * into the location, records a create or update and saves. originalSchedule and
 * selectedScheduleHashCode are set by initialize and refreshed by flush, and they tie each edit
 * back to its stored slot.
 */
package com.alvafen.app.device.schedule;

import com.alvafen.R;
import com.alvafen.app.ble.response.AcknowledgeMessageResponse;
import com.alvafen.app.ble.response.MessageResponseCallback;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.device.list.ScheduleListViewModelContext;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.domain.Item;
import com.alvafen.domain.OperableItem;
import com.alvafen.domain.Scene;
import com.alvafen.domain.schedule.Day;
import com.alvafen.domain.schedule.Schedule;
import com.alvafen.domain.schedule.SunsetSunriseType;
import com.alvafen.domain.schedule.Time;
import com.alvafen.util.DateUtils;
import com.google.common.collect.Collections2;
import com.google.common.collect.Sets;
import com.google.common.collect.Lists;

import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.res.StringRes;

@EBean
public class ScheduleConfigViewModel extends ScheduleViewModel {
    private static String TAG = ScheduleConfigViewModel.class.getSimpleName();

    @StringRes(R.string.schedule)
    protected String scheduleString;

    /**
     * True while the edited schedule is not yet stored; initialize sets it when no stored schedule
     * matches, and flush clears it once the schedule is added.
     */
    private boolean newSchedule = false;
    /**
     * Set by flush on a create and never reset here, so a caller can still tell a creation
     * happened after isNewSchedule turns false.
     */
    private boolean wasNewSchedule = false;
    /**
     * Hash of the stored schedule being edited; flush compares it against the location's schedules
     * to find the slot to replace.
     */
    private int selectedScheduleHashCode = 0;
    /**
     * Reference for detecting edits: createUpdateSchedule compares periods against it and
     * hasSunriseSunset(false) reads its sunrise and sunset modes.
     */
    private Schedule originalSchedule;

    /**
     * Writes the edited schedule into the session location, reports it to the changes service,
     * then runs save and cleanChanges from the parent.
     */
    private void flush() {
        // Mantiene una copia de la planificacion original, para luego saber si se cambio
        originalSchedule = getSelectedSchedule().copy();

        if (isNewSchedule()) {
            // The flag flips before the add, so a second flush on this instance takes the update
            // branch instead of adding the schedule twice.
            wasNewSchedule = true;
            newSchedule = false;
            getSession().getCurrentLocation().addSchedule(getSelectedSchedule());

            getApplication().getChangesService().scheduleCreate(getSelectedSchedule());
        } else {
            for(int i = 0; i < getSession().getCurrentLocation().getSchedules().size(); i++) {
                // Every stored schedule whose copy hashes to selectedScheduleHashCode is replaced
                // by a fresh copy of the edited one, so the list never shares the instance still
                // being edited.
                if(getSession().getCurrentLocation().getSchedules().get(i).copy().hashCode() == selectedScheduleHashCode) {
                    getSession().getCurrentLocation().getSchedules().set(i, getSelectedSchedule().copy());
                    // Both the item held by the schedule and its counterpart found in the location
                    // by locator get the new schedule, keeping the two in step.
                    for (OperableItem savedOperableItem : getSelectedSchedule().getOperableItems()) {
                        savedOperableItem.updateSchedule(getSelectedSchedule());
                        getSession().getCurrentLocation().findOperableItem(savedOperableItem.getLocator())
                                .updateSchedule(getSelectedSchedule());
                    }
                }
            }
            getApplication().getChangesService().scheduleUpdate(getSelectedSchedule());
        }

        save();
        cleanChanges();
        // Rehashes from the snapshot just saved, so a later flush on this instance finds the slot
        // it wrote rather than the old hash.
        selectedScheduleHashCode = originalSchedule.hashCode();
    }

    public void clearTiming() {
        getSelectedSchedule().clearTiming();
    }

    /**
     * Picks one of four paths. With no operable items it flushes and reports no failures. With
     * items but no original it reports no failures without flushing. With an unchanged period it
     * flushes only. Otherwise it sends messages, and the flush waits until the last scene reply.
     */
    @Background
    public void createUpdateSchedule() {
        failedIds.clear();
        if (!getSelectedSchedule().getOperableItems().isEmpty()) { // Edición de planificación asociada a dispositivos
            // Sun timing is configured on each item only if the schedule uses sunrise or sunset
            // and the location itself has sunrise and sunset data.
            if ((getSelectedSchedule().isSunrise() || getSelectedSchedule().isSunset()) && hasSunriseSunset(true)) {
                for (OperableItem item : getSelectedSchedule().getOperableItems())
                    scheduleAndScenesHelper.configureSunriseSunset(item, false);
            }

            if (getOriginalSchedule() != null) {

                // Only a changed period needs device traffic; otherwise saving locally is enough.
                if (!getSelectedSchedule().equalsPeriod(getOriginalSchedule())) {
                    AviOnLogger.d(TAG, "Now sending only devices and groups");
                    // Scenes are filtered out here because they are sent afterwards, one per
                    // message.
                    final List<OperableItem> devicesAndGroups = Lists.newArrayList(Collections2.filter(getSelectedSchedule().getOperableItems(),
                            input -> !Item.Tag.SCENE.equals(input.getTypeTag())));
                    scheduleAndScenesHelper.createOrUpdateSchedule(getSelectedSchedule(), devicesAndGroups, false, 0, getOriginalSchedule(),
                            (deviceResponse, deviceCode) -> {
                                // Runs once the scene chain ends, so the failure set, flush and
                                // view callback all happen after every message.
                                MessageResponseCallback scenesCallback = (MessageResponseCallback<AcknowledgeMessageResponse>) (sceneResponse, sceneCode) -> {
                                    AviOnLogger.d(ScheduleConfigViewModel.TAG, "All sent, closing!");

                                    // A null device response counts as no failures; for example,
                                    // device failures {3, 5} and scene failures {5, 8} give {3, 5,
                                    // 8}.
                                    Set<Long> total = deviceResponse != null ? deviceResponse.getFailIds() : Sets.newHashSet();
                                    if (sceneResponse != null) {
                                        total = Sets.union(total, sceneResponse.getFailIds());
                                    }

                                    // Failures are only recorded while a view is attached, but
                                    // flush still runs without one, so the schedule is saved
                                    // either way.
                                    if(view != null) {
                                        lastFailedIds = total;
                                        failedIds.addAll(total);
                                    }
                                    flush();
                                    if (view != null) {
                                        view.onSchedulesUpdateCompleted(failedIds);
                                    }
                                };

                                // Send scenes one by one
                                final Iterable<Scene> scenes = Collections2.transform(Collections2.filter(getSelectedSchedule().getOperableItems(),
                                        input -> Item.Tag.SCENE.equals(input.getTypeTag())),
                                        input -> (Scene) input);
                                AviOnLogger.d(TAG, "Now sending only scenes (on iterable)");
                                // Seeds the chain with a SUCCESS acknowledgement; with no scenes,
                                // that seed is what reaches scenesCallback.
                                processScenesSchedules(scenes.iterator(), scenesCallback,
                                        new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS));
                            });
                } else {
                    AviOnLogger.d(TAG, "Edited but without changes on range, days or mode");
                    flush();
                    view.onSchedulesUpdateCompleted(Sets.newHashSet());
                }
            } else {
                // Without an original schedule nothing is flushed; the view is just told the edit
                // completed with no failures.
                AviOnLogger.d(TAG, "Edited but no original schedule");
                view.onSchedulesUpdateCompleted(Sets.newHashSet());
            }
        } else { // Edición de planificación no asociada
            AviOnLogger.d(TAG, "Edited a non associated schedule");
            flush();
            view.onSchedulesUpdateCompleted(Sets.newHashSet());
        }
    }

    public List<Day> getDays() {
        return getSelectedSchedule().getDays();
    }

    public Time getEndTime() {
        // A sun mode marked END overrides the clock time, and sunset is checked before sunrise.
        if (SunsetSunriseType.END.equals(getSelectedSchedule().getSunset())) {
            return Time.SUNSET;
        } else if (SunsetSunriseType.END.equals(getSelectedSchedule().getSunrise())) {
            return Time.SUNRISE;
        }
        return getSelectedSchedule().getEffectiveEndTime();
    }

    public String getName() {
        return getSelectedSchedule().getName();
    }

    public String getNameLabel() {
        return getName();
    }

    /**
     * Genera un nombre de schedule a partir de la fecha actual, con un sufijo numerico si ya existe
     */
    public String getNewNameCandidate() {
        // Calendar.MONTH is zero-based, hence the plus one; on 7 March the prefix becomes
        // scheduleString + " 3/7".
        String month = String.valueOf(DateUtils.get().calendarNow().get(Calendar.MONTH) + 1);
        String day = String.valueOf(DateUtils.get().calendarNow().get(Calendar.DAY_OF_MONTH));
        String newNamePrefix = scheduleString + " " + month + "/" + day;
        int newNameSuffix = 0;

        // Each exact match raises the suffix by one, and a numbered match raises it to one past
        // its number. For example, "P" then "P (2)" gives 0 to 1, then 3, producing "P (3)".
        for (final Schedule schedule : getSession().getCurrentLocation().getSchedules()) {
            if (schedule.getName().contains(newNamePrefix)) {
                if (newNamePrefix.equals(schedule.getName())) {
                    newNameSuffix++;
                } else {
                    try {
                        // Keeps the text after the last "(" up to the next ")"; names whose
                        // parentheses hold no number throw on parse, are ignored and do not affect
                        // the suffix.
                        String suffixString = schedule.getName().replaceAll(".*[(]", "").replaceAll("[)].*", "");
                        int existingSuffix = Integer.parseInt(suffixString.trim());
                        if (existingSuffix >= newNameSuffix) {
                            newNameSuffix = existingSuffix + 1;
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }

        // Zero means no exact or numbered match was found, so the bare prefix is returned.
        if (newNameSuffix != 0) {
            return newNamePrefix + " (" + newNameSuffix + ")";
        } else {
            return newNamePrefix;
        }
    }

    public Schedule.OnOffMode getOnOffMode() {
        // A schedule with no mode is treated as ONOFF.
        return (getSelectedSchedule().getOnOffMode() != null ?
                getSelectedSchedule().getOnOffMode() : Schedule.OnOffMode.ONOFF);
    }

    public Schedule getOriginalSchedule() {
        return originalSchedule;
    }

    public Time getStartTime() {
        if (SunsetSunriseType.START.equals(getSelectedSchedule().getSunset()))
            return Time.SUNSET;
        else if (SunsetSunriseType.START.equals(getSelectedSchedule().getSunrise()))
            return Time.SUNRISE;
        else
            return getSelectedSchedule().getEffectiveStartTime();
    }

    /**
     * With true, asks whether the schedule's location has sunrise and sunset data. With false,
     * asks whether the original or the edited schedule uses sunrise or sunset in either field.
     */
    public boolean hasSunriseSunset(boolean ignoreOldSchedule) {
        if (ignoreOldSchedule)
            return getSelectedSchedule().getLocation().hasSunriseSunset();
        else
            return (getOriginalSchedule() != null
                    && (!SunsetSunriseType.NONE.equals(getOriginalSchedule().getSunrise())
                    || !SunsetSunriseType.NONE.equals(getOriginalSchedule().getSunset())))
                    || (!SunsetSunriseType.NONE.equals(getSelectedSchedule().getSunrise())
                    || !SunsetSunriseType.NONE.equals(getSelectedSchedule().getSunset()));
    }

    public boolean hasTiming() {
        return getSelectedSchedule().hasValidTiming();
    }

    public void initialize(ScheduleListViewModelContext view, int selectedScheduleHashCode) {
        this.view = view;
        initialize(selectedScheduleHashCode);
    }

    public void initialize(ScheduleListViewModelContext view, int selectedScheduleHashCode, boolean cleanChanges) {
        this.view = view;
        // Changes are cleared before selecting, so they are not applied to the schedule loaded
        // next.
        if (cleanChanges) {
            cleanChanges();
        }
        initialize(selectedScheduleHashCode);
    }

    public void initialize(int selectedScheduleHashCode) {
        this.selectedScheduleHashCode = selectedScheduleHashCode;
        // Searches a copy of the location, so later edits cannot touch the stored list. The editor
        // gets a further copy, and originalSchedule keeps the matched one; if several match, the
        // last wins.
        for (final Schedule schedule : getCurrentLocationCopy().getSchedules()) {
            if (schedule.hashCode() == selectedScheduleHashCode) {
                schedule.clearStateObservers();
                //Hace una copia
                setSchedule(schedule.copy());
                //Una copia del original
                originalSchedule = schedule;
            }
        }
        // No match, for example a hash of 0, means a new schedule: a default for the current
        // location with both sun modes off, switched on.
        if (getSelectedSchedule() == null) {
            newSchedule = true;
            setSchedule(Schedule.createDefault(getCurrentLocation()));
            getSelectedSchedule().setSunrise(SunsetSunriseType.NONE);
            getSelectedSchedule().setSunset(SunsetSunriseType.NONE);
            getSelectedSchedule().on();
        }
    }

    public boolean isNewSchedule() {
        return newSchedule;
    }

    public boolean isSunConfigurationValid() {
        // Sun timing is only usable when the location has a sun configuration for today.
        return getSession().getCurrentLocation().getSunConfigurationForToday() != null;
    }

    public void setDayPreset() {
        // ONOFF runs from sunrise to sunset with both ends sun-bound; other modes get a 15-minute
        // window starting at sunrise, with only the start sun-bound.
        if (getOnOffMode().equals(Schedule.OnOffMode.ONOFF)) {
            setTiming(Time.SUNRISE, Time.SUNSET);
            getSelectedSchedule().setSunrise(SunsetSunriseType.START);
            getSelectedSchedule().setSunset(SunsetSunriseType.END);
        } else {
            setTiming(Time.SUNRISE, new Time(Time.SUNRISE.getHour(), Time.SUNRISE.getMinute() + 15));
            getSelectedSchedule().setSunset(SunsetSunriseType.NONE);
            getSelectedSchedule().setSunrise(SunsetSunriseType.START);
        }
    }

    public void setDays(Collection<Day> days) {
        getSelectedSchedule().setDays(days);
    }

    public void setName(String name) {
        getSelectedSchedule().setName(name);
    }

    public void setNightPreset() {
        // Mirror of the day preset: sunset to sunrise, or a 15-minute window starting at sunset.
        if (getOnOffMode().equals(Schedule.OnOffMode.ONOFF)) {
            setTiming(Time.SUNSET, Time.SUNRISE);
            getSelectedSchedule().setSunrise(SunsetSunriseType.END);
            getSelectedSchedule().setSunset(SunsetSunriseType.START);
        } else {
            setTiming(Time.SUNSET, new Time(Time.SUNSET.getHour(), Time.SUNSET.getMinute() + 15));
            getSelectedSchedule().setSunrise(SunsetSunriseType.NONE);
            getSelectedSchedule().setSunset(SunsetSunriseType.START);
        }
    }

    public void setOnOffMode(Schedule.OnOffMode onOffMode) {
        getSelectedSchedule().setOnOffMode(onOffMode);
        // Switching to OFF also sets the dim value to -1L; other modes leave the dim value
        // unchanged.
        if (Schedule.OnOffMode.OFF.equals(onOffMode))
            getSelectedSchedule().setDimValue(-1L);
    }

    public void setOnOffTiming() {
        // Clearing both sun modes first makes getStartTime return the clock time, which then
        // starts a 15-minute window.
        getSelectedSchedule().setSunrise(SunsetSunriseType.NONE);
        getSelectedSchedule().setSunset(SunsetSunriseType.NONE);
        final Time startTime = getStartTime();
        setTiming(new Time(startTime), new Time(startTime.getHour(), startTime.getMinute() + 15));
    }

    public void setRandomPreset() {
        // Sun modes are cleared so the random clock times below take effect.
        getSelectedSchedule().setSunrise(SunsetSunriseType.NONE);
        getSelectedSchedule().setSunset(SunsetSunriseType.NONE);
        Random rand = new Random();
        rand.setSeed(System.currentTimeMillis());
        // The start hour is 17 to 22 and the end is 1 to 4 hours later. Values past 23 wrap past
        // midnight, so 22 + 3 = 25 becomes 1.
        int startTime = rand.nextInt(6) + 17;
        int endTime = startTime + rand.nextInt(4) + 1;
        endTime = endTime > 23 ? endTime - 24 : endTime;
        setTiming(new Time(startTime, 0), new Time(endTime, 0));
    }

    public void setTiming(Time startTime, Time endTime) {
        getSelectedSchedule().setTiming(startTime, endTime);
    }

    /**
     * Sends scenes one by one: each reply calls this again with the same iterator, so the next
     * scene starts only after the previous reply. When the iterator is empty, the last reply goes
     * to scenesCallback with SUCCESS, so only the final scene's failed ids are passed on.
     */
    private void processScenesSchedules(final Iterator<Scene> scenesToUpdate,
                 MessageResponseCallback<AcknowledgeMessageResponse> scenesCallback,
                 AcknowledgeMessageResponse lastResponse) {
        if (scenesToUpdate.hasNext()) {
            final Scene sceneToUpdateSchedule = scenesToUpdate.next();
            AviOnLogger.d(TAG, "processScenesSchedules, sceneToUpdateSchedule: " + sceneToUpdateSchedule.getName());
            // Adds the edited schedule, in a one-element set, to this scene's associations and
            // removes none, addressing the scene by locator and id.
            scheduleAndScenesHelper.updateSchedulesAssociation(Sets.newHashSet(getSelectedSchedule()),
                    Sets.newHashSet(), sceneToUpdateSchedule, sceneToUpdateSchedule.getLocator(),
                    true, sceneToUpdateSchedule.getAviId(), false, (response, responseCode) ->
                    processScenesSchedules(scenesToUpdate, scenesCallback, response)
            );
        } else {
            scenesCallback.onMessageEnd(lastResponse, MessageResponseCode.SUCCESS);
        }
    }

    public boolean wasNewSchedule() {
        return wasNewSchedule;
    }
}
