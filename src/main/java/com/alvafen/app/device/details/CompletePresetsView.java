/*
 * Renders a row of color preset buttons for one device or a group and keeps it in step with the
 * color controls through LiveData. A caller runs init, binds the control LiveData through the
 * observe methods, then calls changeMode for a single product or changeGroupMode for a group. Both
 * rebuild the container from PresetManager presets plus the item's custom presets. Control changes
 * flow into updateViewWithItem, which derives a packed color and highlights the matching button; a
 * button click writes the preset's values back into the same LiveData objects. The mode, the bound
 * LiveData, whiteMin/whiteMax, cctOffset and isEnabled are shared state, read by builders,
 * listeners and observers at the moment each runs.
 */
package com.alvafen.app.device.details;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.MutableLiveData;

import androidx.core.graphics.ColorUtils;

import com.alvafen.R;
import com.alvafen.app.PermissionsManager;
import com.alvafen.app.common.HardwareDescriptorUtils;
import com.alvafen.app.common.PresetManager;
import com.alvafen.app.common.PresetType;
import com.alvafen.app.common.PromptDialog;
import com.alvafen.app.settings.common.MultipleObjectObserver;
import com.alvafen.app.settings.common.PresetButton;
import com.alvafen.app.settings.model.ActionLiveData;
import com.alvafen.app.settings.model.CurrentColorModeItem;
import com.alvafen.app.settings.model.DimmingViewDataItem;
import com.alvafen.app.settings.model.PresetAction;
import com.alvafen.app.settings.model.PresetViewDataItem;
import com.alvafen.bus.OnNewPresetCreatedEvent;
import com.alvafen.bus.OnPresetSelectedEvent;
import com.alvafen.domain.Device;
import com.alvafen.domain.Group;
import com.alvafen.domain.HardwareDescriptorable;
import com.alvafen.domain.OperableItem;
import com.alvafen.domain.Preset;
import com.alvafen.domain.Product;
import com.alvafen.event.EventManager;
import com.alvafen.event.Subscriber;
import com.alvafen.util.CustomSeekBar;
import com.alvafen.utilities.misc.ColorsUtils;
import com.google.common.collect.FluentIterable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;
import org.jetbrains.annotations.NotNull;

@EViewGroup(R.layout.complete_presets_view)
public class CompletePresetsView extends LinearLayout implements Subscriber, MultipleObjectObserver<DimmingViewDataItem, CurrentColorModeItem> {


    public static final int PRESET_RGB_TOLERANCE = 10;
    public static final int PRESET_CCT_TOLERANCE = 100;
    /**
     * Holds every preset button. Each child is either a bare PresetButton for a built-in preset or
     * a RelativeLayout whose child 0 is a PresetButton for a custom preset. hidePresetSelected,
     * selectCurrentPreset, setPresetSelected and updateStateView all cast on that rule, so any
     * other child type would throw ClassCastException.
     */
    @ViewById(R.id.presets_container)
    protected LinearLayout presetContainer;
    @Bean
    protected PresetManager presetManager;
    @Bean
    protected PermissionsManager permissionsManager;
    public ActionLiveData<PresetAction> menuAction = new ActionLiveData<>();
    /**
     * Registered with this view in init and unregistered in onDetachedFromWindow; the two onEvent
     * methods are this class's handlers.
     */
    private EventManager eventManager = new EventManager();
    /**
     * Main control value. In HSLCCT it carries the hue, which is combined with satObservable and
     * cctObservable.
     */
    private MutableLiveData<DimmingViewDataItem> observable;
    private MutableLiveData<DimmingViewDataItem> satObservable;
    private MutableLiveData<DimmingViewDataItem> cctObservable;
    private MutableLiveData<DimmingViewDataItem> observableDimming;
    /**
     * Channel values for RGB and RGBW, fed to Color.rgb and so expected in 0..255; observableW is
     * only read in RGBW and may be left null.
     */
    private MutableLiveData<DimmingViewDataItem> observableR;
    private MutableLiveData<DimmingViewDataItem> observableG;
    private MutableLiveData<DimmingViewDataItem> observableB;
    private MutableLiveData<DimmingViewDataItem> observableW;
    /**
     * Receives the clicked preset; its observer selects the button whose color matches that
     * preset.
     */
    private MutableLiveData<PresetViewDataItem> observablePreset;
    private MutableLiveData<CurrentColorModeItem> currentColorModeDataObservable;
    /**
     * Set in init. The group builder casts it to Group, and every builder, click and removal path
     * reads it, so init must run before any of them.
     */
    private OperableItem operableItem;
    /**
     * Each click listener reads this field when clicked, so a button built under one mode acts
     * under whatever mode is current at click time.
     */
    private COLOR_MODE mode = COLOR_MODE.WHITE;
    /**
     * Added to the CCT before it is turned into a white color in every HSLCCT blend. Only the
     * nine-argument addPreset changes it, and the value persists for later blends.
     */
    private int cctOffset = 0;
    /**
     * Set back to true at the start of each group build and cleared on the first qualifying device.
     */
    private Boolean firstRun = true;
    /**
     * Set only when the item carries a hardware descriptor; otherwise it keeps its previous value,
     * null on a fresh view, and changeMode still passes it to getPresetsForProduct.
     */
    private Product product;
    /**
     * Last sorted list built, taken before the white-range filter and without custom presets;
     * exposed by getConfiguredPresets.
     */
    private List<Preset> addedPresets = new ArrayList<>();
    /**
     * Checked by every click listener. updateStateView sets it, and observeColorMode drives that
     * from the candlelight flag.
     */
    private boolean isEnabled;
    /**
     * Inclusive kelvin range for WHITE mode: presets outside it get no button, and buttons outside
     * it stay disabled. init replaces both defaults with the item's own range.
     */
    int whiteMin = 2700;
    int whiteMax = 5000;

    public CompletePresetsView(Context context) {
        super(context);
    }

    /**
     * Rebuilds the row for a group. Each qualifying device's product presets are sorted and
     * intersected, so only presets shared by all of them remain, with defaults used when nothing
     * is left. Trace: device A offers red, green, blue and device B offers green, blue, white;
     * after B the list is green, blue in A's order. Once the intersection is empty, it stays empty
     * for the remaining devices.
     */
    private void createPresetForGroups() {
        presetContainer.removeAllViews();
        // Throws ClassCastException unless init received a Group; changeGroupMode is the only
        // caller.
        Group group = (Group) operableItem;
        List<Preset> orderedPreset = new ArrayList<>();
        List<Preset> listIntersection = new ArrayList<>();
        firstRun = true;

        for (Device d : group.getDevices()) {
            // Because && binds tighter than ||, a device qualifies when the mode is a color mode
            // and it supports color, or whenever it supports white or hue, whatever the mode.
            if (isColorMode() && deviceSupportsColor(d) || d.supportWhite() || d.supportHue()) {

                HardwareDescriptorUtils utils = new HardwareDescriptorUtils();
                utils.init(d);

                List<Preset> listPreset = new ArrayList<>(presetManager.getPresetsForProduct(utils.getProduct(), mode));
                // The comparator subtracts orders to sort descending, so orders 1, 2, 3 become 3,
                // 2, 1. addPreset then inserts each button at index 0, so the row shows 1, 2, 3.
                orderedPreset = FluentIterable.from(listPreset).toSortedList((preset1, preset2) -> preset2.getOrder() - preset1.getOrder());

                // The first qualifying device seeds the list, and each later one can only narrow
                // it.
                if (firstRun) {
                    firstRun = false;
                } else {
                    orderedPreset = intersect(listIntersection, orderedPreset);
                }
                // The result becomes the candidate list for the next device, so the order always
                // follows the first qualifying device.
                listIntersection = orderedPreset;
            }
        }
        // Defaults are used only when the shared list is empty and no device in the group,
        // qualifying or not, has hue, white and saturation. NOTHING has no case here, so the row
        // then holds custom presets only.
        if (orderedPreset.size() == 0 && !hasAnyHSLCCT()) { // default
            switch (mode) {
                case WHITE: {
                    orderedPreset = FluentIterable.from(presetManager.getDefaultPresets(PresetType.CCT)).toSortedList((preset1, preset2) -> preset2.getOrder() - preset1.getOrder());
                    break;
                }
                case HUE:
                case RGB:
                case RGBW:
                case COLOR: {
                    orderedPreset = FluentIterable.from(presetManager.getDefaultPresets(PresetType.RGB)).toSortedList((preset1, preset2) -> preset2.getOrder() - preset1.getOrder());
                    break;
                }
                case HSLCCT: {
                    orderedPreset = FluentIterable.from(presetManager.getDefaultPresets(PresetType.HSLCCT)).toSortedList((preset1, preset2) -> preset2.getOrder() - preset1.getOrder());
                    break;
                }
            }
        }

        // In WHITE, only presets whose kelvins fall inside whiteMin..whiteMax inclusive get a
        // button. With the defaults 2700..5000, a 6500 K preset is dropped and a 2700 K preset is
        // kept.
        for (Preset preset : orderedPreset) {
            if (mode == COLOR_MODE.WHITE) {
                if (preset.getKelvins() >= whiteMin && preset.getKelvins() <= whiteMax) {
                    addPreset(preset.getColor(), preset);

                }

            } else {
                addPreset(preset.getColor(), preset);

            }
        }

        // Custom presets are added after the built-ins, so their index-0 inserts put them first in
        // the row, in reverse of their list order.
        if (operableItem != null && operableItem.getCustomPresetList() != null) {
            for (Preset preset : operableItem.getCustomPresetList()) {
                if (mode == COLOR_MODE.WHITE) {
                    if (preset.getKelvins() >= whiteMin && preset.getKelvins() <= whiteMax) {
                        addPreset(preset.getColor(), preset);

                    }

                } else {
                    addPreset(preset.getColor(), preset);

                }
            }
        }


        addedPresets = orderedPreset;

        hidePresetSelected();

        // Highlights the button that matches the item's current color, once every button is in
        // place.
        setPresetSelected(operableItem.color());

    }

    private Boolean deviceSupportsColor(Device device) {
        return device.supportColor() || device.supportHue() || device.supportRGB() || device.supportRGBW();
    }

    /**
     * Checks every device in the group, not only those that qualified above. Gives true when at
     * least one product has all of hue, white and saturation.
     */
    private boolean hasAnyHSLCCT() {
        boolean hasAnyHSLCCT = false;
        for (Device d : ((Group) operableItem).getDevices()) {
            HardwareDescriptorUtils utils = new HardwareDescriptorUtils();
            utils.init(d);
            boolean isHCCT = utils.getProduct().hasFeature(Product.Feature.HUE) && utils.getProduct().hasFeature(Product.Feature.WHITE)
                    && utils.getProduct().hasFeature(Product.Feature.SATURATION);
            if (isHCCT) {
                hasAnyHSLCCT = true;
            }
        }

        return  hasAnyHSLCCT;
    }

    /**
     * Clears the selected mark on every button, unwrapping custom buttons from child 0 of their
     * RelativeLayout.
     */
    private void hidePresetSelected() {
        for (int i = 0; i < presetContainer.getChildCount(); i++) {
            if (presetContainer.getChildAt(i) instanceof PresetButton) {
                ((PresetButton) presetContainer.getChildAt(i)).setPresetSelected(false);
            } else {
                ((PresetButton) ((RelativeLayout) presetContainer.getChildAt(i)).getChildAt(0)).setPresetSelected(false);
            }
        }
    }

    /**
     * Keeps entries of candidates, in their order, whose color equals the color of some entry in
     * others. A candidate is added once per match, so a color listed twice in others appears twice in
     * the result.
     * Either list being empty gives an empty result.
     */
    private List<Preset> intersect(List<Preset> candidates, List<Preset> others) {
        List<Preset> res = new LinkedList<>();
        for (Preset candidate : candidates) {
            for (Preset other : others) {
                if (candidate.getColor() == other.getColor()) {
                    res.add(candidate);
                }
            }
        }
        return res;
    }

    /**
     * True for every mode except WHITE and NOTHING.
     */
    private Boolean isColorMode() {
        return mode.equals(COLOR_MODE.COLOR)
                || mode.equals(COLOR_MODE.RGB) || mode.equals(COLOR_MODE.RGBW) || mode.equals(COLOR_MODE.HUE) || mode.equals(COLOR_MODE.HSLCCT);
    }

    /**
     * The masked size class is compared with >=, so both large and extra-large screens count as
     * tablets.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Passes the color to each button's toggleActiveColor without clearing earlier marks first;
     * setPresetSelected is the variant that clears them.
     */
    private void selectCurrentPreset(int colorFromComponent) {
        for (int i = 0; i < presetContainer.getChildCount(); i++) {
            if (presetContainer.getChildAt(i) instanceof PresetButton) {
                ((PresetButton) presetContainer.getChildAt(i)).toggleActiveColor(colorFromComponent);
            } else {
                ((PresetButton) ((RelativeLayout) presetContainer.getChildAt(i)).getChildAt(0)).toggleActiveColor(colorFromComponent);
            }
        }
    }

    /**
     * Keeps a single selection: clears all marks, then marks the clicked button.
     */
    private void setPreset(PresetButton selectedButton) {
        hidePresetSelected();
        selectedButton.setPresetSelected(true);
    }

    /**
     * Rebuilds the row for a single product. Unlike the group path, it does no intersection and no
     * fallback to default presets, so an empty product list leaves only custom presets.
     */
    private void setPresetColorForMode() {
        presetContainer.removeAllViews();
        List<Preset> listPreset = new ArrayList<>(presetManager.getPresetsForProduct(product, mode));
        List<Preset> orderedPreset = FluentIterable.from(listPreset).toSortedList((preset1, preset2) -> preset2.getOrder() - preset1.getOrder());
        addedPresets = orderedPreset;
        for (Preset preset : orderedPreset) {

            if (mode == COLOR_MODE.WHITE) {
                if (preset.getKelvins() >= whiteMin && preset.getKelvins() <= whiteMax) {
                    addPreset(preset.getColor(), preset);
                }

            } else {
                addPreset(preset.getColor(), preset);
            }

        }

        if (operableItem != null && operableItem.getCustomPresetList() != null) {
            for (Preset preset : operableItem.getCustomPresetList()) {
                if (mode == COLOR_MODE.WHITE) {
                    if (preset.getKelvins() >= whiteMin && preset.getKelvins() <= whiteMax) {
                        addPreset(preset.getColor(), preset);
                    }

                } else {
                    addPreset(preset.getColor(), preset);
                }

            }
        }
        hidePresetSelected();
        // Matches against the item's own color; the line above has already cleared all marks.
        selectCurrentPreset(operableItem.color());

    }

    /**
     * Observer for every control LiveData. It reads only the emitted item's fromUser flag and
     * rebuilds the color from the stored LiveData values, which setValue and postValue update
     * before dispatch. Changes not made by the user, including built-in preset clicks that report
     * fromUser false, fall back to the item's stored color.
     */
    private void updateViewWithItem(DimmingViewDataItem it) {
        if ( mode != null && it.getFromUser()) {
            // Stays 0 when a needed value is missing or the mode is NOTHING, and setPresetSelected
            // then matches against 0.
            int color = 0;
            switch (mode) {
                case HSLCCT: {
                    if (observable.getValue() != null) {
                        int hue = observable.getValue().getDimming();
                        // Saturation and CCT fall back to 0 when their LiveData is unbound or
                        // empty, so an unbound saturation yields the plain white color.
                        int sat = satObservable != null && satObservable.getValue() != null ? satObservable.getValue().getDimming() : 0;
                        int cct = cctObservable != null && cctObservable.getValue() != null ? cctObservable.getValue().getDimming() : 0;


                        // HSLCCT color: the CCT plus cctOffset gives a white ARGB, the hue gives a
                        // full color, and saturation sets the blend fraction. With sat 25, the
                        // float division gives 0.25, so each channel is 75% white and 25% hue
                        // color. Sat 0 gives the white alone and sat 100 gives the hue color
                        // alone.
                        String colorInString = CustomSeekBar.getColorWhite(cct + cctOffset);
                        int white = Color.parseColor(colorInString);
                        float satFinal = sat / 100.0f;
                        int saturationColor = ColorsUtils.colorFromHue(hue);
                        color = ColorUtils.blendARGB(white, saturationColor, satFinal);
                    }
                    break;
                }
                case RGB: {
                    if (observableR.getValue() != null && observableG.getValue() != null && observableB.getValue() != null) {
                        int red = observableR.getValue().getDimming();
                        int green = observableG.getValue().getDimming();
                        int blue = observableB.getValue().getDimming();
                        // Packs the channels with full alpha; for example, 255, 128, 0 gives
                        // 0xFFFF8000.
                        color = Color.rgb(red, green, blue);
                    }
                    break;
                }
                case RGBW: {
                    if (observableR.getValue() != null && observableG.getValue() != null && observableB.getValue() != null && observableW.getValue() != null) {
                        int red = observableR.getValue().getDimming();
                        int green = observableG.getValue().getDimming();
                        int blue = observableB.getValue().getDimming();
                        int white = observableW.getValue().getDimming();
                        // The compared color is built from red, green and blue alone, the same way
                        // createPreset stores an RGBW preset's color.
                        color = Color.rgb(red, green, blue);
                    }
                    break;
                }
                case WHITE:
                case HUE:
                case COLOR: {
                    // Uses the value of the main observable, so this is a hue, a color or a
                    // kelvin depending on the mode.
                    if (observable != null && observable.getValue() != null) {
                        color = observable.getValue().getDimming();
                    }
                    break;
                }
            }

            setPresetSelected(color);
        } else {
            // Non-user changes select by the item's own color instead of the control values.
            setPresetSelected(operableItem.color());
        }
    }

    /**
     * Nine-argument form. The offset is kept in the field, so it also shifts later HSLCCT blends
     * in updateViewWithItem and createPreset, not just this preset.
     */
    public void addPreset(int colorValue, String name, COLOR_MODE colorMode, boolean customPreset, int hue, int kelvin, int saturaion, int cctOffset, int dimming) {
        this.cctOffset = cctOffset;
        addPreset(colorValue, name, colorMode, customPreset, hue, kelvin, saturaion, dimming);
    }

    /**
     * Group entry point; the item passed to init must be a Group.
     */
    public void changeGroupMode(COLOR_MODE colorMode) {
        this.mode = colorMode;
        createPresetForGroups();
    }

    /**
     * Single-product entry point; it uses the product read in init.
     */
    public void changeMode(COLOR_MODE colorMode) {
        this.mode = colorMode;
        setPresetColorForMode();
    }

    /**
     * Captures the current control values as a new custom preset, stores it on the item, and
     * inserts a wrapped, selected button at the front of the row. The color argument only paints
     * the button; the stored color comes from the mode switch. Dimming is stored as 100, whatever
     * the dimming control shows.
     */
    public void createPreset(String title, int color) {
        // Every path below assigns all five values, which Java's definite-assignment check
        // requires before the constructor call.
        int presetColor, presetWhite, presetHue, presetSat, presetCCT = 0;

        // Each color mode needs its observables bound and holding values. WHITE, COLOR, HUE, RGB
        // and RGBW read getValue() without a null check.
        if (mode != null) {
            switch (mode) {
                case WHITE:
                    presetColor = 0;
                    presetWhite = 0;
                    presetHue = 0;
                    presetSat = 0;
                    // In WHITE, the kelvin goes into the CCT field and the color stays 0.
                    presetCCT = observable.getValue().getDimming();
                    break;
                case COLOR:
                case HUE:
                    presetColor = observable.getValue().getDimming();
                    presetWhite = 0;
                    presetHue = 0;
                    presetSat = 0;
                    presetCCT = 0;
                    break;
                case RGB: {
                    // Stored as a packed opaque color; a click later splits it again with
                    // Color.red, green and blue.
                    presetColor = Color.rgb(observableR.getValue().getDimming(), observableG.getValue().getDimming(), observableB.getValue().getDimming());
                    presetWhite = 0;
                    presetHue = 0;
                    presetSat = 0;
                    presetCCT = 0;
                    break;
                }
                case RGBW: {
                    int red = observableR.getValue().getDimming();
                    int green = observableG.getValue().getDimming();
                    int blue = observableB.getValue().getDimming();
                    int white = observableW.getValue().getDimming();
                    presetColor = Color.rgb(red, green, blue);
                    // RGBW keeps the white level separately; the click path restores it through
                    // getWhiteValuePreset.
                    presetWhite = white;
                    presetHue = 0;
                    presetSat = 0;
                    presetCCT = 0;
                    break;
                }
                case HSLCCT: {
                    int hue = observable.getValue().getDimming();
                    int sat = satObservable != null && satObservable.getValue() != null ? satObservable.getValue().getDimming() : 0;
                    int cct = cctObservable != null && cctObservable.getValue() != null ? cctObservable.getValue().getDimming() : 0;


                    String colorInString = CustomSeekBar.getColorWhite(cct + cctOffset);
                    int white = Color.parseColor(colorInString);
                    float satFinal = sat / 100.0f;
                    int saturationColor = ColorsUtils.colorFromHue(hue);
                    // Stores both the blended display color and the raw hue, saturation and CCT,
                    // so a click can restore the controls without reversing the blend. cctOffset
                    // is not stored.
                    presetColor = ColorUtils.blendARGB(white, saturationColor, satFinal);
                    presetWhite = 0;
                    presetHue = hue;
                    presetSat = sat;
                    presetCCT = cct;

                    break;
                }
                default: {
                    presetColor = 0;
                    presetWhite = 0;
                    presetHue = 0;
                    presetSat = 0;
                    presetCCT = 0;
                    break;
                }
            }
        } else {
            presetColor = 0;
            presetWhite = 0;
            presetHue = 0;
            presetSat = 0;
            presetCCT = 0;
        }
        // Argument order is custom flag, 0, name, color, CCT, white, saturation, dimming, hue, the
        // same as in addPreset.
        Preset preset = new Preset(true, 0, title, presetColor, presetCCT, presetWhite, presetSat, 100, presetHue);
        // Added to the item's list before the button exists, so a later rebuild recreates it
        // through the custom-preset loops.
        operableItem.addCustomPreset(preset);
        PresetButton newPresetButton = PresetButton.Companion.getNewPreset(getContext(), color, preset);

        // Disabled without control permission; in that case no click listener is attached below
        // either.
        newPresetButton.setEnabled(permissionsManager.isControlAvailable(operableItem));

        RelativeLayout buttonWithX = new RelativeLayout(getContext());
        RelativeLayout.LayoutParams layoutConstraints = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        buttonWithX.setLayoutParams(layoutConstraints);
        newPresetButton.setRemoveVisible();

        // Remove asks for confirmation. Only the positive button removes the wrapper from the row
        // and the preset from the item's list; cancel leaves both in place.
        newPresetButton.getRemoveButton().setOnClickListener(v -> {
            DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    presetContainer.removeView(buttonWithX);
                    operableItem.getCustomPresetList().remove(preset);
                }
            };

            PromptDialog dialogCust = new PromptDialog();
            dialogCust.configurePositiveNegative(dialogClickListener, title, R.string.delete_preset, R.string.delete, R.string.cancel);
            // Requires the view's context to be an AppCompatActivity, as the observe registrations
            // also do.
            dialogCust.show(((AppCompatActivity) getContext()).getSupportFragmentManager(), "TAG");
        });
        if (permissionsManager.isControlAvailable(operableItem)) {

            newPresetButton.getPresetBtnContainer().setOnClickListener(b -> {
                // In WHITE, a click is accepted only while enabled and only for a nonzero kelvin
                // within the inclusive range; other modes need only isEnabled.
                boolean whiteMode = mode.equals(COLOR_MODE.WHITE);
                Boolean isAllowedSettings = true;
                if (whiteMode) {

                    isAllowedSettings = isEnabled && (newPresetButton.getPreset() != null && newPresetButton.getPreset().getKelvins() != 0 &&
                            newPresetButton.getPreset().getKelvins() >= whiteMin && newPresetButton.getPreset().getKelvins() <= whiteMax);

                }
                if (isEnabled && isAllowedSettings) {

                    setPreset(newPresetButton);

                    // Proceeds if any control LiveData is bound, but each branch then dereferences
                    // the ones its mode needs, so those must be bound and hold values.
                    if (observable != null || observableR != null || observableG != null || observableB != null || observableW != null) {

                        if (mode.equals(COLOR_MODE.HSLCCT)) {
                            int presetValue = newPresetButton.getColorValuePreset();
                            // Presets made here report fromUser true, so observers recompute the
                            // color from the controls. setValue dispatches immediately, so
                            // observers run after each of the four writes, and the earlier runs
                            // still see the later controls at their old values.
                            DimmingViewDataItem itemDimming = observableDimming.getValue();

                            DimmingViewDataItem itemObservable = observable.getValue();
                            DimmingViewDataItem itemCCT = cctObservable.getValue();
                            DimmingViewDataItem itemSat = satObservable.getValue();

                            itemDimming.setDimming(newPresetButton.getPreset().getDimming());
                            itemDimming.setFromUser(true);
                            observableDimming.setValue(itemDimming);

                            itemObservable.setDimming(newPresetButton.getPreset().getHue());
                            itemObservable.setFromUser(true);
                            observable.setValue(itemObservable);

                            itemCCT.setDimming(newPresetButton.getPreset().getKelvins());
                            itemCCT.setFromUser(true);
                            cctObservable.setValue(itemCCT);

                            itemSat.setDimming(newPresetButton.getPreset().getSaturation());
                            itemSat.setFromUser(true);
                            satObservable.setValue(itemSat);

                        } else if (mode.equals(COLOR_MODE.RGB)) {
                            // Splits the RGB channels back out of the packed preset color.
                            // postValue hands each write to the main thread, so those observers
                            // run after this listener returns.
                            int presetValue = newPresetButton.getColorValuePreset();
                            DimmingViewDataItem redItem = observableR.getValue();
                            redItem.setDimming(Color.red(presetValue));
                            redItem.setFromUser(true);
                            observableR.postValue(redItem);

                            DimmingViewDataItem greenItem = observableG.getValue();
                            greenItem.setDimming(Color.green(presetValue));
                            greenItem.setFromUser(true);
                            observableG.postValue(greenItem);

                            DimmingViewDataItem blueItem = observableB.getValue();
                            blueItem.setDimming(Color.blue(presetValue));
                            blueItem.setFromUser(true);
                            observableB.postValue(blueItem);
                        } else if (mode.equals(COLOR_MODE.RGBW)) {
                            int presetValue = newPresetButton.getColorValuePreset();
                            DimmingViewDataItem redItem = observableR.getValue();
                            redItem.setDimming(Color.red(presetValue));
                            redItem.setFromUser(true);
                            observableR.postValue(redItem);

                            DimmingViewDataItem greenItem = observableG.getValue();
                            greenItem.setDimming(Color.green(presetValue));
                            greenItem.setFromUser(true);
                            observableG.postValue(greenItem);

                            DimmingViewDataItem blueItem = observableB.getValue();
                            blueItem.setDimming(Color.blue(presetValue));
                            blueItem.setFromUser(true);
                            observableB.postValue(blueItem);

                            DimmingViewDataItem whiteItem = observableW.getValue();
                            whiteItem.setDimming(newPresetButton.getWhiteValuePreset());
                            whiteItem.setFromUser(true);
                            observableW.postValue(whiteItem);
                        } else {

                            // WHITE restores the kelvin; HUE and COLOR restore the color value.
                            int presetValue = mode.equals(COLOR_MODE.WHITE) ? newPresetButton.getCctValuePreset() : newPresetButton.getColorValuePreset();
                            DimmingViewDataItem item = observable.getValue();
                            // A negative int is a packed color with the alpha high bit set; opaque
                            // red 0xFFFF0000, for example, is -65536. Such a value is converted to
                            // a hue, while non-negative values pass through as a hue or kelvin.
                            presetValue = presetValue < 0 ? ColorsUtils.hueFromColor(presetValue) : presetValue;
                            item.setDimming(presetValue);
                            item.setFromUser(true);
                            observable.postValue(item);

                        }

                    }
                }
            });
        }

        // The new preset becomes the only selected button and lands at index 0, first in the row.
        hidePresetSelected();


        newPresetButton.setPresetSelected(true);
        buttonWithX.addView(newPresetButton);
        presetContainer.addView(buttonWithX, 0);
    }

    /**
     * Returns the stored list itself; after any rebuild it is the Guava list from toSortedList,
     * which is immutable.
     */
    public List<Preset> getConfiguredPresets() {
        return addedPresets;
    }

    /**
     * Must run before the observe methods deliver values and before changeMode or changeGroupMode,
     * since those read operableItem, product and the white range.
     */
    public void init(OperableItem operableItem, boolean isEnabled) {
        if (operableItem.isHardwareDescriptorable()) {
            product = ((HardwareDescriptorable) operableItem).getHardwareDescriptor().getProduct();
        }

        this.operableItem = operableItem;
        // Runs before the item's white range is copied in, so its WHITE checks use the range held
        // before this call.
        updateStateView(isEnabled);
        this.whiteMin = operableItem.getWhiteMin();
        this.whiteMax = operableItem.getWhiteMax();
        eventManager.register(this);
    }

    @NotNull
    @Override
    public View observeCCT(@NotNull MutableLiveData<DimmingViewDataItem> observable) {
        cctObservable = observable;
        // The activity is the lifecycle owner, so the observer lives until the activity is
        // destroyed rather than until this view detaches. LiveData also delivers any current value
        // at once, as soon as the activity is started.
        observable.observe((AppCompatActivity) getContext(), this::updateViewWithItem);
        return this;
    }

    @NotNull
    @Override
    public View observePreset(@NotNull MutableLiveData<PresetViewDataItem> observable) {
        this.observablePreset = observable;
        // Selects by the preset's color; an item without a preset leaves the selection unchanged.
        observable.observe((AppCompatActivity) getContext(), presetViewDataItem -> {
            if (presetViewDataItem.getPreset() != null) {
                setPresetSelected(presetViewDataItem.getPreset().getColor());
            }
        });
        return this;
    }

    @NotNull
    @Override
    public View observeSaturation(@NotNull MutableLiveData<DimmingViewDataItem> observable) {
        satObservable = observable;
        observable.observe((AppCompatActivity) getContext(), this::updateViewWithItem);
        return this;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Stops event delivery only; the LiveData observers stay tied to the activity.
        eventManager.unregister(this);
    }

    /**
     * A preset selected elsewhere clears all marks here.
     */
    public void onEvent(OnPresetSelectedEvent event) {
        hidePresetSelected();
    }

    /**
     * Clears every mark, then passes colorValue to every button's toggleActiveColor, wrapped or
     * bare.
     */
    public void setPresetSelected(int colorValue) {
        hidePresetSelected();
        for (int i = 0; i < presetContainer.getChildCount(); i++) {
            if (presetContainer.getChildAt(i) instanceof PresetButton) {
                ((PresetButton) presetContainer.getChildAt(i)).toggleActiveColor(colorValue);
            } else {
                ((PresetButton) ((RelativeLayout) presetContainer.getChildAt(i)).getChildAt(0)).toggleActiveColor(colorValue);

            }
        }
    }

    /**
     * Enables a button only when the view is enabled, the item allows control and, in WHITE, its
     * preset has a nonzero kelvin within range. Bare built-in buttons always keep alpha 1, while
     * wrapped custom buttons drop to 0.5 when the enabled and range check fails, whatever the
     * permission.
     */
    public void updateStateView(boolean enabled) {
        isEnabled = enabled;
        for (int i = 0; i < presetContainer.getChildCount(); i++) {
            if (presetContainer.getChildAt(i) instanceof PresetButton) {
                PresetButton p = (PresetButton) presetContainer.getChildAt(i);
                Boolean enableDisable = isEnabled;
                if (mode.equals(COLOR_MODE.WHITE)) {

                    enableDisable = isEnabled && (p.getPreset() != null && p.getPreset().getKelvins() != 0
                            && p.getPreset().getKelvins() >= whiteMin && p.getPreset().getKelvins() <= whiteMax);

                }
                enableDisable = enableDisable && permissionsManager.isControlAvailable(operableItem);
                p.setEnabled(enableDisable);
                p.setAlpha(1f);
            } else {
                PresetButton p = (PresetButton) ((RelativeLayout) presetContainer.getChildAt(i)).getChildAt(0);
                Boolean enableDisable = isEnabled;
                if (mode.equals(COLOR_MODE.WHITE)) {

                    enableDisable = isEnabled && (p.getPreset() != null && p.getPreset().getKelvins() != 0
                            && p.getPreset().getKelvins() >= whiteMin && p.getPreset().getKelvins() <= whiteMax);

                }

                p.setEnabled(enableDisable && permissionsManager.isControlAvailable(operableItem));
                p.setAlpha(enableDisable ? 1f : 0.5f);
            }
        }
    }

    /**
     * Binds the RGB channels and, optionally, the white and preset LiveData. A null white or
     * preset is accepted and skipped; red, green and blue must be non-null.
     */
    public CompletePresetsView observe(@NotNull MutableLiveData<DimmingViewDataItem> redObservable, @NotNull MutableLiveData<DimmingViewDataItem> greenObservable, @NotNull MutableLiveData<DimmingViewDataItem> blueObservable, MutableLiveData<DimmingViewDataItem> whiteObservable, MutableLiveData<PresetViewDataItem> presetObservable) {
        observableR = redObservable;
        observableG = greenObservable;
        observableB = blueObservable;
        observableW = whiteObservable;
        observablePreset = presetObservable;
        redObservable.observe((AppCompatActivity) getContext(), this::updateViewWithItem);
        greenObservable.observe((AppCompatActivity) getContext(), this::updateViewWithItem);
        blueObservable.observe((AppCompatActivity) getContext(), this::updateViewWithItem);
        if (whiteObservable != null) {
            whiteObservable.observe((AppCompatActivity) getContext(), this::updateViewWithItem);
        }
        if (observablePreset != null) {
            observablePreset.observe((AppCompatActivity) getContext(), presetViewDataItem -> {
                if (presetViewDataItem.getPreset() != null) {
                    setPresetSelected(presetViewDataItem.getPreset().getColor());
                }
            });
        }
        return this;
    }

    /**
     * An active candlelight disables every preset button; any other color-mode item enables them.
     */
    @NotNull
    @Override
    public CompletePresetsView observeColorMode(@NotNull MutableLiveData<CurrentColorModeItem> observable) {
        currentColorModeDataObservable = observable;

        currentColorModeDataObservable.observe((AppCompatActivity) getContext(), currentColorModeItem -> {
            if (currentColorModeItem != null) {
                updateStateView(!currentColorModeItem.isCandlelightActive());
            }
        });
        return this;
    }

    /**
     * Dimming changes also trigger updateViewWithItem, though no mode uses the dimming value when
     * building the color.
     */
    @NotNull
    @Override
    public CompletePresetsView observeDimming(@NotNull MutableLiveData<DimmingViewDataItem> observable) {
        observableDimming = observable;
        observableDimming.observe((AppCompatActivity) getContext(), this::updateViewWithItem);
        return this;
    }

    /**
     * Creates a custom preset from the current control values, using the event's title and button
     * color.
     */
    public void onEvent(OnNewPresetCreatedEvent event) {
        createPreset(event.getTitle(), event.getColor());
    }

    /**
     * Maps loose values onto a Preset for the given mode, then builds its button. The mode
     * parameter shadows the field: the switch uses the argument, while the button's click listener
     * later reads the field.
     */
    public void addPreset(int colorValue, String name, COLOR_MODE mode, boolean isCustomPreset, int hue, int cct, int saturation, int dimming) {
        int presetColor, presetWhite, presetHue, presetSat, presetCCT;

        Preset preset;
        switch (mode) {
            case WHITE:
                presetCCT = cct;
                presetColor = 0;
                presetWhite = 0;
                presetHue = 0;
                presetSat = 0;
                // The button is painted with the kelvin value, not with a color.
                colorValue = cct;
                preset = new Preset(isCustomPreset, 0, name, presetColor, presetCCT, presetWhite, presetSat, dimming, presetHue);
                break;
            case HUE:
                presetHue = hue;
                // For HUE, COLOR, RGB and RGBW, the hue argument is stored as both the color and
                // the hue.
                presetColor = hue;
                presetWhite = 0;
                presetCCT = 0;
                presetSat = 0;

                preset = new Preset(isCustomPreset, 0, name, presetColor, presetCCT, presetWhite, presetSat, dimming, presetHue);
                break;
            case COLOR:
                presetColor = hue;
                presetWhite = 0;
                presetCCT = 0;
                presetSat = 0;
                presetHue = hue;

                preset = new Preset(isCustomPreset, 0, name, presetColor, presetCCT, presetWhite, presetSat, dimming, presetHue);
                break;
            case RGB: {
                presetColor = hue;
                presetWhite = 0;
                presetHue = hue;
                presetCCT = 0;
                presetSat = 0;
                preset = new Preset(isCustomPreset, 0, name, presetColor, presetCCT, presetWhite, presetSat, dimming, presetHue);
                break;
            }
            case RGBW: {
                presetColor = hue;
                presetWhite = 0;
                presetHue = hue;
                presetCCT = 0;
                presetSat = 0;
                preset = new Preset(isCustomPreset, 0, name, presetColor, presetCCT, presetWhite, presetSat, dimming, presetHue);
                break;
            }
            case HSLCCT: {


                // Same blend as updateViewWithItem, using the current cctOffset. The result
                // replaces colorValue, so the button shows the blended color.
                String colorInString = CustomSeekBar.getColorWhite(cct + cctOffset);
                int white = Color.parseColor(colorInString);
                float satFinal = saturation / 100.0f;
                int saturationColor = ColorsUtils.colorFromHue(hue);
                colorValue = ColorUtils.blendARGB(white, saturationColor, satFinal);
                presetColor = colorValue;
                presetCCT = cct;
                presetWhite = 0;
                presetSat = saturation;
                presetHue = hue;

                preset = new Preset(isCustomPreset, 0, name, presetColor, presetCCT, presetWhite, presetSat, dimming, presetHue);
                break;
            }
            // NOTHING lands here, with every value set to 0.
            default: {
                presetColor = 0;
                presetWhite = 0;
                presetHue = 0;
                presetSat = 0;
                presetCCT = 0;
                colorValue = 0;
                preset = new Preset(isCustomPreset, 0, name, presetColor, presetCCT, presetWhite, presetSat, dimming, presetHue);
                break;
            }
        }

        addPreset(colorValue, preset);
    }


    /**
     * Each mode keeps a lowercase key, which fromDescription matches against.
     */
    public enum COLOR_MODE {

        WHITE("white"),
        COLOR("color"),
        HSLCCT("hsl_cct"),
        HUE("hue"),
        RGB("rgb"),
        RGBW("rgbw"),
        NOTHING("nothing");

        String description;

        COLOR_MODE(String description) {
            this.description = description;
        }

        /**
         * The match ignores case; an unknown or null description returns null, so callers must
         * handle null.
         */
        public static COLOR_MODE fromDescription(String description) {
            return FluentIterable.from(Arrays.asList(values())).firstMatch(mode -> mode.description.equalsIgnoreCase(description)).orNull();
        }
    }

    public CompletePresetsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CompletePresetsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Builds one button and inserts it at index 0, so later calls appear before earlier ones.
     * Custom presets are wrapped with a remove control and become the selected button; built-ins
     * are added bare.
     */
    public void addPreset(int colorValue, Preset preset) {
        PresetButton newPresetButton = PresetButton.Companion.getNewPreset(getContext(), colorValue, preset);
        newPresetButton.setEnabled(permissionsManager.isControlAvailable(operableItem));

        ((LinearLayout.LayoutParams) newPresetButton.getLayoutParams()).leftMargin = 10;
        if (isTablet(getContext())) {
            ((LinearLayout.LayoutParams) newPresetButton.getLayoutParams()).width = ((LinearLayout.LayoutParams) newPresetButton.getLayoutParams()).width * 2;
        }

        if(permissionsManager.isControlAvailable(operableItem)) {
            newPresetButton.getPresetBtnContainer().setOnClickListener(b -> {
                boolean isWhiteMode = mode.equals(COLOR_MODE.WHITE);
                Boolean isAllowedSettings = true;
                if (isWhiteMode) {

                    isAllowedSettings = isEnabled && (newPresetButton.getPreset() != null && newPresetButton.getPreset().getKelvins() != 0 &&
                            newPresetButton.getPreset().getKelvins() >= whiteMin && newPresetButton.getPreset().getKelvins() <= whiteMax);

                }

                if (isEnabled && isAllowedSettings) {
                    setPreset(newPresetButton);

                    if (observable != null || observableR != null || observableG != null || observableB != null || observableW != null) {

                        if (mode.equals(COLOR_MODE.HSLCCT)) {

                            // Built-in clicks report fromUser false, so the control observers
                            // select by the item's stored color; the preset LiveData then
                            // reselects by the clicked preset's color. Each write is skipped when
                            // its LiveData is empty.
                            DimmingViewDataItem itemDimming = observableDimming.getValue();
                            DimmingViewDataItem itemObservable = observable.getValue();
                            DimmingViewDataItem itemCCT = cctObservable.getValue();
                            DimmingViewDataItem itemSat = satObservable.getValue();

                            if (itemDimming != null && newPresetButton.getPreset() != null) {
                                itemDimming.setDimming(newPresetButton.getPreset().getDimming());
                                itemDimming.setFromUser(false);
                                observableDimming.setValue(itemDimming);
                            }

                            if (itemObservable != null && newPresetButton.getPreset() != null) {
                                itemObservable.setDimming(newPresetButton.getPreset().getHue());
                                itemObservable.setFromUser(false);
                                observable.setValue(itemObservable);
                            }

                            if (itemCCT != null && newPresetButton.getPreset() != null) {
                                itemCCT.setDimming(newPresetButton.getPreset().getKelvins());
                                itemCCT.setFromUser(false);
                                cctObservable.setValue(itemCCT);
                            }

                            if (itemSat != null && newPresetButton.getPreset() != null) {
                                itemSat.setDimming(newPresetButton.getPreset().getSaturation());
                                itemSat.setFromUser(false);
                                satObservable.setValue(itemSat);
                            }

                            // Creates the preset item on first use; otherwise it mutates the
                            // existing item and sets it again so observers fire.
                            if (observablePreset != null && observablePreset.getValue() == null) {
                                observablePreset.setValue(new PresetViewDataItem(newPresetButton.getPreset(), mode));
                            } else if (observablePreset != null) {
                                PresetViewDataItem item = observablePreset.getValue();
                                item.setPreset(newPresetButton.getPreset());
                                item.setMode(mode);
                                observablePreset.setValue(item);
                            }

                        } else if (mode.equals(COLOR_MODE.RGB)) {
                            // A null preset color counts as 0, giving channels 0, 0, 0.
                            int presetValue = newPresetButton.getColorValuePreset() != null ? newPresetButton.getColorValuePreset() : 0;
                            DimmingViewDataItem redItem = observableR.getValue();

                            if (redItem != null) {
                                redItem.setDimming(Color.red(presetValue));

                                redItem.setFromUser(false);
                                observableR.postValue(redItem);
                            }

                            DimmingViewDataItem greenItem = observableG.getValue();

                            if (greenItem != null) {
                                greenItem.setDimming(Color.green(presetValue));

                                greenItem.setFromUser(false);
                                observableG.postValue(greenItem);
                            }

                            DimmingViewDataItem blueItem = observableB.getValue();

                            if (blueItem != null) {
                                blueItem.setDimming(Color.blue(presetValue));

                                blueItem.setFromUser(false);
                                observableB.postValue(blueItem);
                            }

                            if (observablePreset != null && observablePreset.getValue() == null) {
                                observablePreset.setValue(new PresetViewDataItem(newPresetButton.getPreset(), mode));
                            } else if (observablePreset != null) {
                                PresetViewDataItem item = observablePreset.getValue();
                                item.setPreset(newPresetButton.getPreset());
                                item.setMode(mode);
                                observablePreset.setValue(item);
                            }

                        } else if (mode.equals(COLOR_MODE.RGBW)) {
                            int presetValue = newPresetButton.getColorValuePreset() != null ? newPresetButton.getColorValuePreset() : 0;
                            DimmingViewDataItem redItem = observableR.getValue();

                            if (redItem != null) {
                                redItem.setDimming(Color.red(presetValue));

                                redItem.setFromUser(false);
                                observableR.postValue(redItem);
                            }

                            DimmingViewDataItem greenItem = observableG.getValue();

                            if (greenItem != null) {
                                greenItem.setDimming(Color.green(presetValue));

                                greenItem.setFromUser(false);
                                observableG.postValue(greenItem);
                            }

                            DimmingViewDataItem blueItem = observableB.getValue();

                            if (blueItem != null) {
                                blueItem.setDimming(Color.blue(presetValue));

                                blueItem.setFromUser(false);
                                observableB.postValue(blueItem);
                            }

                            DimmingViewDataItem whiteItem = observableW.getValue();

                            if (whiteItem != null) {
                                whiteItem.setDimming(newPresetButton.getWhiteValuePreset());

                                whiteItem.setFromUser(false);
                                observableW.postValue(whiteItem);
                            }

                            if (observablePreset != null && observablePreset.getValue() == null) {
                                observablePreset.setValue(new PresetViewDataItem(newPresetButton.getPreset(), mode));
                            } else if (observablePreset != null) {
                                PresetViewDataItem item = observablePreset.getValue();
                                item.setPreset(newPresetButton.getPreset());
                                item.setMode(mode);
                                observablePreset.setValue(item);
                            }
                        } else {
                            // The nested ternary groups to the right: WHITE takes the kelvin, and
                            // other modes take the color, with null read as 0.
                            int presetValue = mode.equals(COLOR_MODE.WHITE) ? newPresetButton.getCctValuePreset() : newPresetButton.getColorValuePreset() != null ? newPresetButton.getColorValuePreset() : 0;
                            DimmingViewDataItem item = observable.getValue();
                            presetValue = presetValue < 0 ? ColorsUtils.hueFromColor(presetValue) : presetValue;

                            if (item != null) {
                                item.setDimming(presetValue);

                                // Unlike the other built-in branches, this one reports fromUser
                                // true, so updateViewWithItem rebuilds the color from the main
                                // LiveData.
                                item.setFromUser(true);
                                observable.postValue(item);
                            }

                        }
                    }
                }
            });
        }
        if (preset.isCustomPreset()) {

            RelativeLayout buttonWithX = new RelativeLayout(getContext());
            RelativeLayout.LayoutParams layoutConstraints = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

            buttonWithX.setLayoutParams(layoutConstraints);
            newPresetButton.setRemoveVisible();
            newPresetButton.getRemoveButton().setOnClickListener(v -> {
                DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        presetContainer.removeView(buttonWithX);
                        operableItem.getCustomPresetList().remove(preset);
                    }
                };

                PromptDialog dialogCust = new PromptDialog();
                dialogCust.configurePositiveNegative(dialogClickListener, preset.getName(), R.string.delete_preset, R.string.delete, R.string.cancel);
                dialogCust.show(((AppCompatActivity) getContext()).getSupportFragmentManager(), "TAG");
            });
            // A custom preset added during a rebuild holds the selection only until the rebuild's
            // final selection step runs.
            hidePresetSelected();

            newPresetButton.setPresetSelected(true);
            buttonWithX.addView(newPresetButton);
            presetContainer.addView(buttonWithX, 0);
        } else {
            presetContainer.addView(newPresetButton, 0);
        }
        invalidate();

    }

    /**
     * Binds the main control LiveData, used by WHITE, HUE, COLOR and HSLCCT.
     */
    @NotNull
    @Override
    public CompletePresetsView observe(@NotNull MutableLiveData<DimmingViewDataItem> observable) {
        this.observable = observable;
        observable.observe((AppCompatActivity) getContext(), this::updateViewWithItem);
        return this;
    }
}
