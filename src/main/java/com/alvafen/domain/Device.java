/*
 * Models a single physical unit that can be operated, grouped, put in scenes and scheduled, and
 * that reports its state as a change map. Its hardware descriptor, built from vendor, product ID
 * and MAC address, drives most capability checks: groupability, scene and schedule support and the
 * V2 flags all read the descriptor's product or scenes firmware. Every constructor creates an
 * operation handler, and setUpProductAndOperations can later rebuild it from the product's feature
 * set. Group membership is kept on both sides, because Group calls addGroup and removeFromGroup as
 * devices join and leave it.
 */
package com.alvafen.domain;

import com.alvafen.app.AviOnApplication;
import com.alvafen.app.changes.ChangesObservable;
import com.alvafen.domain.operation.OperationHandler;
import com.alvafen.domain.schedule.Schedule;
import com.google.common.base.Optional;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.collect.Lists;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class Device extends OperableItem implements HardwareDescriptorable {

    /**
     * Dim trim bounds read from the JSON keys low and high; it has getters only, and as an inner
     * class each instance belongs to its enclosing Device.
     */
    public class DimConfiguration {
        @SerializedName("low")
        private String low;
        @SerializedName("high")
        private String high;

        public String getHigh() {
            return high;
        }

        public String getLow() {
            return low;
        }
    }

    public enum Configuration {
        DIM("dim"),
        SPEAKER("speaker"),
        AVION_SENSOR("avion_sensor");

        String description;

        Configuration(String description) {
            this.description = description;
        }
    }
    private static String TAG = Device.class.getSimpleName();
    protected UUID uuid;
    private List<Group> groups = Lists.newArrayList();
    @Expose
    protected HardwareDescriptor hardwareDescriptor =
            new HardwareDescriptor();

    @Expose
    protected DimConfiguration dimConfiguration =
            new DimConfiguration();

    @Expose
    protected List<RelatedItem> children = Lists.newArrayList();
    public Device() {
        this(-1);
    }

    /**
     * Every constructor ends up here, so operations is never null: it starts as a handler with no
     * features until a product's features replace it.
     */
    public Device(long aviId) {
        super(aviId);
        pictureID = null;
        createOperationsHandler(Sets.newHashSet());
    }

    public Device(UUID uuidParam, int vendor, int productID, String macAddr, Product concreteDeviceProduct) {
        // The id folds the UUID into an int: each 64-bit half is cut to its low 32 bits, and the
        // two are added with int wraparound. For halves 0x100000002 and 0x3 this gives 2 + 3 = 5,
        // so different UUIDs can share an id.
        this((int) uuidParam.getLeastSignificantBits() + (int) uuidParam.getMostSignificantBits());
        this.uuid = uuidParam;
        this.createHardwareDescriptor(vendor, productID, macAddr);
        // Without a product, the featureless handler from the chained constructor stays in place.
        if (concreteDeviceProduct != null) {
            this.createOperationsHandler(concreteDeviceProduct.getProductFeatures());
        }
    }

    public void addGroup(Group group) {
        this.groups.add(group);
    }

    @Override
    public boolean canUseAsBridge() {
        return !this.getHardwareDescriptor().isBatteryPowered();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // The clone gets its own groups list holding the same Group objects, so adding or removing
        // groups on one device leaves the other's list alone.
        Device clone = (Device) super.clone();
        clone.groups = Lists.newArrayList(this.groups);
        return clone;
    }

    @Override
    public void createHardwareDescriptor(int vendor, int productID, String macAddr) {
        // No firmware versions, mesh status or mandatory OTA are recorded.
        createHardwareDescriptor(vendor, productID, macAddr, null, null, null);
    }

    @Override
    protected void createOperationsHandler(Set<Product.Feature> supportedFeatures) {
        // Hands the stored operationsState to the new handler; Group instead passes null and
        // applies its state afterwards.
        operations = new OperationHandler(this, supportedFeatures, operationsState);
    }

    @Override
    public Map<String, Object> getChanges(ChangesObservable parentDevice) {
        Map<String, Object> changes = super.getChanges(parentDevice);

        // With no parent to compare against, only the superclass's changes are returned.
        if(parentDevice != null) {
            changes.putAll(this.getHardwareDescriptor().getChanges());
        }
        if (parentDevice != null) {
            Map<String, Object> configurations = Maps.newHashMap();
            if (hardwareDescriptor.supportsTrimming()) {
                Map<String, Object> dim = Maps.newHashMap();
                dim.put("low", this.lowTrim);
                dim.put("high", this.highTrim);
                configurations.put("dim", dim);
            }
            if (hardwareDescriptor.getProduct().hasSpeaker()) {
                Map<String, Object> speaker = Maps.newHashMap();
                // A pending pair value of 1 is reported once and then reset to 0, so the next call
                // reports the speaker mode instead; calling this method changes the device.
                if(speakerPair == 1) {
                    speaker.put("pair", this.speakerPair);
                    this.speakerPair = 0;
                } else {
                    speaker.put("mode", this.speakerMode);
                }
                configurations.put("speaker", speaker);
            }
            changes.put("configurations", configurations);
            if(hardwareDescriptor.getProduct().hasAviOnSensorConfig()) {
                changes.put("children", this.children);
            }
        }
        return changes;
    }

    private Object getConfigurationValue(Configuration conf) {
        return null;
    }

    public List<RelatedItem> getChildren() {
        return children;
    }

    public List<Group> getGroups() {
        return groups;
    }

    public int getGroupsQuantity() {
        return this.groups.size();
    }

    @Override
    public HardwareDescriptor getHardwareDescriptor() {
        return hardwareDescriptor;
    }

    @Override
    public Item.Tag getTypeTag() {
        return Item.Tag.DEVICE;
    }

    @Override
    public UUID getUuid() {
        return uuid;
    }

    public Boolean hasConfiguration(Configuration conf) {
        Boolean result = Boolean.FALSE;
        Object value = getConfigurationValue(conf);
        if (value != null) {
            if (value instanceof String) {
                result = value != null;
            } else if (value instanceof List) {
                result = value != null;
            }
        }
        return result;
    }

    @Override
    public boolean hasScene(Scene scene) {
        // A scene counts if any of the device's groups has it, or if it is among the device's own
        // scenes.
        for(Group group : this.groups) {
            if(group.hasScene(scene)) {
                return true;
            }
        }
        return scenes.contains(scene);
    }

    public boolean hasScenesFirmware() {
        return this.getHardwareDescriptor().hasScenesFirmware();
    }

    @Override
    public boolean hasSchedule(Schedule schedule) {
        // Checks run in order: the superclass's own check, then each group, then each of the
        // device's scenes, and the first hit returns true.
        if (super.hasSchedule(schedule)) {
            return true;
        } else {
            for (Group group : groups) {
                if (group.hasSchedule(schedule)) {
                    return true;
                }
            }

            for (Scene scene : scenes) {
                if (scene.hasSchedule(schedule)) {
                    return true;
                }
            }

        }

        return false;
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public boolean isGroupable() {
        return this.getHardwareDescriptor().getProduct().isGroupable();
    }

    @Override
    public boolean isHardwareDescriptorable() {
        return true;
    }

    @Override
    public boolean isSceneable() {
        return this.getHardwareDescriptor().getProduct().isSceneable() && this.hasScenesFirmware();
    }

    @Override
    public boolean isScheduleable() {
        return this.getHardwareDescriptor().getProduct().isScheduleable();
    }

    @Override
    protected String makeDefaultName() {
        return "Device #" + this.getAviId();
    }

    @Override
    public Set<Device> physicalDevices() {
        return Sets.newHashSet(this);
    }

    public void removeFromGroup(Group group) {
        this.groups.remove(group);
    }

    /**
     * A null argument is ignored and the current list kept; a non-null list is stored as given,
     * not copied.
     */
    public void setChildren(List<RelatedItem> children) {
        if (children != null) {
            this.children = children;
        }
    }

    @Override
    public boolean usesGroupsV2() {
        // A null product yields false; otherwise both the product flag and scenes firmware are
        // required.
        return this.getHardwareDescriptor().getProduct() != null &&
                this.getHardwareDescriptor().getProduct().usesGroupsV2() &&
                this.hasScenesFirmware();
    }

    @Override
    public boolean usesSchedulesV2() {
        return this.getHardwareDescriptor().getProduct().usesScheduleV2() && this.hasScenesFirmware();
    }

    /**
     * A null device does nothing. The handler is rebuilt only when the lookup result passes isPresent();
     * otherwise the existing handler is kept.
     */
    public static  void setUpProductAndOperations(Device device) {
        if (device != null) {
            // The lookup uses the vendor and product ID already stored in the descriptor, so the
            // descriptor must be set before this is called.
            Optional<Product> productOptional = AviOnApplication.getInstance().getProductsManager().find(
                    device.getHardwareDescriptor().getVendor(),
                    device.getHardwareDescriptor().getProductID());
            if(productOptional.isPresent()) {
                device.createOperationsHandler(productOptional.get().getProductFeatures());
            }
        }
    }

    @Override
    public void createHardwareDescriptor(int vendor, int productID, String macAddr, String[] firmVersions, MeshStatus meshStatus, MandatoryOta mandatoryOta) {
        hardwareDescriptor = new HardwareDescriptor(vendor, productID, macAddr, firmVersions, meshStatus, mandatoryOta);
    }
}
