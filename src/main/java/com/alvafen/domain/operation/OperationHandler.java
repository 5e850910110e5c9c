/*
 * Keeps the operations an operable item supports, keyed by product feature, and converts them to
 * and from the item's stored state map. The constructor builds operations from the feature set
 * through addOperation, and may then replace them with ones restored from the item's saved state.
 * All color features share one ColorOperation under the COLOR key. On, off and toggle commands go
 * to the dimming and power operations together, and fall back to a private PowerOperation when
 * neither exists. updateState writes each operation's current value to the item under string keys,
 * and setOperationsFromState reads the same keys back.
 */
package com.alvafen.domain.operation;

import com.alvafen.app.ble.gateway.csr.command.ColorMode;
import com.alvafen.domain.OperableItem;
import com.alvafen.domain.Product;
import com.google.common.collect.Maps;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OperationHandler {
    /**
     * Suffixes appended to an operation type's description to name each color value in the state
     * map; an RGBW color, for example, writes both an RGBW_COLOR_KEY entry and an RGBW_WHITE_KEY
     * entry.
     */
    public static final String HSLCCT_CCT_KEY = "_HSLCCT_CCT";
    public static final String HSLCCT_KEY = "_HSLCCT";
    public static final String HSLCCT_SATURATION_KEY = "_HSLCCT_SATURATION";
    /**
     * Values that updateState stores in the power entry of the state map.
     */
    private static final int POWER_OPERATION_VALUE_OFF = 0;
    private static final int POWER_OPERATION_VALUE_ON = 1;
    public static final String RGBW_COLOR_KEY = "_RGBW";
    public static final String RGBW_WHITE_KEY = "_RGBW_WHITE";
    public static final String RGB_KEY = "_RGB";
    private static final String TAG = "OperationHandler";
    public static final String WHITE_KEY = "_WHITE";
    /**
     * Fallback power state used only when the map holds neither POWER nor DIM; it is never put in
     * the map, so has() and list() don't report it.
     */
    private DimmingOperation defaultOperation;
    private OperableItem operableItem;
    /**
     * COLOR holds the one real ColorOperation, while WHITE, RGB, RGBW, HUE, SATURATION and
     * DIM_SPEED_CONFIG hold NullOperation markers whose only effect is to make has() true.
     */
    private Map<Product.Feature, Operation> operations = Maps.newHashMap();

    /**
     * The map argument is only tested for null; the state actually restored is read from the item
     * by setOperationsFromState(), which replaces operations built from the feature set. An empty
     * feature set yields a single POWER operation.
     */
    public OperationHandler(OperableItem operableItem, Set<Product.Feature> featureSet, Map<String, Integer> map) {
        this.operableItem = operableItem;
        this.operations.clear();
        this.defaultOperation = new PowerOperation(operableItem);
        if (featureSet.size() != 0) {
            for (Product.Feature feature : featureSet) {
                addOperation(feature);
            }
        } else {
            addOperation(Product.Feature.POWER);
        }
        if (map != null) {
            setOperationsFromState();
        }
    }

    /**
     * Power wins over dimming when both exist, so such an item reports the PowerOperation's active
     * flag even if the dimmer says otherwise.
     */
    private boolean checkOnState() {
        if (hasPower()) {
            return power().isOn();
        }
        if (hasDim()) {
            return dim().isOn();
        }
        return this.defaultOperation.isOn();
    }

    /**
     * Dim comes before power, so bulk commands reach the dimmer first; with neither present the
     * fallback operation gets the command, which keeps on and off callable on any item.
     */
    private List<DimmingOperation> getDimmeableOperations() {
        List<DimmingOperation> list = Lists.newArrayList();
        if (hasDim()) {
            list.add(dim());
        }
        if (hasPower()) {
            list.add(power());
        }
        if (list.isEmpty()) {
            list.add(this.defaultOperation);
        }
        return list;
    }

    /**
     * Integer midpoint of the item's white range: min 2700 and max 6500 give 4600, and an odd sum
     * drops its half.
     */
    private void setDefaultWhiteValue(ColorOperation colorOperation) {
        colorOperation.setValue((this.operableItem.getWhiteMax() + this.operableItem.getWhiteMin()) / 2);
    }

    /**
     * A feature that is already present keeps its existing operation, so repeat calls change
     * nothing; features not listed in the switch are ignored.
     */
    public void addOperation(Product.Feature feature) {
        ColorOperation colorOperation;
        switch (feature) {
            case POWER:
                if (!this.operations.containsKey(Product.Feature.POWER)) {
                    this.operations.put(Product.Feature.POWER, new PowerOperation(this.operableItem));
                    return;
                }
                return;
            case DIM:
                if (!this.operations.containsKey(Product.Feature.DIM)) {
                    this.operations.put(Product.Feature.DIM, new DimmingOperation(this.operableItem));
                    return;
                }
                return;
            case WHITE:
                // Only WHITE gets a starting value; the other color modes start with whatever
                // ColorOperation sets.
                colorOperation = new ColorOperation(this.operableItem, ColorMode.WHITE);
                setDefaultWhiteValue(colorOperation);
                break;
            case RGB:
                colorOperation = new ColorOperation(this.operableItem, ColorMode.RGB);
                break;
            case RGBW:
                colorOperation = new ColorOperation(this.operableItem, ColorMode.RGBW);
                break;
            case HUE:
                colorOperation = new ColorOperation(this.operableItem, ColorMode.HSLCCT);
                break;
            case SATURATION:
                if (!this.operations.containsKey(feature)) {
                    this.operations.put(feature, new NullOperation());
                    return;
                }
                return;
            case DIM_SPEED_CONFIG:
                if (!this.operations.containsKey(feature)) {
                    this.operations.put(feature, new NullOperation());
                    return;
                }
                return;
            case FAN_DEMO:
                if (!this.operations.containsKey(Product.Feature.FAN_DEMO)) {
                    this.operations.put(Product.Feature.FAN_DEMO, new FanOperation(this.operableItem));
                    return;
                }
                return;
            case CANDLELIGHT:
                if (!this.operations.containsKey(Product.Feature.CANDLELIGHT)) {
                    this.operations.put(Product.Feature.CANDLELIGHT, new CandlelightOperation(this.operableItem));
                    return;
                }
                return;
            default:
                return;
        }
        // Color features are marked by a placeholder and share one color operation
        if (!this.operations.containsKey(feature)) {
            this.operations.put(feature, new NullOperation());
        }
        // Only the first color feature added fills COLOR, so adding RGB then WHITE leaves an
        // RGB-mode operation, with the WHITE marker present and WHITE's new operation discarded.
        if (!this.operations.containsKey(Product.Feature.COLOR)) {
            this.operations.put(Product.Feature.COLOR, colorOperation);
        }
    }

    /**
     * These accessors cast the map entry and return null when the feature is absent, so check the
     * matching has method first.
     */
    public CandlelightOperation candlelight() {
        return (CandlelightOperation) this.operations.get(Product.Feature.CANDLELIGHT);
    }

    public ColorOperation color() {
        return (ColorOperation) this.operations.get(Product.Feature.COLOR);
    }

    /**
     * Counts map entries, including NullOperation markers and COLOR, so an item with POWER and RGB
     * counts three.
     */
    public int count() {
        return this.operations.size();
    }

    public DimmingOperation dim() {
        return (DimmingOperation) this.operations.get(Product.Feature.DIM);
    }

    public FanOperation fanSpeed() {
        return (FanOperation) this.operations.get(Product.Feature.FAN_DEMO);
    }

    public boolean has(Product.Feature feature) {
        return this.operations.containsKey(feature);
    }

    public boolean hasCandlelight() {
        return has(Product.Feature.CANDLELIGHT);
    }

    public boolean hasDim() {
        return has(Product.Feature.DIM);
    }

    public boolean hasFanDemo() {
        return has(Product.Feature.FAN_DEMO);
    }

    public boolean hasHue() {
        return has(Product.Feature.HUE);
    }

    public boolean hasPower() {
        return has(Product.Feature.POWER);
    }

    public boolean hasRGB() {
        return has(Product.Feature.RGB);
    }

    public boolean hasRGBW() {
        return has(Product.Feature.RGBW);
    }

    public boolean hasSaturation() {
        return has(Product.Feature.SATURATION);
    }

    public boolean hasSpeedDimmer() {
        return has(Product.Feature.DIM_SPEED_CONFIG);
    }

    public boolean hasWhite() {
        return has(Product.Feature.WHITE);
    }

    /**
     * Needs the CANDLELIGHT feature; without it candlelight() returns null and this call, like
     * setCandlelightIsActive, throws NullPointerException.
     */
    public boolean isCandlelightActive() {
        return candlelight().isCandlelightActive();
    }

    public boolean isOff() {
        return !isOn();
    }

    public boolean isOn() {
        return checkOnState();
    }

    /**
     * Returns the map's live key view, so it reflects later additions rather than a snapshot.
     */
    public Set<Product.Feature> list() {
        return this.operations.keySet();
    }

    public void off() {
        // When both exist, dimming and power are both switched, which keeps their on states in
        // step.
        for (DimmingOperation operation : getDimmeableOperations()) {
            operation.off();
        }
    }

    public void on() {
        for (DimmingOperation operation : getDimmeableOperations()) {
            operation.on();
        }
    }

    public PowerOperation power() {
        return (PowerOperation) this.operations.get(Product.Feature.POWER);
    }

    public void setCandlelightIsActive(boolean active) {
        candlelight().setCandlelightActive(active);
    }

    /**
     * Restores from the item's own saved map with propagate true; if the item has no saved state,
     * nothing changes.
     */
    public void setOperationsFromState() {
        Map<String, Integer> operationsState = this.operableItem.getOperationsState();
        if (operationsState != null) {
            setOperationsFromState(operationsState, true);
        }
    }

    public void toggle() {
        for (DimmingOperation operation : getDimmeableOperations()) {
            operation.toggle();
        }
    }

    public void toggleOff() {
        for (DimmingOperation operation : getDimmeableOperations()) {
            operation.toggleOff();
        }
    }

    public void toggleOn() {
        for (DimmingOperation operation : getDimmeableOperations()) {
            operation.toggleOn();
        }
    }

    public void updateState() {
        // -1 means no DIMMING-type operation was found; if several report that type, the last one
        // iterated wins.
        int dimLevel = -1;
        for (Operation operation : this.operations.values()) {
            if (Operation.OperationType.DIMMING.equals(operation.getType())) {
                dimLevel = operation.get();
            }
        }
        // Keys are operation type descriptions, with a color-mode suffix for color entries,
        // matching what setOperationsFromState reads back.
        Map map = Maps.newHashMap();
        for (Operation operation : this.operations.values()) {
            // PowerOperation is tested before DimmingOperation because it extends it; in the
            // reverse order the power entry would bypass the dim-level rule below. Operations
            // matching no branch add no entry.
            if (operation instanceof ColorOperation) {
                ColorOperation colorOperation = (ColorOperation) operation;
                if (colorOperation.isColorModeRGB()) {
                    map.put(operation.getType().getDescription() + RGB_KEY, operation.get());
                } else if (colorOperation.isColorModeRGBW()) {
                    map.put(operation.getType().getDescription() + RGBW_COLOR_KEY, operation.get());
                    map.put(operation.getType().getDescription() + RGBW_WHITE_KEY, colorOperation.getWhiteRGBWValue());
                } else if (colorOperation.isColorModeHSCCT()) {
                    map.put(operation.getType().getDescription() + HSLCCT_KEY, operation.get());
                    map.put(operation.getType().getDescription() + HSLCCT_CCT_KEY, Integer.valueOf(colorOperation.getCCT()));
                    map.put(operation.getType().getDescription() + HSLCCT_SATURATION_KEY, Integer.valueOf(colorOperation.getSaturationValue()));
                } else {
                    map.put(operation.getType().getDescription() + WHITE_KEY, operation.get());
                }
            } else if (operation instanceof PowerOperation) {
                // A dimming level, when present, decides the power state
                boolean on = true;
                // For example, dim level 0 stores 0 even while power is active, dim 40 stores 1,
                // and with no dimmer the power flag decides.
                if (dimLevel >= 0) {
                    if (dimLevel == 0) {
                        on = false;
                    }
                } else {
                    PowerOperation powerOperation = (PowerOperation) operation;
                    if (!powerOperation.isOn()) {
                        on = false;
                    }
                }
                map.put(operation.getType().getDescription(), Integer.valueOf(on ? POWER_OPERATION_VALUE_ON : POWER_OPERATION_VALUE_OFF));
            } else if (operation instanceof DimmingOperation) {
                map.put(operation.getType().getDescription(), operation.get());
            } else if (operation instanceof CandlelightOperation) {
                map.put(operation.getType().getDescription(), operation.get());
            }
        }
        this.operableItem.setOperationsState(map);
    }

    public Collection<Operation> values() {
        return this.operations.values();
    }

    /**
     * Each key found creates a fresh operation that replaces any existing one for its feature,
     * even for a feature absent from the constructor's set, while NullOperation markers stay as
     * they are. Color keys are read in the order RGB, RGBW, WHITE, HSLCCT, and each one overwrites
     * COLOR, so when several are present the HSLCCT entry wins.
     */
    public void setOperationsFromState(Map<String, Integer> map, boolean propagate) {
        if (map.containsKey(Operation.OperationType.POWER.getDescription())) {
            PowerOperation powerOperation = new PowerOperation(this.operableItem);
            powerOperation.set(map.get(Operation.OperationType.POWER.getDescription()).intValue(), propagate);
            // The boolean call sets active from whether get() is positive after the numeric set,
            // and rewrites value to 1 or 0.
            powerOperation.set(powerOperation.get() > 0, propagate);
            this.operations.put(Product.Feature.POWER, powerOperation);
        }
        if (map.containsKey(Operation.OperationType.DIMMING.getDescription())) {
            DimmingOperation dimmingOperation = new DimmingOperation(this.operableItem);
            dimmingOperation.set(map.get(Operation.OperationType.DIMMING.getDescription()).intValue(), propagate);
            this.operations.put(Product.Feature.DIM, dimmingOperation);
        }
        if (map.containsKey(Operation.OperationType.COLOR.getDescription() + RGB_KEY)) {
            ColorOperation colorOperation = new ColorOperation(this.operableItem, ColorMode.RGB);
            colorOperation.set(map.get(Operation.OperationType.COLOR.getDescription() + RGB_KEY).intValue(), propagate);
            this.operations.put(Product.Feature.COLOR, colorOperation);
        }
        if (map.containsKey(Operation.OperationType.COLOR.getDescription() + RGBW_COLOR_KEY)) {
            ColorOperation colorOperation = new ColorOperation(this.operableItem, ColorMode.RGBW);
            colorOperation.set(map.get(Operation.OperationType.COLOR.getDescription() + RGBW_COLOR_KEY).intValue(), propagate);
            if (map.containsKey(Operation.OperationType.COLOR.getDescription() + RGBW_WHITE_KEY)) {
                colorOperation.setWhiteRGBWValue(map.get(Operation.OperationType.COLOR.getDescription() + RGBW_WHITE_KEY).intValue());
            } else {
                // A missing white entry sets the white channel to 0.
                colorOperation.setWhiteRGBWValue(0);
            }
            this.operations.put(Product.Feature.COLOR, colorOperation);
        }
        if (map.containsKey(Operation.OperationType.COLOR.getDescription() + WHITE_KEY)) {
            ColorOperation colorOperation = new ColorOperation(this.operableItem, ColorMode.WHITE);
            colorOperation.set(map.get(Operation.OperationType.COLOR.getDescription() + WHITE_KEY).intValue(), propagate);
            this.operations.put(Product.Feature.COLOR, colorOperation);
        }
        if (map.containsKey(Operation.OperationType.FAN_SPEED.getDescription())) {
            FanOperation fanOperation = new FanOperation(this.operableItem);
            fanOperation.set(map.get(Operation.OperationType.FAN_SPEED.getDescription()).intValue(), propagate);
            this.operations.put(Product.Feature.FAN_DEMO, fanOperation);
        }
        if (map.containsKey(Operation.OperationType.CANDLELIGHT.getDescription())) {
            CandlelightOperation candlelightOperation = new CandlelightOperation(this.operableItem);
            candlelightOperation.set(map.get(Operation.OperationType.CANDLELIGHT.getDescription()).intValue(), propagate);
            this.operations.put(Product.Feature.CANDLELIGHT, candlelightOperation);
        }
        if (map.containsKey(Operation.OperationType.COLOR.getDescription() + HSLCCT_KEY)) {
            ColorOperation colorOperation = new ColorOperation(this.operableItem, ColorMode.HSLCCT);
            colorOperation.set(map.get(Operation.OperationType.COLOR.getDescription() + HSLCCT_KEY).intValue(), propagate);
            // Assumes the CCT and saturation entries come with the HSLCCT entry, as updateState
            // writes all three together; if one is missing, get returns null and intValue throws
            // NullPointerException.
            colorOperation.setCCT(map.get(Operation.OperationType.COLOR.getDescription() + HSLCCT_CCT_KEY).intValue());
            colorOperation.setSaturationValue(map.get(Operation.OperationType.COLOR.getDescription() + HSLCCT_SATURATION_KEY).intValue());
            this.operations.put(Product.Feature.COLOR, colorOperation);
        }
    }
}
