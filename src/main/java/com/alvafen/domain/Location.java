package com.alvafen.domain;

import android.content.Context;

import com.alvafen.app.AviOnApplication;
import com.alvafen.app.LocationService.SunConfiguration;
import com.alvafen.app.PermissionsManager;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.app.changes.AvidsRangesManager;
import com.alvafen.app.changes.RangeType;
import com.alvafen.app.favorites.FavoriteManager_;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.domain.Item.Tag;
import com.alvafen.domain.function.EntityTransformToIdFunction;
import com.alvafen.domain.function.ItemTransformFunction;
import com.alvafen.domain.predicate.ItemIdPredicate;
import com.alvafen.domain.predicate.ItemTagPredicate;
import com.alvafen.domain.predicate.ScheduleIdPredicate;
import com.alvafen.domain.schedule.Schedule;
import com.alvafen.domain.schedule.Time;
import com.alvafen.event.EventManager;
import com.alvafen.event.LocationUpdateEvent;
import com.alvafen.rest.PushChangesResponse;
import com.alvafen.util.DateUtils;
import com.alvafen.util.StringUtils;
import vendor.common.util.primitives.AviIdComparator;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.gson.annotations.Expose;

import java.time.DateTimeException;
import java.time.ZoneId;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

public class Location extends Entity {
    private static String TAG = "Location";

    /**
     * A TTL taken from a DTO is capped at TTL_MAX by setTTL. setTtlValue stores its argument
     * unchecked.
     */
    public static final int TTL_DEFAULT = 55;
    public static final int TTL_MAX = 127;

    @Expose
    protected String name;

    @Expose
    protected String passphrase;

    @Expose
    protected GeoCoordinate coordinate;

    @Expose
    protected int dstOffset;

    @Expose
    protected int timeZoneOffset;

    @Expose
    protected String scheduleMigratedOn;

    @Expose
    protected String timeZoneId;

    @Expose
    protected String timeZoneName;

    @Expose
    protected List<Item> items = Lists.newArrayList();

    @Expose
    private List<Schedule> schedules = Lists.newArrayList();

    @Expose
    private List<Favorite> favorites = Lists.newArrayList();
    private List<SunConfiguration> sunriseSunset = Lists.newArrayList();
    private EventManager eventManager = new EventManager();

    private static final int MAX_SCENES_V2 = 10;
    private static final int MAX_SCHEDULES_V2 = 10;
    public static final int MAX_SCHEDULES_LEGACY = 7;

    protected PermissionsManager permissionsManager;

    @Expose
    protected int ttlValue = TTL_DEFAULT;

    public Location(final Context context) {
        super(1);

        setPermissionsManager(context);
    }

    /**
     * Returns one more than the highest aviId among items of this tag, or minimalId when there are
     * none. Gaps are never reused, and the result is not raised to minimalId. For example, ids 3
     * and 7 give 8.
     */
    private long getNextItemId(final int minimalId, final Tag tag) {
        final Collection<Item> currentItemsByGroupType = getItems(tag);

        if (!currentItemsByGroupType.isEmpty()) {
            return Collections.max(currentItemsByGroupType, Location::compareByAviId).getAviId() + 1;
        }

        return minimalId;
    }

    /**
     * Returns the lowest id in the inclusive range minId..maxId that is not in learnedAddresses.
     * For example, 1..10 with 1, 2 and 4 taken gives 3. When minId > maxId the loop never runs, so
     * Integer.MIN_VALUE is returned.
     */
    private long getUnusedId(final long minId, final long maxId, final List<Long> learnedAddresses) {
        long unusedId = Integer.MIN_VALUE;   // returned when every id in the range is taken

        long i;
        for (i = minId; i <= maxId; i++) {
            if (!learnedAddresses.contains(i)) {
                unusedId = i;
                break;
            }
        }
        return unusedId;
    }

    /**
     * Adds another item to the location.
     *
     * @param item The item to be added.
     */
    public void addItem(final Item item) {
        // No duplicate check is made. The back-reference is set after the item is in the list.
        items.add(item);
        item.setLocation(this);
    }

    /**
     * Adds a schedule to the location. Note that this does not take the maximum number limitation
     * into account.
     *
     * @param schedule The schedule to be added.
     */
    public void addSchedule(Schedule schedule) {
        schedules.add(schedule);
    }

    /**
     * Creates a default schedule and adds it to the location.
     *
     * @return The newly created schedule.
     */
    public Schedule createSchedule() {
        Schedule schedule = Schedule.createDefault(this);
        addSchedule(schedule);
        return schedule;
    }

    /**
     * Fills location with the data from dto
     *
     * @param dto object with data to fill
     */
    public void fillData(final PushChangesResponse.LocationDTO dto) {
        // Unlike update, the name is overwritten even with null, and the event is posted whenever
        // both coordinates are present. Passphrase, migration date and zone id/name keep their old
        // values when the DTO has none. DST and zone offsets are always overwritten.
        this.setAviId(dto.getId());
        this.name = dto.getName();

        if ((dto.getLatitude() != null) && dto.getLongitude() != null) {
            this.coordinate = GeoCoordinate.create(dto.getLatitude(), dto.getLongitude());
            if (eventManager == null) {
                eventManager = new EventManager();
            }
            eventManager.post(new LocationUpdateEvent(getCoordinate()));
        }

        if (!Strings.isNullOrEmpty(dto.getPassphrase())) {
            this.passphrase = dto.getPassphrase();

        }

        this.dstOffset = dto.getDst();
        this.timeZoneOffset = dto.getTimeZone();

        if (dto.getScheduleMigrated() != null) {
            this.scheduleMigratedOn = dto.getScheduleMigrated();
        }
        if (!Strings.isNullOrEmpty(dto.getTimeZoneId())) {
            this.timeZoneId = dto.getTimeZoneId();
        }
        if (!Strings.isNullOrEmpty(dto.getTimeZoneName())) {
            this.timeZoneName = dto.getTimeZoneName();
        }

        this.setTTL(dto);
    }

    /**
     * Searches for an item by id.
     *
     * @param itemId The id to search for.
     * @return The item or <code>absent</code>.
     */
    public Optional<OperableItem> findAllOperableItem(long itemId) {
        // Searches every operable item regardless of the user's access. findOperableItem only
        // searches what the user may see.
        return Iterables.tryFind(getAllOperableItems(), new ItemIdPredicate(itemId));
    }

    /**
     * Searches for an item by id.
     *
     * @param itemId The id to search for.
     * @return The item or <code>absent</code>.
     */
    public Optional<Item> findItem(final long itemId) {
        final List<Item> items = getItems();
        return Iterables.tryFind(items, new ItemIdPredicate(itemId));
    }

    /**
     * Searches for an operable item by id.
     *
     * @param itemId The id to search for.
     * @return The operable item or <code>absent</code>.
     */
    public Optional<OperableItem> findOperableItem(long itemId) {
        return Iterables.tryFind(getOperableItems(), new ItemIdPredicate(itemId));
    }

    /**
     * Searches for a RAB by id.
     *
     * @param itemId The id to search for.
     * @return The RAB or <code>absent</code>.
     */
    public Optional<Rab> findRab(long itemId) {
        return Iterables.tryFind(getRabs(), new ItemIdPredicate(itemId));
    }

    /**
     * Gets all available hardware descriptorables in the location.
     *
     * @return All hardware descriptorables.
     */
    public List<HardwareDescriptorable> getAllHardwareDescriptorables() {
        return FluentIterable.from(getItems())
                .filter(HardwareDescriptorable.class)
                .toList();
    }

    /**
     * Gets all operable items in the location (devices, groups, scenes).
     *
     * @return All operable items.
     */
    public List<OperableItem> getAllOperableItems() {
        // Builds a new sorted list on each call, so changes to it do not reach the location.
        return FluentIterable.from(getItems())
                .filter(OperableItem.class)
                .toSortedList(new UnitIdComparator());
    }

    /**
     * Retrieves the controllers that are currently installed in the location.
     *
     * @return List of controllers.
     */
    public List<Controller> getControllers() {
        // Lists.transform gives a lazy view over the snapshot from getItems(tag). The cast
        // function runs on each access, and items added later are not visible.
        return Lists.transform(getItems(Tag.CONTROLLER), new ItemTransformFunction<Controller>());
    }

    /**
     * Retrieves the coordinate of the location.
     *
     * @return Geographical coordinate of the location.
     */
    public GeoCoordinate getCoordinate() {
        return coordinate;
    }

    /**
     * Retrieves the devices that are currently installed in the location.
     *
     * @return List of devices.
     */
    public List<Device> getDevices() {
        return Lists.transform(getItems(Tag.DEVICE), new ItemTransformFunction<Device>());
    }

    /**
     * Retrieves copies of the location's groups and devices.
     *
     * @return List of copied groups and devices.
     */
    public List<OperableItem> getDevicesAndGroupsCopy() {
        // Groups come first, then devices. Each entry is a copy, so editing it leaves the location
        // unchanged.
        final List<OperableItem> result = Lists.newArrayList();
        for (Group group : getGroups()) {
            result.add(group.copyOperableItem());
        }
        for (Device device : getDevices()) {
            result.add(device.copyOperableItem());
        }
        return result;
    }

    /**
     * Retrieves the DST offset of the location.
     *
     * @return DST offset.
     */
    public int getDstOffset() {
        return dstOffset;
    }

    /**
     * Sorts the live list in place and returns it, so callers who modify it change the location.
     * Collections.sort is stable, so equal positions keep their insertion order.
     */
    public synchronized List<Favorite> getFavorites() {
        Collections.sort(favorites, new Comparator<Favorite>() {
            @Override
            public int compare(Favorite lhs, Favorite rhs) {
                return Integer.compare(lhs.getPosition(), rhs.getPosition());
            }
        });

        return favorites;
    }

    /**
     * Retrieves the groups that are currently installed in the location.
     *
     * @return List of groups.
     */
    public List<Group> getGroups() {
        return Lists.transform(getItems(Tag.GROUP), new ItemTransformFunction<Group>());
    }

    /**
     * Searches for a hardware descriptor possessing the given mac address.
     *
     * @param mac The mac address to look for.
     * @return Either the hardware descriptor with the given mac address or
     * <code>absent</code>.
     */
    public Optional<HardwareDescriptorable> getHardwareDescriptorable(final String mac) {
        return Iterables.tryFind(getAllHardwareDescriptorables(), new Predicate<HardwareDescriptorable>() {
            @Override
            public boolean apply(HardwareDescriptorable input) {
                return input.getHardwareDescriptor().compareMacAddress(mac);
            }
        });
    }

    /**
     * Gets an item identified by it's tag and ID.
     *
     * @param tag The item's tag.
     * @param id  The item's ID.
     * @return The item.
     */
    public Item getItem(final Tag tag, final long id) {
        // Null when nothing matches, as the create and update guards in ChangesExecutor expect.
        final Optional<Item> foundItem = Iterables.tryFind(getItems(tag),
                Predicates.and(new ItemTagPredicate(tag), new ItemIdPredicate(id)));

        return foundItem.orNull();
    }

    /**
     * Retrieves all of the items that are currently installed in the location. Possible results are
     * controllers, devices, groups, RABs or scenes.
     *
     * @return List of installed items.
     */
    public List<Item> getItems() {
        // Returns the live list, not a copy.
        return items;
    }

    /**
     * Max number of scenes depends on the user's permissions
     *
     * @return Max number of scenes supported
     */
    public int getMaxScenes() {
        // The 20 limit takes priority when both permissions are set. With neither, the limit is
        // MAX_SCENES_V2 (10).
        int maxScenes = MAX_SCENES_V2;
        if (permissionsManager.isSceneLimit20()) {
            maxScenes = 20;
        } else if (permissionsManager.isSceneLimit10()) {
            maxScenes = 10;
        }
        return maxScenes;
    }

    /**
     * Max number of schedules depends on the user's permissions
     *
     * @return Max number of schedule supported
     */
    public int getMaxSchedules() {
        // Same precedence as getMaxScenes: 20 first, then 10, otherwise MAX_SCHEDULES_V2.
        int maxSchedules = MAX_SCHEDULES_V2;
        if (permissionsManager.isScheduleLimit20()) {
            maxSchedules = 20;
        } else if (permissionsManager.isScheduleLimit10()) {
            maxSchedules = 10;
        }
        return maxSchedules;
    }

    /**
     * Name of the location
     *
     * @return name of location
     */
    public String getName() {
        return name;
    }

    /**
     * Provides the next ID behavior to be used by locations of given capabilities.
     *
     * @param guestSensor True if is a guest sensor.
     * @return the next behavior ID to be used
     */
    public long getNextBehaviorId(Set<Behavior> existingBehaviors, boolean guestSensor) {
        final List<Long> behaviorIds = Lists.transform(Lists.newArrayList(existingBehaviors),
                new EntityTransformToIdFunction());
        // The upper bound is always getMaxBehaviors(false) = 20. Guest sensors therefore draw from
        // 16..20, which is five ids. Integer.MIN_VALUE is returned when the range is full.
        final long minId = guestSensor ? 16 : 1;
        final long maxId = getMaxBehaviors(false);
        return getUnusedId(minId, maxId, behaviorIds);
    }

    /**
     * Provides the next ID device to be used by locations of given capabilities.
     *
     * @return the next device ID to be used
     */

    public long getNextDeviceId(final AvidsRangesManager rangesManager, final User user) {
        // Devices, controllers and RABs share one id space. Each tag is floored at the DEVICE
        // minimum, and the largest next id wins. For example, with minimum 1, devices up to 5, a
        // controller at 9 and no RABs, the result is max(6, 10, 1) = 10.
        final long nextDeviceId = getNextItemId(rangesManager.getMinRange(RangeType.DEVICE, user), Tag.DEVICE);
        final long nextControllerId = getNextItemId(rangesManager.getMinRange(RangeType.DEVICE, user), Tag.CONTROLLER);
        final long nextRabId = getNextItemId(rangesManager.getMinRange(RangeType.DEVICE, user), Tag.RAB);
        return Math.max(Math.max(nextDeviceId, nextControllerId), nextRabId);
    }

    /**
     * Provides the next group ID.
     *
     * @return the next group ID to be used
     */

    public long getNextGroupId(final AvidsRangesManager rangesManager, final User user) {
        return getNextItemId(rangesManager.getMinRange(RangeType.GROUP, user), Tag.GROUP);
    }

    /**
     * Unlike device and group ids, freed scene ids are reused: this picks the lowest free id in
     * 1..getMaxScenes(). Integer.MIN_VALUE is returned when all are taken.
     */
    public long getNextSceneId() {
        final List<Scene> scenes = getScenes();
        final List<Long> sceneIds = Lists.transform(scenes, new EntityTransformToIdFunction());
        return getUnusedId(1, getMaxScenes(), sceneIds);
    }

    /**
     * Provides the next ID schedule to be used by locations of given capabilities.
     *
     * @return the next schedule ID to be used
     */
    public long getNextScheduleId() {
        final List<Schedule> schedules = getSchedules();
        final List<Long> scheduleIds = Lists.transform(schedules, new EntityTransformToIdFunction());
        // The limit depends on the user's permissions, so the same schedules can yield a free id
        // for one user and none for another.
        long maxId = getMaxSchedules();

        return getUnusedId(1, maxId, scheduleIds);
    }

    /**
     * Gets an operable item identified by the given id.
     *
     * @param itemId The item's id.
     * @return The operable item.
     */
    public OperableItem getOperableItem(final long itemId) {
        // Throws IllegalStateException when the id is not among the items this user can access.
        return Iterables.tryFind(getOperableItems(), new ItemIdPredicate(itemId)).get();
    }

    /**
     * Gets the operable items in the location (devices, groups, scenes) the user has access to.
     *
     * @return All operable items.
     */
    public List<OperableItem> getOperableItems() {
        List<OperableItem> items;

        // Full access returns every OperableItem of any tag. The other branches start from devices
        // only and add groups or scenes when permitted.
        if (User.getInstance().hasGroupsAccess() && User.getInstance().hasScenesAccess()) {
            items = getAllOperableItems();
        } else if (User.getInstance().hasGroupsAccess()) {
            items = FluentIterable.from(getDevices())
                    .transform(new ItemTransformFunction<OperableItem>())
                    .append(getGroups())
                    .toSortedList(new UnitIdComparator());

        } else if (User.getInstance().hasScenesAccess()) {
            items = FluentIterable.from(getDevices())
                    .transform(new ItemTransformFunction<OperableItem>())
                    .append(getScenes())
                    .toSortedList(new UnitIdComparator());
        } else {
            items = FluentIterable.from(getDevices())
                    .transform(new ItemTransformFunction<OperableItem>())
                    .toSortedList(new UnitIdComparator());
        }

        return items;
    }

    /**
     * Passphrase of Location
     *
     * @return passphrase code
     */
    public String getPassphrase() {
        return passphrase;
    }

    /**
     * Retrieves the RABs that are currently installed in the location.
     *
     * @return List of RABs.
     */
    public List<Rab> getRabs() {
        return Lists.transform(getItems(Tag.RAB), new ItemTransformFunction<Rab>());
    }

    /**
     * Retrieves the scenes that are currently installed in the location.
     *
     * @return List of scenes.
     */
    public List<Scene> getScenes() {
        return Lists.transform(getItems(Tag.SCENE), new ItemTransformFunction<Scene>());
    }

    /**
     * Gets a specific schedule of the location.
     *
     * @param id The ID of the schedule that is to be retrieved.
     * @return The schedule with the specified ID.
     */
    public Schedule getSchedule(final long id) {
        // Null when no schedule has this id, as the guards in ChangesExecutor expect.
        return Iterables.tryFind(getSchedules(), new ScheduleIdPredicate(id)).orNull();
    }

    /**
     * Last Schedule Migration
     *
     * @return Date of last schedule migration
     */
    public String getScheduleMigratedOn() {

        return scheduleMigratedOn;
    }

    /**
     * @return schedules for location
     */
    public List<Schedule> getSchedules() {
        return schedules;
    }

    /**
     * Get sunrise and sunset times for the present month, converting the configured local time to
     * the new specified time zone.
     *
     * @param timeZone The new time zone.
     */
    public SunConfiguration getSunConfigurationForToday(TimeZone timeZone) {
        // Returns null when there is no entry for this month. If conversion fails, the unconverted
        // configuration is returned instead.
        SunConfiguration todaySunConfiguration = getSunConfigurationForToday();

        if (todaySunConfiguration != null) {
            try {
                todaySunConfiguration = new SunConfiguration(todaySunConfiguration, timeZone);
            } catch (ParseException | IndexOutOfBoundsException e) {
                // keep the unconverted configuration
            }
        }

        return todaySunConfiguration;
    }

    public List<SunConfiguration> getSunriseSunset() {

        return sunriseSunset;
    }

    public ZoneId getTimeZoneId() {
        String correctTimeZoneId = null;
        // A stored zone id takes precedence over the zone name. Empty strings count as absent.
        if (!StringUtils.isNullOrEmpty(timeZoneId)) {
            correctTimeZoneId = timeZoneId;
        } else if (!StringUtils.isNullOrEmpty(timeZoneName)) {
            correctTimeZoneId = timeZoneName;
        }
        if (correctTimeZoneId != null) {
            try {
                return ZoneId.of(correctTimeZoneId);
            } catch (DateTimeException e) {
                // fall back to an available zone with the same last path segment (city)
                try {
                    final String[] splitted = correctTimeZoneId.split("/");
                    final String cityName = splitted[splitted.length - 1];
                    // getAvailableZoneIds is an unordered set. If several zones share the last
                    // segment, which one is returned is not fixed. A value without "/" is compared
                    // whole.
                    for (String id : ZoneId.getAvailableZoneIds()) {
                        final String[] availableSplitted = id.split("/");
                        final String availableCityName = availableSplitted[availableSplitted.length - 1];
                        if (cityName.equals(availableCityName)) {
                            return ZoneId.of(id);
                        }
                    }
                    // Returns null when nothing is stored or no zone matches, so callers must
                    // handle null.
                    return null;
                } catch (DateTimeException dte) {
                    return null;
                }
            }
        }
        return null;
    }

    public int getTimeZoneOffset() {
        return timeZoneOffset;
    }

    public int getTtlValue() {
        return ttlValue;
    }

    public boolean hasCoordinate() {
        return getCoordinate() != null;
    }

    /**
     * Determines whether the location has a RAB that is online, or the fake RAB online flag is active.
     */
    public boolean hasRabOnline() {
        // The credentials flag alone makes this true, whatever the RABs report. Credentials are
        // null-checked before the flag is read.
        return ((User.getInstance().getCredentials() != null &&
                User.getInstance().getCredentials().isFakeRabOnlineActive()) ||
                Iterables.any(getRabs(), new Predicate<Rab>() {
                    @Override
                    public boolean apply(Rab input) {
                        return input.isOnline();
                    }
                }));
    }

    /**
     * Determines whether the location has sunrise and sunset times.
     *
     * @return True if sunset and sunrise times are available.
     */
    public boolean hasSunriseSunset() {
        // setSunriseSunset accepts null, hence the null check.
        return sunriseSunset != null && !sunriseSunset.isEmpty();
    }

    public boolean isScheduleMigrated() {
        // An empty date counts as not migrated.
        return !Strings.isNullOrEmpty(scheduleMigratedOn);
    }

    /**
     * Removes an item from the location and from the favorites.
     *
     * @param item The Item to be removed.
     */
    public void removeItem(final Item item) {
        // The favorite, keyed by the item's aviId, is removed before the item itself. The item is
        // removed by equals.
        FavoriteManager_.getInstance_(AviOnApplication.getInstance()).
                removeFavorite(this, new Favorite(item.getAviId()));
        items.remove(item);
    }

    /**
     * Removes a schedule from the location.
     *
     * @param schedule The schedule to be removed.
     */
    public void removeSchedule(final Schedule schedule) {
        getSchedules().remove(schedule);
    }

    public void setDstOffset(final int dstOffset) {
        this.dstOffset = dstOffset;
    }

    public void setPermissionsManager(Context context) {
        permissionsManager = PermissionsManager_.getInstance_(context);
    }

    public void setScheduleMigratedOn(String scheduleMigratedOn) {
        this.scheduleMigratedOn = scheduleMigratedOn;
    }

    public void setSunriseSunset(final List<SunConfiguration> sunConfigurations) {
        this.sunriseSunset = sunConfigurations;
    }

    public void setTimeZoneOffset(final int timeOffset) {
        this.timeZoneOffset = timeOffset;
    }

    public void setTtlValue(int ttlValue) {
        this.ttlValue = ttlValue;
    }

    private void setTTL(final PushChangesResponse.LocationDTO dto) {
        if (dto.getTtlValue() != null) {
            // Caps at TTL_MAX with no lower bound. For example, 200 becomes 127 and 60 stays 60. A
            // null TTL keeps the current value.
            this.ttlValue = dto.getTtlValue() <= TTL_MAX ? dto.getTtlValue() : TTL_MAX;
        }
    }

    /**
     * Unlike fillData, a null name is ignored, the passphrase is never touched, and the event is
     * posted only when the coordinate actually changes. With no previous coordinate, equals(null)
     * is false, so the first coordinate always posts.
     */
    public void update(final PushChangesResponse.LocationDTO dto) {
        this.setAviId(dto.getId());

        if (dto.getName() != null) {
            this.name = dto.getName();
        }

        if ((dto.getLatitude() != null) && dto.getLongitude() != null) {
            GeoCoordinate tmpCoordinate = GeoCoordinate.create(dto.getLatitude(), dto.getLongitude());
            if (!tmpCoordinate.equals(this.getCoordinate())) {
                this.coordinate = tmpCoordinate;
                // eventManager has no @Expose. Instances made without running field initializers
                // can reach here with it null.
                if (eventManager == null) {
                    eventManager = new EventManager();
                }
                eventManager.post(new LocationUpdateEvent(getCoordinate()));
            }
        }

        this.dstOffset = dto.getDst();
        this.timeZoneOffset = dto.getTimeZone();

        if (dto.getScheduleMigrated() != null) {
            this.scheduleMigratedOn = dto.getScheduleMigrated();
        }
        if (!Strings.isNullOrEmpty(dto.getTimeZoneId())) {
            this.timeZoneId = dto.getTimeZoneId();
        }
        if (!Strings.isNullOrEmpty(dto.getTimeZoneName())) {
            this.timeZoneName = dto.getTimeZoneName();
        }

        this.setTTL(dto);
    }

    /**
     * Updates/sets the geographical coordinate of the location.
     *
     * @param latitude  The new latitude of the location.
     * @param longitude The new longitude of the location.
     */
    public void updateCoordinate(final double latitude, final double longitude) {
        // Sets the coordinate without posting a LocationUpdateEvent.
        this.coordinate = GeoCoordinate.create(latitude, longitude);
    }

    /**
     * Updates the location's devices and groups from a new list of operable items.
     *
     * @param items The list of operable items.
     */
    public void updateDeviceAndGroupsItems(final List<OperableItem> items) {
        // Devices and groups are matched by equals and removed. The new items are appended after
        // the remaining scenes, controllers and RABs, and they get no setLocation back-reference,
        // unlike addItem.
        this.items.removeAll(getDevices());
        this.items.removeAll(getGroups());
        this.items.addAll(items);
    }

    /**
     * Updates the location's items with new values. The item equal to the provided item is
     * replaced by it.
     *
     * @param item The updated version of the item to be updated.
     */
    public void updateItem(final Item item) {
        // Requires an equal item to exist. Otherwise indexOf returns -1 and set throws an
        // IndexOutOfBoundsException.
        final int i = items.indexOf(item);
        items.set(i, item);
    }

    /**
     * Updates the location's operable items with new values. The item equal to the provided item
     * is replaced by it.
     *
     * @param item The updated version of the operable item to be updated.
     */
    public void updateOperableItem(final OperableItem item) {
        final int i = items.indexOf(item);
        items.set(i, item);
    }

    /**
     * Sets the schedule to the specified value.
     *
     * @param schedule The schedule to be updated.
     */
    public void updateSchedule(Schedule schedule) {
        try {
            // When no equal schedule exists, indexOf gives -1 and nothing is added.
            int i = schedules.indexOf(schedule);
            schedules.set(i, schedule);
        } catch (ArrayIndexOutOfBoundsException e) {
            AviOnLogger.e(TAG, e.getLocalizedMessage());
        }

    }

    public int getMaxBehaviors(boolean guestSensor) {
        // Guest sensors get 5, all others 20.
        return guestSensor ? MAX_GUEST_SENSOR_BEHAVIORS : MAX_BEHAVIORS_V2;
    }

    public int getMaxSchedules(OperableItem item) {
        // Items without v2 schedules are held to 7 whatever the user's permissions.
        if (item.usesSchedulesV2()) {
            return getMaxSchedules();
        }
        return MAX_SCHEDULES_LEGACY;
    }

    private static int compareByAviId(final Item left, final Item right) {
        return AviIdComparator.compare(left.getAviId(), right.getAviId());
    }

    private static final int MAX_BEHAVIORS_V2 = 20;
    private static final int MAX_GUEST_SENSOR_BEHAVIORS = 5;

    public SunConfiguration getSunConfigurationForToday() {
        SunConfiguration sunConfiguration;

        try {
            // Calendar.MONTH is zero-based, so January reads index 0 and March reads index 2. A
            // list shorter than the current month's index yields null.
            int todaysMonthIdx = DateUtils.get().calendar().get(Calendar.MONTH);
            sunConfiguration = sunriseSunset != null ?
                    sunriseSunset.get(todaysMonthIdx) : null;

        } catch (IndexOutOfBoundsException e) {
            sunConfiguration = null;
        }

        return sunConfiguration;
    }

    public Item findItem(ItemLocator locator) {
        return getItem(locator.getTag(), locator.getKey());
    }

    public OperableItem findOperableItem(ItemLocator locator) {
        Item item = getItem(locator.getTag(), locator.getKey());
        if (!(item instanceof OperableItem)) {
            return null;
        }
        return (OperableItem) item;
    }

    /**
     * Gets all items of the given tag (e.g. all devices in the location).
     *
     * @param tag The tag of the desired items.
     * @return A list of all items matching the given tag.
     */
    public List<Item> getItems(final Tag tag) {
        // Filters a copy, so callers may iterate while items changes. A null tag returns every
        // item. A new list is built on each call.
        return Lists.newArrayList(Iterables.filter(Lists.newArrayList(items),
                tag == null ? Predicates.<Item>alwaysTrue() : new ItemTagPredicate(tag)));
    }

    public Schedule createSchedule(Time startTime, Time endTime) {
        if (startTime == null) {
            // 06 and 00 are octal literals, equal to 6 and 0. A leading zero on 08 or 09 would not
            // compile. The defaults are 06:00 to 18:00.
            startTime = new Time(06, 00);
        }
        if (endTime == null) {
            endTime = new Time(18, 00);
        }
        Schedule schedule = new Schedule(startTime, endTime, this);
        addSchedule(schedule);
        return schedule;
    }


}
