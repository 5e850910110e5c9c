/*
 * Builds the set of light presets shown for a Product. The two outer overloads choose preset types
 * from the product's features and the requested mode. The PresetType overload then turns the
 * product's stored preset maps into Preset objects, or falls back to built-in defaults when that
 * list is null. Every result is a LinkedHashSet, so insertion order is kept and a preset equal to
 * one already added is kept once.
 */
package com.alvafen.app.common

import android.graphics.Color

import androidx.core.graphics.ColorUtils

import com.alvafen.app.device.details.CompletePresetsView
import com.alvafen.domain.Preset
import com.alvafen.domain.Product
import com.alvafen.util.CustomSeekBar
import com.alvafen.utilities.misc.ColorsUtils

import org.androidannotations.annotations.EBean

@EBean
open class PresetManager(){

    /**
     * Saturation used when a stored RGB, RGBW or CCT preset has no saturation key, and for the
     * built-in CCT defaults; only this class can assign it.
     */
    var DEFAULT_SATURATION_VALUE = 0
        private set
    /**
     * Dimming used when a stored preset has no dimming key, and for every built-in default.
     */
    val DEFAULT_DIMMING_VALUE = 100

    /**
     * Hues passed to ColorsUtils.colorFromHue to build the five built-in colour defaults.
     */
    val PRESET_ROMANTIC = 13
    val PRESET_SUNRISE  = 40
    val PRESET_RELAX    = 72
    val PRESET_FOCUS    = 190
    val PRESET_PARTY    = 294

    /**
     * Hex colours parsed by Color.parseColor for the five built-in CCT defaults, labelled 2700K to
     * 5000K.
     */
    val PRESET_2700 = "#ffce4a"
    val PRESET_3000 = "#ffe67f"
    val PRESET_3500 = "#ffffb3"
    val PRESET_4000 = "#f3fafd"
    val PRESET_5000 = "#e3f5fd"

    /**
     * Keys read from each stored preset map; numeric values are cast to Double and then truncated
     * by toInt, so a missing key or a non-Double value throws at the cast.
     */
    val VALUE_ORDER = "order"
    val VALUE_NAME = "name"
    val VALUE_COLOR = "value"
    val VALUE_KELVINS = "kelvins"
    val VALUE_WHITE_RGBW = "white_rgbw"

    /**
     * Read only for HSLCCT presets, both as a field and to colour the preset.
     */
    val VALUE_HUE = "value_hue"
    val VALUE_SATURATION = "saturation"
    val VALUE_DIMMING = "dimming"

    /**
     * Each block adds presets only when the mode matches and the needed features are present, so a
     * mode the product cannot show yields an empty set. For example, WHITE mode on a product with
     * WHITE but no HUE gives CCT presets, while adding HUE and SATURATION switches it to HSLCCT
     * presets.
     */
    fun getPresetsForProduct(product:Product, mode: CompletePresetsView.COLOR_MODE
    ): Set<Preset> {
        val presets = LinkedHashSet<Preset>()
        if(product.hasFeature(Product.Feature.HUE) &&
            product.hasFeature(Product.Feature.WHITE) &&
            product.hasFeature(Product.Feature.SATURATION) &&
            CompletePresetsView.COLOR_MODE.HSLCCT == mode) {
                // Returning here keeps the later blocks from adding any other type.
                presets.addAll(getPresetsForProduct(product, PresetType.HSLCCT))
                return presets
        } else if(product.hasFeature(Product.Feature.RGB)  &&
                CompletePresetsView.COLOR_MODE.RGB == mode) {
            presets.addAll(getPresetsForProduct(product, PresetType.RGB))
        }
        // This is a separate if, not part of the chain above, but its mode test keeps it from
        // firing alongside the RGB or HSLCCT branches.
        if(product.hasFeature(Product.Feature.RGBW) &&
                CompletePresetsView.COLOR_MODE.RGBW == mode) {
            presets.addAll(getPresetsForProduct(product, PresetType.RGBW))
        }
        if (product.hasFeature(Product.Feature.WHITE) &&
                CompletePresetsView.COLOR_MODE.WHITE == mode) {
            // In WHITE mode, a product that also has HUE and SATURATION gets HSLCCT presets, and
            // the return skips the CCT block below.
            if (product.hasFeature(Product.Feature.HUE) &&
                    product.hasFeature(Product.Feature.WHITE) &&
                    product.hasFeature(Product.Feature.SATURATION)) {
                presets.addAll(getPresetsForProduct(product, PresetType.HSLCCT))
                return presets
            }
        }
        // Reached with WHITE mode only when the product lacks HUE or SATURATION.
        if (product.hasFeature(Product.Feature.WHITE) &&
                CompletePresetsView.COLOR_MODE.WHITE == mode) {
                presets.addAll(getPresetsForProduct(product, PresetType.CCT))
        }
        return presets
    }



    /**
     * Unlike the mode overload, HUE plus WHITE alone selects HSLCCT, and SATURATION is not
     * required. Otherwise RGB, RGBW and CCT presets are appended in that order for each feature
     * present. For example, a product with RGB and WHITE gets RGB presets followed by CCT presets.
     */
    fun getPresetsForProduct(product:Product): Set<Preset> {
        val presets = LinkedHashSet<Preset>()
        if(product.hasFeature(Product.Feature.HUE) && product.hasFeature(Product.Feature.WHITE)) {
            presets.addAll(getPresetsForProduct(product, PresetType.HSLCCT))
            return presets
        } else if(product.hasFeature(Product.Feature.RGB)) {
            presets.addAll(getPresetsForProduct(product, PresetType.RGB))
        }

        if(product.hasFeature(Product.Feature.RGBW)) {
            presets.addAll(getPresetsForProduct(product, PresetType.RGBW))
        }

        if (product.hasFeature(Product.Feature.WHITE)) {
            presets.addAll(getPresetsForProduct(product, PresetType.CCT))
        }

        return presets
    }



    /**
     * Converts the product's stored list for the requested type. When that list is null, the
     * default presets are used instead: RGB defaults for RGBW, and the type's own defaults for RGB
     * and HSLCCT.
     */
    fun getPresetsForProduct(product:Product,
                             presetType: PresetType
    ): Set<Preset> {

        // RGBW presets add a white channel read from white_rgbw, which is required.
        if(presetType == PresetType.RGBW && product.rgbwPresets != null) {
            return product.rgbwPresets.mapTo(LinkedHashSet()) { preset ->
                Preset(
                        isCustomPreset = false,
                        order = (preset[VALUE_ORDER] as Double).toInt(),
                        name = preset[VALUE_NAME] as String,
                        color = Color.parseColor(preset[VALUE_COLOR] as String),
                        white = (preset[VALUE_WHITE_RGBW] as Double).toInt(),
                        saturation = if(preset.keys.contains(VALUE_SATURATION))
                            (preset[VALUE_SATURATION] as Double).toInt()
                            else DEFAULT_SATURATION_VALUE,
                        dimming = if(preset.keys.contains(VALUE_DIMMING))
                            (preset[VALUE_DIMMING] as Double).toInt()
                            else DEFAULT_DIMMING_VALUE)
            }
        }
        else if(presetType == PresetType.RGBW) return getDefaultPresets(PresetType.RGB)
        else if(presetType == PresetType.RGB && product.rgbPresets != null) {
            // Same mapping as RGBW without the white channel.
            return product.rgbPresets.mapTo(LinkedHashSet()) { preset ->
                Preset(
                        isCustomPreset = false,
                        order = (preset[VALUE_ORDER] as Double).toInt(),
                        name = preset[VALUE_NAME] as String,
                        color = Color.parseColor(preset[VALUE_COLOR] as String),
                        saturation = if(preset.keys.contains(VALUE_SATURATION))
                            (preset[VALUE_SATURATION] as Double).toInt()
                            else DEFAULT_SATURATION_VALUE,
                        dimming = if(preset.keys.contains(VALUE_DIMMING))
                            (preset[VALUE_DIMMING] as Double).toInt()
                            else DEFAULT_DIMMING_VALUE
                )
            }
        } else if(presetType == PresetType.RGB) return getDefaultPresets(presetType)


        else if(presetType == PresetType.HSLCCT && product.hslcctPresets != null) {
            // Kelvins, hue, saturation and dimming are all required here, with no defaults. The
            // colour blends the white for the kelvins toward the hue colour by saturation/100.
            // Saturation 0 keeps the pure white, 100 gives the pure hue colour, and 30 moves 30%
            // of the way to the hue. The !! throws if colorFromHue returns null.
            return product.hslcctPresets.mapTo(LinkedHashSet()) { preset ->
                Preset(
                        isCustomPreset = false,
                        kelvins = (preset[VALUE_KELVINS] as Double).toInt(),
                        saturation = (preset[VALUE_SATURATION] as Double).toInt(),
                        hue = (preset[VALUE_HUE] as Double).toInt(),
                        order = (preset[VALUE_ORDER] as Double).toInt() ,
                        name = preset[VALUE_NAME] as String,
                        color = ColorUtils.blendARGB(Color.parseColor(CustomSeekBar.getColorWhite((preset[VALUE_KELVINS] as Double).toInt())),
                                ColorsUtils.colorFromHue((preset[VALUE_HUE] as Double).toInt())!!,
                                (preset[VALUE_SATURATION] as Double).toInt().toFloat() / 100),
                        dimming = (preset[VALUE_DIMMING] as Double).toInt()
                        )
            }
        } else if(presetType == PresetType.HSLCCT) return getDefaultPresets(presetType)

        else if(product.cctPresets != null) {
            // Any type not handled above, which means CCT or ALL, uses the product's CCT list;
            // kelvins is required.
            return product.cctPresets.mapTo(LinkedHashSet()) { preset ->
                Preset(
                        isCustomPreset = false,
                        order = (preset[VALUE_ORDER] as Double).toInt(),
                        name = preset[VALUE_NAME] as String,
                        color = Color.parseColor(preset[VALUE_COLOR] as String),
                        kelvins =
                        (preset[VALUE_KELVINS] as Double).toInt(),
                        saturation = if(preset.keys.contains(VALUE_SATURATION))
                            (preset[VALUE_SATURATION] as Double).toInt()
                            else DEFAULT_SATURATION_VALUE,
                        dimming = if(preset.keys.contains(VALUE_DIMMING))
                            (preset[VALUE_DIMMING] as Double).toInt()
                            else DEFAULT_DIMMING_VALUE
                )
            }
        }
        // CCT defaults serve both CCT and ALL when the product has no CCT list.
        return getDefaultPresets(PresetType.CCT)
    }

    /**
     * Provides default presets for products without presets of the given type; none for HSLCCT.
     */
    fun getDefaultPresets(presetType: PresetType) : LinkedHashSet<Preset> {
        // ALL, RGB and RGBW all take the hue branch below, and HSLCCT returns this empty set.
        val defaultPresets = LinkedHashSet<Preset>()
        if(presetType == PresetType.CCT) {
            val c2700 = Color.parseColor(PRESET_2700)
            // Order runs 1 to 5 in the same sequence as insertion, and each name matches its
            // kelvins value.
            defaultPresets.add(Preset(false, 1, "2700K", c2700, 2700,
                    saturation = DEFAULT_SATURATION_VALUE, dimming = DEFAULT_DIMMING_VALUE))

            val c3000 = Color.parseColor(PRESET_3000)
            defaultPresets.add(Preset(false, 2, "3000K", c3000, 3000,
                    saturation = DEFAULT_SATURATION_VALUE, dimming = DEFAULT_DIMMING_VALUE))

            val c3500 = Color.parseColor(PRESET_3500)
            defaultPresets.add(Preset(false, 3, "3500K", c3500, 3500,
                    saturation = DEFAULT_SATURATION_VALUE, dimming = DEFAULT_DIMMING_VALUE))

            val c4000 = Color.parseColor(PRESET_4000)
            defaultPresets.add(Preset(false, 4, "4000K", c4000, 4000,
                    saturation = DEFAULT_SATURATION_VALUE, dimming = DEFAULT_DIMMING_VALUE))

            val c5000 = Color.parseColor(PRESET_5000)
            defaultPresets.add(Preset(false, 5, "5000K", c5000, 5000,
                    saturation = DEFAULT_SATURATION_VALUE, dimming = DEFAULT_DIMMING_VALUE))
        } else if(presetType != PresetType.HSLCCT) {
            // The cast throws if colorFromHue returns null; saturation is fixed at 100 so the full
            // hue colour applies.
            val rRomantic = ColorsUtils.colorFromHue(PRESET_ROMANTIC) as Int
            defaultPresets.add(Preset(false, 1, "ROMANTIC", rRomantic, saturation = 100,
                    dimming = DEFAULT_DIMMING_VALUE))

            val rSunrise = ColorsUtils.colorFromHue(PRESET_SUNRISE) as Int
            defaultPresets.add(Preset(false, 2, "SUNRISE", rSunrise, saturation = 100,
                    dimming = DEFAULT_DIMMING_VALUE))

            val rRelax = ColorsUtils.colorFromHue(PRESET_RELAX) as Int
            defaultPresets.add(Preset(false, 3, "RELAX", rRelax, saturation = 100,
                    dimming = DEFAULT_DIMMING_VALUE))

            val rFocus = ColorsUtils.colorFromHue(PRESET_FOCUS) as Int
            defaultPresets.add(Preset(false, 4, "FOCUS", rFocus, saturation = 100,
                    dimming = DEFAULT_DIMMING_VALUE))

            val rParty = ColorsUtils.colorFromHue(PRESET_PARTY) as Int
            defaultPresets.add(Preset(false, 5, "PARTY", rParty, saturation = 100,
                        dimming = DEFAULT_DIMMING_VALUE))
        }

        return defaultPresets
    }

}
