/*
 * Models a set of devices operated as one item. Membership is linked both ways: adding or removing
 * a device also updates that device's group list. Each such change rebuilds the group's operation
 * handler from the union of its members' features, with POWER as the fallback when there are none.
 * Power commands go to every member before the group's own state is updated. Sceneability and V2
 * schedule support require every member to pass.
 */
package com.alvafen.domain;

import com.alvafen.app.changes.ChangesObservable;
import com.alvafen.domain.operation.Operation;
import com.alvafen.domain.operation.OperationHandler;
import com.alvafen.domain.schedule.Schedule;
import com.google.common.base.Function;
import com.google.common.collect.Sets;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Group extends OperableItem {

   private static final int NO_ID = -1;

    private List<Device> devices = Lists.newArrayList();

    public Group() {
        this(NO_ID);
    }

    public Group(long aviId) {
        super(aviId);
        createOperationsHandler(Sets.newHashSet());
    }

    public void addDevice(Device device) {
        addDevice(device, true);
    }

    public void addDevices(Collection<Device> devices) {
        for (Device d: devices) {
            addDevice(d);
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // The clone gets its own device list holding the same Device objects, so membership
        // changes on one group don't show on the other.
        Group clone = (Group) super.clone();
        clone.devices = Lists.newArrayList(this.devices);

        return clone;
    }

    @Override
    public void createOperationsHandler(Set<Product.Feature> supportedFeatures) {

        createOperationsHandler(supportedFeatures, true);
    }

    public void detach() {
        for (Device d : devices) {
            d.removeFromGroup(this);
        }

        devices.clear();
    }

    public void detachDevice(Device device) {
        removeDevice(device);
        notifyStateChange();
    }

    /**
     * Returns a lazy Guava view over the live list, so it reflects later membership changes and
     * maps ids each time it is read.
     */
    public List<Long> devicesId() {
        return Lists.transform(devices, new Function<OperableItem, Long>() {
            @Override
            public Long apply(OperableItem device) {
                return device.getAviId();
            }
        });
    }

    @Override
    public Map<String, Object> getChanges(ChangesObservable parentGroup) {
        Map<String, Object> changes = super.getChanges(parentGroup);
        // Device ids are reported when the counts differ or when any member is missing from the
        // parent. Order is ignored, so the same devices in another order report nothing. The
        // parent must be a Group, or the cast throws.
        if (parentGroup != null) {
            Group parent = (Group) parentGroup;
            if (parent.getDevices().size() != getDevices().size()) {
                changes.put("devices", devicesId());
            } else {
                for (Device device : devices) {
                    if (!parent.getDevices().contains(device)) {
                        changes.put("devices", devicesId());
                        break;
                    }
                }
            }
        }

        return changes;
    }

    public List<Device> getDevices() {
        return devices;
    }

    @Override
    public Item.Tag getTypeTag() {
        return Item.Tag.GROUP;
    }

    @Override
    public boolean hasSchedule(Schedule schedule) {
        if (super.hasSchedule(schedule)) {
            return true;
        } else {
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
    public boolean isHardwareDescriptorable() {
        return false;
    }

    @Override
    public boolean isSceneable() {
        // An empty group passes, as it does in usesSchedulesV2 below.
        for(Device device : this.getDevices()) {
            if(!device.isSceneable()) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected String makeDefaultName() {
        // One member gives a name built from that device's name; any other count, including zero,
        // gives a name such as Group (3 devices).
        return devices.size() == 1 ? "Group with " + devices.get(0).getName() :
                "Group (" + devices.size() + " devices)";
    }

    @Override
    public void off() {
        for (Device d : devices) {
            d.off();
        }
        super.off();
    }

    @Override
    public void on() {
        for (Device d : devices) {
            d.on();
        }
        super.on();
    }

    @Override
    public Set<Device> physicalDevices() {
        return Sets.newHashSet(getDevices());
    }

    /**
     * The handler is rebuilt even when the device was not a member, resetting the operations from
     * the current members.
     */
    public void removeDevice(Device device) {
        if (devices.contains(device)) {
            devices.remove(device);
            device.removeFromGroup(this);
        }

        createOperationsHandler(Sets.newHashSet());
    }

    @Override
    public void toggle() {
        // If the group is on, each member that is on is turned off. If the group is off, dimmable
        // members go to the last dim value and the others turn on. The group's own state flips
        // last.
        Iterator<Device> iterator = devices.iterator();
        while (iterator.hasNext()) {
            OperableItem device = iterator.next();
            if (isOn() && device.isOn()) {
                device.off();
            } else if (isOff()) {
                if(device.supportDim())
                    device.dim(dimLastValue());
                else
                    device.on();
            }
        }
        super.toggle();
    }

    @Override
    public boolean usesSchedulesV2() {
        for(Device device : this.getDevices()) {
            if(!device.usesSchedulesV2()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isScheduleable() {
        return true;
    }

    public void addDevice(Device device, boolean applyState) {
        // A device already present is not added twice, but the handler is still rebuilt.
        if (!devices.contains(device)) {
            devices.add(device);
            device.addGroup(this);

        }
        // applyState only decides whether the restored values are pushed to the operations when
        // the handler is rebuilt.
        if (applyState) {
            this.createOperationsHandler(Sets.newHashSet());
        } else {
            this.createOperationsHandler(Sets.newHashSet(), false);
        }
    }

    public void createOperationsHandler(Set<Product.Feature> supportedFeatures, boolean applyState) {
        // Null state is passed here; the remembered values are applied below, filtered to the
        // operations the current members support.
        operations = new OperationHandler(this, supportedFeatures, null);
        // Guards against devices being null if this runs before the field initializer has assigned
        // it.
        if (devices != null) {
            for (Device d : devices) {
                for (Product.Feature feature : d.getOperations().list()) {
                    operations.addOperation(feature);
                }
            }
        }
        // Example: a group with no members, or whose members expose no features, still gets a
        // POWER operation.
        if (operations.count() == 0) {
            operations.addOperation(Product.Feature.POWER);
        }

        if (operationsState != null) {
            // Only stored values whose key matches an operation now present are carried over;
            // operationsState itself is not changed.
            Map<String, Integer> initialValues = new HashMap<>();
            for (Operation op : operations.values()) {
                if (operationsState.containsKey(op.getType().getDescription())) {
                    initialValues.put(op.getType().getDescription(), operationsState.get(op.getType().getDescription()));
                }
            }
            operations.setOperationsFromState(initialValues, applyState);
        }
    }
}
