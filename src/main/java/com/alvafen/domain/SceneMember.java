/*
 * Pairs an operable item with the operations a scene applies to it, and keeps a flat map of
 * integer state values that mirrors those operations. updateState turns operations into state
 * keys, first dropping color modes that not all devices of a multi-device group support.
 * setOperationsFromState rebuilds operations from those keys. Only the item's id and the state map
 * carry @Expose, and setOperableItem restores the item and rebuilds operations from state.
 * Equality and hashing follow the wrapped item, which Scene relies on to keep one member per item
 * when adding.
 */
package com.alvafen.domain;

import com.alvafen.app.ble.gateway.csr.command.ColorMode;
import com.alvafen.domain.operation.ColorOperation;
import com.alvafen.domain.operation.DimmingOperation;
import com.alvafen.domain.operation.FanOperation;
import com.alvafen.domain.operation.Operation;
import com.alvafen.domain.operation.PowerOperation;
import com.google.common.collect.Maps;
import com.google.common.collect.Lists;
import com.google.gson.annotations.Expose;
import com.rits.cloning.Cloner;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SceneMember {

    /**
     * Values written under the power state key.
     */
    private static final int POWER_OPERATION_VALUE_OFF = 0;
    private static final int POWER_OPERATION_VALUE_ON = 1;
    /**
     * Set from outside; Scene.getChanges reports a member present in both versions as an update
     * only while this is true.
     */
    private boolean modifiedState = false;

    @Expose
    private long operableItemAviId;

    private OperableItem operableItem;

  
    private List<Operation> operations;

    @Expose
    private Map<String, Integer> state;

    public SceneMember(OperableItem operableItem) {
        this.operableItemAviId = operableItem.getAviId();
        this.operableItem = operableItem;
        // Copies the item's current operations and derives state from them.
        setState(operableItem);

    }

    public SceneMember(OperableItem operableItem, List<Operation> operations) {
        this.operableItemAviId = operableItem.getAviId();
        this.operableItem = operableItem;
        // Keeps the caller's list itself rather than a copy; updateState may remove unsupported
        // color operations from that same list.
        this.operations = operations;
        updateState();
    }

    public OperableItem getOperableItem() {
        return operableItem;
    }

    public long getOperableItemAviId() {
        return operableItemAviId;
    }

    public List<Operation> getOperations() {
        return this.operations;
    }

    public List<Operation> getOperationsCopy() {
        List<Operation> operationsCopy = Lists.newArrayList();
        for (Operation operation : operations) {
            // Each operation is deep-cloned with Cloner, so changing the copies leaves this
            // member's operations untouched.
            operationsCopy.add(new Cloner().deepClone(operation));
        }
        return operationsCopy;
    }

    public boolean isModifiedState() {
        return modifiedState;
    }

    public void setModifiedState(boolean modifiedState) {
        this.modifiedState = modifiedState;
    }

    public void setOperableItem(OperableItem operableItem) {
        this.operableItem = operableItem;
        // Rebuilds the operations from state. State is empty when the member was built from an item
        // with no operations.
        setOperationsFromState();

    }

    public void setOperations(List<Operation> operationsToSet) {
        operations = operationsToSet;
        updateState();
    }

    public void setOperationsFromState() {
        this.operations = Lists.newArrayList();
        // Builds a new list in a fixed order (power, dimming, colors, fan), whatever order the
        // operations had before; keys missing from state produce no operation.
        if (this.state.containsKey(Operation.OperationType.POWER.getDescription())) {
            PowerOperation power = new PowerOperation(operableItem);
            power.set(state.get(Operation.OperationType.POWER.getDescription()).intValue());
            // The stored integer is set first and then reduced to a boolean, where any positive
            // value means on, so 1 becomes true and 0 false.
            power.set(power.get() > 0);
            operations.add(power);
        }
        if (this.state.containsKey(Operation.OperationType.DIMMING.getDescription())) {
            DimmingOperation dimming = new DimmingOperation(operableItem);
            dimming.set(state.get(Operation.OperationType.DIMMING.getDescription()).intValue());
            operations.add(dimming);
        }
        if (this.state.containsKey(Operation.OperationType.COLOR.getDescription() + "_RGB")) {
            ColorOperation rgb = new ColorOperation(operableItem, ColorMode.RGB);
            rgb.set(state.get(Operation.OperationType.COLOR.getDescription() + "_RGB").intValue());
            operations.add(rgb);
        }
        if (this.state.containsKey(Operation.OperationType.COLOR.getDescription() + "_RGBW")) {
            ColorOperation rgbw = new ColorOperation(operableItem, ColorMode.RGBW);
            rgbw.set(state.get(Operation.OperationType.COLOR.getDescription() + "_RGBW").intValue());
            // The white channel defaults to 0 when only the RGBW key is present.
            if (this.state.containsKey(Operation.OperationType.COLOR.getDescription() + "_RGBW_WHITE")) {
                rgbw.setWhiteRGBWValue(state.get(Operation.OperationType.COLOR.getDescription() + "_RGBW_WHITE").intValue());
            }else{
                rgbw.setWhiteRGBWValue(0);
            }
            operations.add(rgbw);
        }
        if (this.state.containsKey(Operation.OperationType.COLOR.getDescription() + "_WHITE")) {
            ColorOperation white = new ColorOperation(operableItem, ColorMode.WHITE);
            white.set(state.get(Operation.OperationType.COLOR.getDescription() + "_WHITE").intValue());
            operations.add(white);
        }
        if (this.state.containsKey(Operation.OperationType.COLOR.getDescription() + "_HSLCCT")) {
            ColorOperation hslcct = new ColorOperation(operableItem, ColorMode.HSLCCT);
            hslcct.set(state.get(Operation.OperationType.COLOR.getDescription() + "_HSLCCT").intValue());
            // An HSLCCT entry also needs its _CCT and _SATURATION keys; without them intValue is
            // called on null and throws NullPointerException.
            hslcct.setCCT(state.get(Operation.OperationType.COLOR.getDescription() + "_HSLCCT_CCT").intValue());
            hslcct.setSaturationValue(state.get(Operation.OperationType.COLOR.getDescription() + "_HSLCCT_SATURATION").intValue());
            operations.add(hslcct);
        }
        if (this.state.containsKey(Operation.OperationType.FAN_SPEED.getDescription())) {
            FanOperation fan = new FanOperation(operableItem);
            fan.set(state.get(Operation.OperationType.FAN_SPEED.getDescription()).intValue());
            operations.add(fan);
        }
    }

    public void setState(OperableItem operableItem) {
        // Fills a new list with the item's current operation objects themselves, not clones.
        this.operations = Lists.newArrayList();
        // If the item has no operations, the list is left empty and the state is empty.
        if (operableItem.getOperations() != null) {
            for (Operation operation : operableItem.getOperations().values()) {
                operations.add(operation);
            }
        }
        updateState();
    }

    public void updateState() {
        Map<String, Integer> newState = Maps.newHashMap();
        // -1 means no dimming operation; only the first dimming operation in the list is used.
        int dimValue = -1;

        for (Operation operation : operations) {
            if (Operation.OperationType.DIMMING.equals(operation.getType())) {
                dimValue = operation.get();
                break;
            }
        }

        // Filtering happens after dimValue is read and only drops color operations, so the dimming
        // value is unaffected.
        if (this.operableItem instanceof Group) {
            Group group = (Group) operableItem;
            filterOperationsNotSupported(group.getDevices());
        }

        for (Operation operation : operations) {
            if (operation instanceof ColorOperation) {
                ColorOperation color = (ColorOperation) operation;
                // Each color mode writes the keys that setOperationsFromState reads back; RGBW and
                // HSLCCT store extra components under suffixed keys, and any mode other than RGB,
                // RGBW or HSCCT is stored as _WHITE.
                if (color.isColorModeRGB()) {
                    newState.put(color.getType().getDescription() + "_RGB", color.get());
                } else if (color.isColorModeRGBW()) {
                    newState.put(color.getType().getDescription() + "_RGBW", color.get());
                    newState.put(color.getType().getDescription() + "_RGBW_WHITE", color.getWhiteRGBWValue());
                } else if (color.isColorModeHSCCT()) {
                    newState.put(color.getType().getDescription() + "_HSLCCT", color.get());
                    newState.put(color.getType().getDescription() + "_HSLCCT_CCT", color.getCCT());
                    newState.put(color.getType().getDescription() + "_HSLCCT_SATURATION", color.getSaturationValue());
                } else {
                    newState.put(color.getType().getDescription() + "_WHITE", color.get());
                }
            } else if (operation instanceof PowerOperation) {
                PowerOperation power = (PowerOperation) operation;
                int powerOperationValue = POWER_OPERATION_VALUE_ON;
                // When dimming is present it decides power: dim 0 stores 0 even if the power
                // operation is on, and dim 40 stores 1 even if it is off; without dimming, isOn
                // decides.
                if (dimValue >= 0) {
                    if (dimValue == 0) {
                        powerOperationValue = POWER_OPERATION_VALUE_OFF;
                    }
                } else {
                    if (!power.isOn()) {
                        powerOperationValue = POWER_OPERATION_VALUE_OFF;
                    }
                }
                newState.put(operation.getType().getDescription(), powerOperationValue);
            } else if (operation instanceof DimmingOperation) {
                DimmingOperation dimming = (DimmingOperation) operation;
                newState.put(operation.getType().getDescription(), dimming.get());
            } else if (operation instanceof FanOperation) {
                newState.put(Operation.OperationType.FAN_SPEED.getDescription(), operation.get());
            }
        }
        // A new map replaces the old one, so a map obtained earlier from getState keeps the
        // previous values.
        state = newState;
    }

    public Map<String, Integer> getState() {
        return state;
    }

    @Override
    public boolean equals(Object o) {
        // Casts without a type check, so a non-SceneMember argument throws ClassCastException and
        // null throws NullPointerException.
        return operableItem.equals(((SceneMember) o).getOperableItem());
    }

    @Override
    public int hashCode() {
        // The hash is the item's aviId truncated to int.
        return (int) operableItem.getAviId();
    }

    private void filterOperationsNotSupported(List<Device> devices) {
        // Groups with zero or one device keep every operation.
        if (devices.size() > 1) {
            // Iterates a deep copy so remove can be called on the live list during the loop; only
            // color operations can fail the check.
            for (Operation operation : getOperationsCopy()) {
                boolean areAllDevicesSupport = true;
                Iterator<Device> iterator = devices.iterator();
                while (iterator.hasNext()) {
                    Device device = iterator.next();
                    if (operation instanceof ColorOperation) {
                        ColorOperation color = (ColorOperation) operation;
                        // RGB needs supportRGB, RGBW needs supportRGBW, HSCCT needs supportHue and
                        // any other mode needs supportWhite; the first device lacking support ends
                        // the scan.
                        areAllDevicesSupport = color.isColorModeRGB() ? device.supportRGB()
                                : (color.isColorModeRGBW() ? device.supportRGBW() : (color.isColorModeHSCCT() ? device.supportHue() : device.supportWhite()));
                        if (!areAllDevicesSupport) {
                            break;
                        }
                    }
                }
                if (!areAllDevicesSupport) {
                    // Calls remove on the live list with the cloned operation.
                    operations.remove(operation);
                }
            }
        }
    }
}
