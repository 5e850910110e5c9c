/*
 * Models a controller device that holds behaviors, the actions it controls, a configuration and a
 * hardware descriptor; these four fields carry Gson's Expose annotation. Actions are kept in a
 * hash set and are looked up, replaced or removed by index or by target id, while behaviors are
 * found by aviId, given unique names and sorted by aviId. getChanges builds the change map for
 * this item from the base item changes, the hardware descriptor changes, association data that
 * PushChanges builds for the configuration type and, except for scene controllers, the sorted
 * behaviors. cloneSettingsFrom copies another controller's actions, behaviors, operable item and
 * configuration onto this one.
 */
package com.alvafen.domain;

import com.alvafen.app.changes.ChangesObservable;
import com.alvafen.rest.PushChanges;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.google.common.collect.Lists;
import com.google.gson.annotations.Expose;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public class Controller extends Item implements HardwareDescriptorable {
    @Expose
    protected Set<Behavior> behaviors = Sets.newHashSet();
    @Expose
    protected Set<ControlledAction> controlledActions = Sets.newHashSet();
    @Expose
    protected ControllerConfiguration controllerConfiguration = new ControllerConfiguration();
    @Expose
    protected HardwareDescriptor hardwareDescriptor = new HardwareDescriptor();
    /**
     * operableItem and uuid have no Expose annotation, unlike the four fields above.
     */
    protected OperableItem operableItem;
    protected UUID uuid;
    private static final int UNKNOWN_DEVICE_ID = -1;

    @Override
    public boolean isHardwareDescriptorable() {
        return true;
    }

    public Controller() {
        this(UNKNOWN_DEVICE_ID);
    }

    public Controller(long id) {
        super(id);
        this.pictureID = null;
    }

    public Controller(UUID uuid, int vendor, int productID, String macAddr, Product product) {
        // The id comes from the UUID's least significant bits cast to int, so only their low 32
        // bits are kept.
        this((int) uuid.getLeastSignificantBits());
        this.uuid = uuid;
        createHardwareDescriptor(vendor, productID, macAddr);
    }

    public void addControlledItem(ControlledAction controlledAction) {
        // Removing first means an equal action already in the set is replaced by the new instance;
        // HashSet.add alone would keep the old one.
        if (controlledActions.contains(controlledAction)) {
            controlledActions.remove(controlledAction);
        }
        controlledActions.add(controlledAction);
    }

    @Override
    public boolean canUseAsBridge() {
        return !getHardwareDescriptor().isBatteryPowered();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        Controller copy = (Controller) super.clone();
        // Gives the copy its own controlledActions set, so adding or removing actions on one
        // controller does not change the other; only this field gets a new set here.
        copy.controlledActions = Sets.newHashSet();
        copy.controlledActions.addAll(this.controlledActions);
        return copy;
    }

    public void cloneSettingsFrom(@Nullable Controller controller) {
        // A null source changes nothing. The action and behavior sets are copied into new sets,
        // the operable item reference is shared, and the configuration is copied into this
        // controller's existing configuration object.
        if (controller != null) {
            controlledActions = Sets.newHashSet(controller.controlledActions);
            operableItem = controller.operableItem;
            controllerConfiguration.copyConfigurationFrom(controller.getControllerConfiguration());
            behaviors = Sets.newHashSet(controller.behaviors);
            // Checks this controller's own product, not the source's.
            if (hardwareDescriptor.getProduct().isAviOnSensorStandalone()) {
                controllerConfiguration.setThirdPartySensor(true);
            }
        }
    }

    @Override
    public void createHardwareDescriptor(int vendor, int productID, String macAddr) {
        hardwareDescriptor = new HardwareDescriptor(vendor, productID, macAddr, null, null, null);
    }

    public Behavior findBehavior(IdLocator aBehavior) {
        for (Behavior behavior : getBehaviors()) {
            // Returns the first behavior, in hash-set order, whose aviId equals the locator's key,
            // or null if none matches.
            if (aBehavior.getKey() == behavior.getAviId()) {
                return behavior;
            }
        }
        return null;
    }

    public Set<Behavior> getBehaviors() {
        return behaviors;
    }

    @Override
    public Map<String, Object> getChanges(ChangesObservable changesObservable) {
        Map<String, Object> changes = super.getChanges(changesObservable);
        // A null changesObservable yields only the base item changes.
        if (changesObservable != null) {
            // The observable must be a Controller or this cast throws; it is passed on only for
            // scene controllers.
            Controller controller = (Controller) changesObservable;
            changes.putAll(getHardwareDescriptor().getChanges());
            // At most one association block is added, chosen by type, and a type not listed here
            // adds none; for example, ECO_SENSOR adds the eco sensor data and then a behaviors
            // entry.
            if (ControllerConfiguration.Type.GENERIC.equals(controllerConfiguration.getType())) {
                changes.putAll(PushChanges.createControllerAssociationData(this));
            } else if (ControllerConfiguration.Type.MC_WONG_SENSOR.equals(controllerConfiguration.getType())) {
                changes.putAll(PushChanges.createMcWongSensorControllerAssociationData(this));
            } else if (ControllerConfiguration.Type.ECO_SENSOR.equals(controllerConfiguration.getType())) {
                changes.putAll(PushChanges.createEcoSensorControllerAssociationData(this));
            } else if (ControllerConfiguration.Type.CREE_BACKLIGHT.equals(controllerConfiguration.getType())) {
                changes.putAll(PushChanges.createCreeBacklightControllerAssociationData(this));
            } else if (ControllerConfiguration.Type.AVI_ON_SENSOR.equals(controllerConfiguration.getType())) {
                changes.putAll(PushChanges.createAviOnSensorControllerAssociationData(this));
            } else if (ControllerConfiguration.Type.SCENE_CONTROLLER.equals(controllerConfiguration.getType())){
                changes.putAll(PushChanges.createSceneControllerConfigurationData(this, controller));
            } else if (ControllerConfiguration.Type.TIME_KEEPER.equals(controllerConfiguration.getType())){
                changes.putAll(PushChanges.createTimeKeeperAssociationData(this));
            }
            // Scene controllers get no behaviors entry; all other types send the behaviors sorted
            // by aviId.
            if (!ControllerConfiguration.Type.SCENE_CONTROLLER.equals(controllerConfiguration.getType())) {
                changes.put("behaviors", PushChanges.updateBehaviorChanges(getSortedBehaviors(), hardwareDescriptor.getProduct().hasAviOnSensorConfig()));
            }
        }
        return changes;
    }

    public Set<ControlledAction> getControlledActions() {
        return controlledActions;
    }

    public ControlledAction getControlledItem(int i) {
        // Returns the first action with index i, or null; when several share an index, hash-set
        // order decides which one is returned.
        for (ControlledAction controlledAction : controlledActions) {
            if (i == controlledAction.getIndex()) {
                return controlledAction;
            }
        }
        return null;
    }

    public ControllerConfiguration getControllerConfiguration() {
        return controllerConfiguration;
    }

    @Override
    public HardwareDescriptor getHardwareDescriptor() {
        return hardwareDescriptor;
    }

    @Override
    public long getMeshAviId() {
        // A controller whose configuration has a parent uses the parent's avid as its mesh id;
        // otherwise it uses its own aviId.
        return controllerConfiguration.getParent() != null ? controllerConfiguration.getParent().getAvid() : getAviId();
    }

    public String getNextBehaviorName(Behavior newBehavior) {
        String newBehaviorName = newBehavior.getNaming();
        int i = 0;
        int iMaxCount = 0;
        Iterator it = behaviors.iterator();
        while (it.hasNext()) {
            Behavior b = (Behavior) it.next();
            if (b.getNaming().equals(newBehavior.getNaming())) {
                // The first match sets i to 1. Each later match must have a name whose text after
                // the naming, trimmed, parses with Integer.parseInt, otherwise NumberFormatException
                // is thrown, and i keeps the largest value.
                if (iMaxCount == 0) {
                    i = 1;
                } else if (i < Integer.parseInt(b.getName().substring(b.getNaming().length()).trim())) {
                    i = Integer.parseInt(b.getName().substring(b.getNaming().length()).trim());
                }
                iMaxCount++;
            }
        }
        // Example: if no behavior shares the naming "Dim", the result is "Dim"; if exactly one
        // does, i is 1 and the result is "Dim 1".
        if (iMaxCount != 0) {
            return newBehaviorName + " " + i;
        }
        return newBehaviorName;
    }

    public OperableItem getOperableItem() {
        return operableItem;
    }

    public Set<Behavior> getSortedBehaviors() {
        // The TreeSet orders by aviId and treats equal aviIds as one element, so only the first
        // behavior added with a given aviId stays.
        Set<Behavior> sortedBehaviors = Sets.newTreeSet(new OrderByID());
        sortedBehaviors.addAll(behaviors);
        return sortedBehaviors;
    }

    @Override
    protected String makeDefaultName() {
        // For example, an aviId of 12 gives "Controller #12".
        return "Controller #" + getAviId();
    }

    @Override
    public Tag getTypeTag() {
        return Tag.CONTROLLER;
    }

    @Override
    public UUID getUuid() {
        return uuid;
    }

    public boolean hasOperableItem() {
        return this.operableItem != null;
    }

    public void removeAllControlledItem() {
        controlledActions.clear();
    }

    public void removeControlledItemAt(int i) {
        ControlledAction controlledItem = null;
        // Removes at most one action, the first found with index i; no match leaves the set
        // unchanged.
        Iterator it = controlledActions.iterator();
        while (it.hasNext()) {
            ControlledAction item = (ControlledAction) it.next();
            if (i == item.getIndex()) {
                controlledItem = item;
                break;
            }
        }
        if (controlledItem != null) {
            controlledActions.remove(controlledItem);
        }
    }

    public void removeControlledItemById(long id) {
        // Loops over a list copy so that every action whose target is id can be removed from the
        // set during the loop without a ConcurrentModificationException.
        for (ControlledAction controlledAction : Lists.newArrayList(controlledActions)) {
            if (id == controlledAction.getTarget()) {
                controlledActions.remove(controlledAction);
            }
        }
    }

    public void setBehaviors(Set<Behavior> behaviors) {
        // Stores the given set itself, not a copy, so later changes to the caller's set show up
        // here.
        this.behaviors = behaviors;
    }

    public void setControlledActions(Set<ControlledAction> controlledActions) {
        this.controlledActions = controlledActions;
    }

    public void setControllerConfiguration(ControllerConfiguration controllerConfiguration) {
        this.controllerConfiguration = controllerConfiguration;
    }

    public void setOperableItem(OperableItem operableItem) {
        this.operableItem = operableItem;
    }

    @Override
    public void createHardwareDescriptor(int vendor, int productID, String macAddr, String[] firmVersions, MeshStatus meshStatus, MandatoryOta mandatoryOta) {
        hardwareDescriptor = new HardwareDescriptor(vendor, productID, macAddr, firmVersions, meshStatus, mandatoryOta);
    }

    private class OrderByID extends Ordering<Behavior> {
        private OrderByID() {
        }

        @Override
        public int compare(Behavior behavior, Behavior secondBehavior) {
            // A null behavior compares as if its aviId were 0.
            return Long.valueOf(behavior != null ? behavior.getAviId() : 0).compareTo(Long.valueOf(secondBehavior != null ? secondBehavior.getAviId() : 0));
        }
    }
}
