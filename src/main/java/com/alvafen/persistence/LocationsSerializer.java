/*
 * Converts the Locations object graph to and from JSON with Gson, reading and writing only @Expose
 * fields. Cross-references between items of the current location are written as separate maps of
 * aviId numbers, then linked back to objects after the plain fields are read. Reading nests three
 * Gson instances. The one for Locations delegates each Location to LocationDeserializer, and that
 * one delegates each Item to UnitDeserializer, which picks the concrete class from a "tag"
 * property that UnitSerializer writes. Writing reuses one cached Gson that prepareSerializer
 * builds, and LocationsObjectSerializer adds the relationship maps.
 */
package com.alvafen.persistence;

import android.annotation.SuppressLint;
import android.content.Context;

import com.alvafen.app.AviOnApplication;
import com.alvafen.app.changes.ChangesListener;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.domain.Controller;
import com.alvafen.domain.Device;
import com.alvafen.domain.Group;
import com.alvafen.domain.Item;
import com.alvafen.domain.ItemLocator;
import com.alvafen.domain.Location;
import com.alvafen.domain.Locations;
import com.alvafen.domain.OperableItem;
import com.alvafen.domain.Rab;
import com.alvafen.domain.Scene;
import com.alvafen.domain.SceneMember;
import com.alvafen.domain.schedule.Schedule;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.EBean;

@EBean(scope = EBean.Scope.Singleton)
public class LocationsSerializer implements Serializer<Locations> {

    private static final String TAG = "LocationsSerializer";

    /**
     * Kept as a field so prepareSerializer can configure it and build gsonForSerializer from it.
     */
    private final GsonBuilder builderForSerializer = new GsonBuilder();
    private Gson gsonForSerializer;

    @AfterInject
    protected void afterInject() {
        // Builds the serializing Gson once, right after injection, so serialize() normally skips
        // the null check's rebuild.
        prepareSerializer();
    }

    @Override
    public Locations deserialize(final String jsonBody) {
        // A fresh Gson is built on each call; unlike the serializing side, no deserializer state
        // is cached between calls.
        GsonBuilder builderForDeserializer = new GsonBuilder();

        builderForDeserializer.excludeFieldsWithoutExposeAnnotation();
        builderForDeserializer.registerTypeAdapter(Locations.class, new LocationsObjectDeserializer());
        Gson gsonForDeserializer = builderForDeserializer.create();
        return gsonForDeserializer.fromJson(jsonBody, Locations.class);
    }

    @Override
    public String serialize(Locations object) {
        // Covers an instance created without afterInject having run.
        if (gsonForSerializer == null) {
            prepareSerializer();
        }

        return executeSerializer(gsonForSerializer, object);
    }

    private String executeSerializer(Gson gson, Locations object) {
        return gson.toJson(object);
    }

    private void prepareSerializer() {
        builderForSerializer.excludeFieldsWithoutExposeAnnotation();
        builderForSerializer.registerTypeAdapter(Locations.class, new LocationsObjectSerializer());
        gsonForSerializer = builderForSerializer.create();
    }

    /**
     * Writes an Item with its normal fields plus a "tag" property holding the Item.Tag enum name,
     * which UnitDeserializer needs to choose the concrete class.
     */
    private class UnitSerializer extends ExtendableSerializer<Item> {

        @Override
        protected void addExtraProperties(final JsonElement jsonElement, final Item object, final JsonSerializationContext context) {
            JsonObject jsonObject = jsonElement.getAsJsonObject();
            jsonObject.addProperty("tag", object.getLocator().getTag().name());
        }

    }

    private class UnitDeserializer implements JsonDeserializer<Item> {

        @Override
        public Item deserialize(final JsonElement json, final Type typeOfT,
                                final JsonDeserializationContext context) {
            Item item;
            final JsonObject jsonObject = json.getAsJsonObject();
            final JsonElement tagJson = jsonObject.get("tag");
            final String tag = tagJson.getAsString();
            try {
                // valueOf needs the exact enum name. For example, "DEVICE" selects Device.class,
                // while an unknown name throws IllegalArgumentException, which the catch below
                // turns into a JsonParseException.
                switch (Item.Tag.valueOf(tag)) {
                    case CONTROLLER:
                        item = context.deserialize(json, Controller.class);
                        break;
                    case GROUP:
                        item = context.deserialize(json, Group.class);
                        break;
                    case DEVICE:
                        item = context.deserialize(json, Device.class);
                        // Devices and scenes get their product and operation setup straight after
                        // field mapping, before initialize() runs on them.
                        Device.setUpProductAndOperations((Device) item);
                        break;
                    case RAB:
                        item = context.deserialize(json, Rab.class);
                        break;
                    case SCENE:
                        item = context.deserialize(json, Scene.class);
                        Scene.setUpOperations((Scene) item);
                        break;
                    default:
                        item = null;
                }

                // Every item read here is initialized and registered with the ChangesListener
                // singleton, so loading a location registers each of its items.
                item.initialize();
                ChangesListener.getInstance().register(item);

                return item;
            } catch (final IllegalArgumentException cause) {
                final String message = tag + " item type not supported";
                AviOnLogger.d(TAG, message);
                throw new JsonParseException(message, cause);
            }
        }

    }

    private class LocationDeserializer implements JsonDeserializer<Location> {

        @Override
        public Location deserialize(final JsonElement json, final Type typeOfT,
                                    final JsonDeserializationContext context) {

            // A separate Gson without a Location adapter does the plain field mapping; running
            // fromJson with the Gson that is calling this deserializer would come straight back
            // here.
            GsonBuilder builderForDeserializer = new GsonBuilder();
            builderForDeserializer.excludeFieldsWithoutExposeAnnotation();
            builderForDeserializer.registerTypeAdapter(Item.class, new UnitDeserializer());

            Gson gsonForDeserializer = builderForDeserializer.create();

            // Simple deserialize
            Location location = gsonForDeserializer.fromJson(json, Location.class);

            // Tell items about their parent location
            for (Item item : location.getItems()) {
                // The parent location is not read from JSON, so each item's back-reference is set
                // here after mapping.
                item.setLocation(location);
            }

            return location;
        }

    }


    private class LocationsObjectDeserializer implements JsonDeserializer<Locations> {

        @Override
        public Locations deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {

            // This inner Gson has no adapter for Locations, which keeps fromJson below from
            // recursing into this method; Location objects still go through LocationDeserializer.
            GsonBuilder builderForDeserializer = new GsonBuilder();
            builderForDeserializer.excludeFieldsWithoutExposeAnnotation();
            builderForDeserializer.registerTypeAdapter(Location.class, new LocationDeserializer());

            Gson gsonForDeserializer = builderForDeserializer.create();

            // Simple deserialize
            Locations locations = gsonForDeserializer.fromJson(json, Locations.class);

            // Complex deserialize

            // Location
            final Location currentLocation = locations.getCurrentLocation();
            // Only the current location gets its permissions manager and its relationships
            // rebuilt; other locations keep just their plain fields.
            if (currentLocation != null) {

                final Context appContext = AviOnApplication.getInstance().getApplicationContext();

                currentLocation.setPermissionsManager(appContext);

                // Handle group-devices relationship
                if (json.getAsJsonObject().get("groupToDevices") != null) {

                    // Gson writes Map<Long, List<Long>> keys as strings, so entries look like
                    // "12": [5, 7]. A group with aviId 12 is looked up as "12", and devices 5 and
                    // 7 are attached to it.
                    JsonObject groupToDevicesJson = json.getAsJsonObject().get("groupToDevices").getAsJsonObject();

                    for (Group group : currentLocation.getGroups()) {
                        String groupId = Long.toString(group.getAviId());
                        if (groupToDevicesJson.has(groupId)) {
                            JsonArray idsForGroup = groupToDevicesJson.getAsJsonArray(groupId);
                            for (JsonElement deviceIdJson : idsForGroup) {
                                final Integer deviceIdInt = deviceIdJson.getAsInt();
                                // The lookup is limited to DEVICE items, and an id with no
                                // matching device is skipped.
                                Device device = (Device) currentLocation.findOperableItem(new ItemLocator(Item.Tag.DEVICE, deviceIdInt));

                                if (device != null) {
                                    group.addDevice(device, false);
                                }
                            }
                        }
                    }
                }

                // Handle members relationship
                if (json.getAsJsonObject().get("sceneToMembers") != null) {

                    JsonObject sceneToMembersJson = json.getAsJsonObject().get("sceneToMembers").getAsJsonObject();

                    for (Scene scene : currentLocation.getScenes()) {
                        String sceneId = Long.toString(scene.getAviId());
                        if (sceneToMembersJson.has(sceneId)) {
                            JsonArray idsForScene = sceneToMembersJson.getAsJsonArray(sceneId);

                            for (JsonElement memberIdJson : idsForScene) {
                                final Integer memberIdInt = memberIdJson.getAsInt();

                                // Members may be any operable item. Each id found is bound to the
                                // first SceneMember holding that aviId, and the scene is added to
                                // the item. Ids with no item or no matching member are ignored.
                                final Optional<OperableItem> operableItem = currentLocation.findAllOperableItem(memberIdInt);
                                if (operableItem.isPresent()) {
                                    OperableItem item = operableItem.get();
                                    for (SceneMember sceneMember : scene.getMembers()) {
                                        if (sceneMember.getOperableItemAviId() == item.getAviId()) {
                                            sceneMember.setOperableItem(item);
                                            item.addScene(scene);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // Handle controller operable item relationship
                if (json.getAsJsonObject().get("controller_operable_item_id") != null) {

                    // The map holds one operable item per controller. For example, "3": 9 links
                    // controller 3 to operable item 9, and both must exist for the link to be
                    // made.
                    JsonObject controllerWithOperableItemId = json.getAsJsonObject().get("controller_operable_item_id").getAsJsonObject();

                    for (final Map.Entry<String, JsonElement> controllerOperableId : controllerWithOperableItemId.entrySet()) {

                        // The key is parsed with Integer.parseInt, so it must be a decimal number
                        // that fits in an int.
                        final Optional<Item> item = currentLocation.findItem(Integer.parseInt(controllerOperableId.getKey()));
                        if (item.isPresent()) {
                            Controller controller = (Controller) item.get();
                            final Optional<OperableItem> operableItem = currentLocation.findAllOperableItem(controllerOperableId.getValue().getAsInt());
                            if (operableItem.isPresent()) {
                                controller.setOperableItem(operableItem.get());
                            }
                        }
                    }
                }

                // Handle schedule operable items relationship
                if (json.getAsJsonObject().get("operableItemInSchedules") != null) {
                    JsonObject operableItemInSchedules = json.getAsJsonObject().get("operableItemInSchedules").getAsJsonObject();

                    // Schedules get their location set only inside this branch, so data without
                    // "operableItemInSchedules" leaves setLocation uncalled.
                    if (currentLocation.getSchedules() != null) {
                        for (Schedule schedule : currentLocation.getSchedules()) {

                            schedule.setLocation(currentLocation);

                            String scheduleId = Long.toString(schedule.getAviId());

                            if (operableItemInSchedules.has(scheduleId)) {
                                JsonArray operableItemIds = operableItemInSchedules.getAsJsonArray(scheduleId);
                                for (JsonElement operableItemIdJson : operableItemIds) {
                                    final Integer operableItemIdInt = operableItemIdJson.getAsInt();
                                    OperableItem operableItem = currentLocation.findAllOperableItem(operableItemIdInt).orNull();
                                    if (operableItem != null) {
                                        schedule.addOperableItem(operableItem, false);
                                    }
                                }
                            }
                        }
                    }

                }

                // Handle operable item schedules relationships
                if (json.getAsJsonObject().get("schedulesInOperableItem") != null) {
                    JsonObject operableItemSchedules = json.getAsJsonObject().get("schedulesInOperableItem").getAsJsonObject();

                    // The reverse map is read from the item side, but the link is still made
                    // through schedule.addOperableItem, just as in the block above.
                    for (OperableItem operableItem : currentLocation.getAllOperableItems()) {

                        String operableItemId = Long.toString(operableItem.getAviId());

                        if (operableItemSchedules.has(operableItemId)) {

                            JsonArray scheduleIds = operableItemSchedules.getAsJsonArray(operableItemId);

                            for (JsonElement scheduleIdJson : scheduleIds) {
                                final Integer scheduleIdInt = scheduleIdJson.getAsInt();
                                // A schedule id that getSchedule cannot resolve returns null and
                                // is skipped.
                                Schedule schedule = currentLocation.getSchedule(scheduleIdInt);

                                if (schedule != null) {
                                    schedule.addOperableItem(operableItem, false);

                                }
                            }
                        }
                    }
                }
            }
            return locations;
        }
    }

    /**
     * Custom serializer for class Locations that also writes the relationships between the items of the
     * current location.
     */
    private class LocationsObjectSerializer extends ExtendableSerializer<Locations> {

        @Override
        protected void extendBuilder(final GsonBuilder builder) {
            // Items inside the locations are written through UnitSerializer, so each one carries
            // its "tag".
            builder.registerTypeAdapter(Item.class, new UnitSerializer());
        }

        @Override
        @SuppressLint("UseSparseArrays")
        protected void addExtraProperties(final JsonElement element, final Locations myLocations,
                                          final JsonSerializationContext context) {

            Location location = myLocations.getCurrentLocation();
            // With no current location, only the plain fields are written and none of the five
            // relationship maps appear.
            if (location != null) {

                // Handle group-devices relationship
                Map<Long, List<Long>> groupToDevicesRelationship = Maps.newHashMap();
                for (Group group : location.getGroups()) {
                    List<Long> devicesIdForGroup = Lists.newArrayList();

                    for (Device device : group.getDevices()) {
                        final long deviceId = device.getAviId();
                        devicesIdForGroup.add(deviceId);
                    }

                    long groupId = group.getAviId();
                    groupToDevicesRelationship.put(groupId, devicesIdForGroup);
                }
                element.getAsJsonObject().add("groupToDevices", context.serialize(groupToDevicesRelationship));

                // Handle scene-member relationship
                Map<Long, List<Long>> sceneToMembersRelationship = Maps.newHashMap();
                for (Scene scene : location.getScenes()) {
                    List<Long> operableItemIdsForScene = Lists.newArrayList();

                    // Null entries from getMembersItem are skipped, so a scene lists only members
                    // that have an item.
                    for (OperableItem operableItem : scene.getMembersItem()) {
                        if (operableItem != null) {
                            final long operableItemId = operableItem.getAviId();

                            operableItemIdsForScene.add(operableItemId);
                        }
                    }

                    long sceneId = scene.getAviId();
                    sceneToMembersRelationship.put(sceneId, operableItemIdsForScene);
                }
                element.getAsJsonObject().add("sceneToMembers", context.serialize(sceneToMembersRelationship));

                // Handle controller-operable item relationship
                Map<Long, Long> controllerToOperableItemsRelationship = Maps.newHashMap();
                for (Controller controller : location.getControllers()) {
                    // Controllers without an operable item are left out of the map entirely.
                    if (controller.hasOperableItem()) {
                        final OperableItem controllerItem = controller.getOperableItem();
                        long operableItemId = controllerItem.getAviId();
                        long controllerId = controller.getAviId();
                        controllerToOperableItemsRelationship.put(controllerId, operableItemId);
                    }
                }
                element.getAsJsonObject().add("controller_operable_item_id", context.serialize(controllerToOperableItemsRelationship));

                // Handle schedule operable items relationship
                Map<Long, List<Long>> schedulesToOperableItemsRelationship = Maps.newHashMap();

                if (location.getSchedules() != null) {
                    for (Schedule schedule : location.getSchedules()) {

                        List<Long> operableItemIdsForSchedule = Lists.newArrayList();

                        // A schedule whose operable item list is null is still written, with an
                        // empty list.
                        if (schedule.getOperableItems() != null) {
                            for (OperableItem operableItem : schedule.getOperableItems()) {
                                long operableItemId = operableItem.getAviId();
                                operableItemIdsForSchedule.add(operableItemId);
                            }
                        }

                        long scheduleId = schedule.getAviId();
                        schedulesToOperableItemsRelationship.put(scheduleId, operableItemIdsForSchedule);
                    }
                }

                element.getAsJsonObject().add("operableItemInSchedules", context.serialize(schedulesToOperableItemsRelationship));

                // Handle operable item schedules relationship
                Map<Long, List<Long>> operableItemSchedulesRelationship = Maps.newHashMap();

                // Uses the same item list that the reader walks for "schedulesInOperableItem", so
                // both sides key by the same aviId values.
                for (OperableItem operableItem : location.getAllOperableItems()) {

                    List<Long> schedulesIdForOperableItem = Lists.newArrayList();

                    for (Schedule schedule : operableItem.getSchedules()) {
                        long scheduleId = schedule.getAviId();
                        schedulesIdForOperableItem.add(scheduleId);
                    }

                    long operableItemId = operableItem.getAviId();
                    operableItemSchedulesRelationship.put(operableItemId, schedulesIdForOperableItem);
                }
                element.getAsJsonObject().add("schedulesInOperableItem", context.serialize(operableItemSchedulesRelationship));
            }
        }

    }

}
