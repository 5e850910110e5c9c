/*
 * Holds a product record that Gson builds from JSON, and answers questions about what the product
 * can do. Capabilities come from two sources. The first is the features string array, which
 * getProductFeatures maps case-insensitively onto the Feature enum for the many boolean helpers.
 * The second is the configurations list of key/value entries, whose keys are matched exactly
 * against Configuration descriptions. Configuration values keep Gson's untyped shapes: lists of
 * LinkedTreeMap maps holding Double, Boolean or String values. So each typed getter calls
 * hasConfiguration before casting what getConfigurationValue returns, and falls back to a fixed
 * default when the key is absent. Equality and hashing use only the vendor code and product code
 * pair.
 */
package com.alvafen.domain;

import com.alvafen.app.logger.AviOnLogger;
import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Sets;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.internal.LinkedTreeMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Product implements Serializable {

    /**
     * Each constant's description is the exact, case-sensitive key that hasConfiguration and
     * getConfigurationValue look for in the configurations list, so changing a description changes
     * which JSON entry a getter reads.
     */
    public enum Configuration{
        RGBW_PRESET_ONLY_KEY("isRgbwPresetOnly"),
        RGBW_PRESETS_KEY("presetsRgbw"),
        RGB_PRESETS_KEY ("presetsRgb"),
        CCT_PRESETS_KEY("presetsCct"),
        HSLCCT_PRESETS_KEY("presetsHSLCCT"),
        EVENT_1_DIM_KEY("event_1_dim"),
        EVENT_1_CCT_KEY("event_1_cct"),
        EVENT_1_DURATION_KEY("event_1_duration"),
        EVENT_2_DIM_KEY("event_2_dim"),
        EVENT_2_CCT_KEY("event_2_cct"),
        EVENT_2_DURATION_KEY("event_2_duration"),
        EVENT_2_ACTIVE_KEY("event_2_active"),
        MOTION_SENSITIVITY_KEY("motion_sensitivity"),
        LUX_SENSITIVITY_KEY("lux_sensitivity"),
        DAYLIGHT_MODE_KEY("daylight_mode"),
        TRIMMING_KEY("trimming"),
        CCT_RANGE_KEY("cct_range"),
        CONTROLLER_ASSOCIATION_INFO ("controller_association_info"),
        LUMEN_PRESET ("lumen_preset"),
        EXTERNAL_LINK("external_link"),
        SPEAKER("speaker"),
        AVION_SENSOR("avion_sensor"),
        AVION_SENSITIVITY_PRESETS("avion_sensitivity_presets"),
        CCT_2_CHANNEL("cct_2_channel");


        String description;

        Configuration(String description){
            this.description = description;
        }
    }

    /**
     * Descriptions are the strings expected in the features array, and several differ from the
     * constant name: RAB is matched by "GATEWAY" and SCENE by "SCENES". Lookups must therefore
     * compare against description, never name().
     */
    public enum Feature {
        POWER("ON_OFF"),
        DIM("DIM"),
        TRIM("TRIM"),
        WHITE("WHITE"),
        RGB("RGB"),
        RGBW("RGBW"),
        COLOR("COLOR"),
        DIM_SPEED_CONFIG("DIM_SPEED_CONFIG"),
        CONTROLLER("CONTROLLER"),
        MULTIPLE_CONTROLLER("MULTIPLE_CONTROLLER"),
        CLOCK("CLOCK"),
        BATTERY_POWERED("BATTERY_POWERED"),
        RAB("GATEWAY"),
        POWER_CYCLE_OTA("POWER_CYCLE_OTA"),
        FAN_DEMO("FAN_DEMO"),
        SCENE("SCENES"),
        SCHEDULING("SCHEDULING"),
        SCHEDULING_V2("SCHEDULING_V2"),
        GROUPING("GROUPING"),
        GROUPING_V2("GROUPING_V2"),
        CANDLELIGHT("CANDLELIGHT"),
        MOTION_SENSOR("MOTION_SENSOR"),
        BACKLIGHT("CREE_BACKLIGHT"),
        HUE("HUE"),
        SATURATION("SATURATION"),
        HUE_CCT("HUE_CCT"),
        CUSTOM_ASSOCIATION("CUSTOM_ASSOCIATION"),
        BEHAVIORS("BEHAVIORS"),
        ALS_SENSOR("ALS_SENSOR"),
        MS_PIR("MS_PIR"),
        MS_UWAVE("MS_UWAVE"),
        CC_IN("CC_IN"),
        TIME_KEEPER("TIME_KEEPER");

        String description;

        Feature(String description)
        {
            this.description = description;
        }

        // Returns null when no feature matches the description
        public static Feature fromDescription(String description) {
            // Scans values() in declaration order and ignores case, so "dim" and "DIM" both give
            // DIM. A null description matches nothing, because equalsIgnoreCase returns false for
            // null.
            return FluentIterable.from(Arrays.asList(values()))
                         .firstMatch(feature -> feature.description.equalsIgnoreCase(description))
                         .orNull();
        }
    }

    @Expose
    @SerializedName("vendor_code")
    private int vendorCode;


    @Expose
    @SerializedName("product_code")
    private int productCode;

    @Expose
    private String name;

    /**
     * Raw count from JSON, which stays 0 when the key is absent. Read it through
     * getMicrocontrollers, which substitutes 1 for zero or negative values.
     */
    @Expose
    @SerializedName("micro_controllers")
    private int microcontrollers;


    @Expose
    @SerializedName("vendor_name")
    private String vendorName;

    @Expose
    @SerializedName("thumbnail")
    private String pictureURL;

    @Expose
    private List<Firmware> firmwares;

    /**
     * Raw feature strings. hasFeature compares them exactly, while getProductFeatures and the
     * boolean helpers built on it compare them case-insensitively.
     */
    @Expose
    private String[] features;

    @Expose
    private String createdAt;

    @Expose
    @SerializedName("updated_at")
    private String updatedAt;

    /**
     * Generic key/value entries whose values stay as Gson's untyped structures until one of the
     * typed getters below decodes them.
     */
    @Expose
    @SerializedName("configurations")
    private List<ProductConfiguration> configurations;

    @Expose
    @SerializedName("default_groups")
    private List<DefaultGroup> defaultGroups;

    public int getVendorCode() {
        return vendorCode;
    }

    public String getName() {
        return name;
    }

    public String getVendorName() {
        return vendorName;
    }

    public String getPictureURL() {
        return pictureURL;
    }

    /**
     * A null list is replaced by Lists.newArrayList() and stored in the field, so later calls return that same
     * instance.
     */
    public List<Firmware> getFirmwares() {
        if (firmwares == null) {
            firmwares = Lists.newArrayList();
        }

        return firmwares;
    }

    /**
     * Reads through getFirmwares, so a null list has already been replaced before the search.
     */
    public Optional<Firmware> getMainFirmware() {

        return Iterables.tryFind(getFirmwares(), Firmware::isMainFirmware);
    }

    public void setVendorCode(int vendorCode) {
        this.vendorCode = vendorCode;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPictureURL(String pictureURL) {
        this.pictureURL = pictureURL;
    }

    public void setFirmwares(List<Firmware> firmwares) {
        this.firmwares = firmwares;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setProductCode(int productId) {
        this.productCode = productId;
    }

    public int getProductCode() {
        return productCode;
    }

    /**
     * Compares the raw strings exactly against the description, so with features {"scenes"}
     * hasFeature(SCENE) is false while isSceneable() is true. A null or empty array gives false
     * without building a list.
     */
    public Boolean hasFeature(Feature feature) {
        if (features != null && features.length > 0) {
            return FluentIterable.from(Lists.newArrayList(features)).contains(feature.description);
        }
        return false;
    }

    /**
     * Null entries and entries with a null key are skipped rather than failing. The getters below
     * depend on this returning false for a null list, because getConfigurationValue iterates the
     * list with no null check of its own.
     */
    public Boolean hasConfiguration(Configuration configuration){
        if (configurations == null || configurations.isEmpty()){
            return false;
        }

        return (FluentIterable.from(configurations).anyMatch(productConfiguration ->
                    productConfiguration != null
                            && productConfiguration.getKey() != null
                            && productConfiguration.getKey().equals(configuration.description)
        ));
    }

    /**
     * Each string goes through fromDescription, and unrecognised ones become null and are filtered
     * out, so {"dim","foo","DIM"} yields the one-element set {DIM}. A null array gives an empty
     * mutable HashSet, whereas the non-null branch returns Guava's immutable set.
     */
    public Set<Feature> getProductFeatures() {
        if (features!=null) {
            return FluentIterable.from(Lists.newArrayList(features))
                        .transform(Feature::fromDescription)
                        .filter(Predicates.notNull()).toSet();
        }else{
            return Sets.newHashSet();
        }

    }

    public String[] getFeatures() {
        return features;
    }

    public void setFeatures(String[] features) {
        this.features = features;
    }

    /**
     * This helper and those after it rebuild the whole feature set on every call, so each check
     * parses the features array again.
     */
    public Boolean supportsCCIn(){
        return getProductFeatures().contains(Feature.CC_IN);
    }

    public Boolean hasCandlelight () {
        return getProductFeatures(). contains(Feature. CANDLELIGHT);
    }

    public Boolean isBatteryPowered() {
        return getProductFeatures().contains(Feature.BATTERY_POWERED) ;
    }

    public Boolean isController() {
        return getProductFeatures().contains(Feature.CONTROLLER);
    }

    public Boolean hasClock() {
        return getProductFeatures().contains(Feature.CLOCK);
    }

    public Boolean needOtaPowerCycle() {
        return getProductFeatures().contains(Feature.POWER_CYCLE_OTA);
    }

    public Boolean hasTrimming() {
        return getProductFeatures().contains(Feature.TRIM);
    }

    public Boolean isCustomAssociation() {
        return getProductFeatures().contains(Feature.CUSTOM_ASSOCIATION);
    }

    public Boolean isRab() {
        return getProductFeatures().contains(Feature.RAB);
    }

    public Boolean isSceneable() {
        return this.getProductFeatures().contains(Feature.SCENE);
    }

    public Boolean isScheduleable() {
        return this.getProductFeatures().contains(Feature.SCHEDULING);
    }

    public Boolean isGroupable() {
        return this.getProductFeatures().contains(Feature.GROUPING);
    }

    public Boolean usesGroupsV2() {
        return this.getProductFeatures().contains(Feature.GROUPING_V2);
    }

    public Boolean usesScheduleV2() {
        return this.getProductFeatures().contains(Feature.SCHEDULING_V2);
    }

    public Boolean hasBacklight() {
        return getProductFeatures().contains(Feature. BACKLIGHT);
    }

    public Boolean hasMotionSensor() {
        return getProductFeatures().contains(Feature. MOTION_SENSOR);
    }

    public Boolean hasPIRMotionSensor() {
        return getProductFeatures().contains(Feature. MS_PIR);
    }

    public Boolean hasUWaveMotionSensor() {
        return getProductFeatures().contains(Feature. MS_UWAVE);
    }

    public Boolean hasAmbientLightSensor() {
        return getProductFeatures().contains(Feature. ALS_SENSOR);
    }

    /**
     * Decided by the configurations list rather than by features, and only by presence: the
     * SPEAKER entry's value is never inspected.
     */
    public boolean hasSpeaker(){
        return this.hasConfiguration(Configuration.SPEAKER);
    }

    public int getMicrocontrollers() {
        // Every call logs the raw field before clamping. A stored 0 or -3 then returns 1, and a
        // stored 4 returns 4.
        AviOnLogger.i("Product test", " microcontrollers "+microcontrollers);
        //Non-positive values fall back to a single microcontroller
        return microcontrollers <= 0? 1: microcontrollers;
    }

    public void setMicrocontrollers(int microcontrollers) {
        this.microcontrollers = microcontrollers;
    }


    @Override
    public boolean equals(Object obj) {
        // Two products are equal when both vendorCode and productCode match. Name, firmwares,
        // features and configurations play no part.
        return this.vendorCode == ((Product) obj).getVendorCode() && this.productCode == ((Product) obj).getProductCode();
    }

    @Override
    public int hashCode() {
        // Equal products have equal codes and therefore equal sums, which keeps this consistent
        // with equals. Distinct pairs can share a sum: (3,5) and (5,3) both give 8, which only
        // produces a hash collision.
        return this.vendorCode + this.productCode;
    }


    /**** Preset Help Methods ****/
    private Object getConfigurationValue(Configuration configuration){
        // Returns the value of the first entry whose key equals the description, or an empty
        // string when none matches. It iterates getConfigurations() directly, so every caller here
        // first checks hasConfiguration. That check guarantees both a non-null list and a match,
        // so these getters never reach the empty-string fallback.
        ProductConfiguration productConfiguration
                      = FluentIterable.from(this.getConfigurations())
                          .firstMatch(prodConfig -> prodConfig != null
                          && prodConfig.getKey() != null
                          && prodConfig.getKey().equals(configuration.description))
                          .orNull();

        return productConfiguration != null ? productConfiguration.getValue() : "";
    }

    public List<ProductConfiguration> getConfigurations() {
        return configurations;
    }
    
    /**
     * Returns the value exactly as Gson produced it, a list of maps cast without checking the
     * elements. When the key is absent callers get null rather than an empty list, and the same
     * holds for the four preset getters that follow.
     */
    public ArrayList<LinkedTreeMap> getRgbwPresets(){
        Configuration value = Configuration.RGBW_PRESETS_KEY;
        return hasConfiguration(value) ? (ArrayList<LinkedTreeMap>) getConfigurationValue(value) : null;
    }
    
    public ArrayList<LinkedTreeMap> getLumenPreset(){
        Configuration value = Configuration.LUMEN_PRESET;
        return hasConfiguration(value) ? (ArrayList<LinkedTreeMap>) getConfigurationValue(value) : null;
    }

    public ArrayList<LinkedTreeMap> getRgbPresets(){
        Configuration value = Configuration.RGB_PRESETS_KEY;
        return hasConfiguration(value) ? (ArrayList<LinkedTreeMap>) getConfigurationValue(value) : null;
    }

    public ArrayList<LinkedTreeMap> getCctPresets() {
        Configuration value = Configuration.CCT_PRESETS_KEY;
        return hasConfiguration(value) ? (ArrayList<LinkedTreeMap>) getConfigurationValue(value) : null;
    }
    
    public ArrayList<LinkedTreeMap> getHSLCCTPresets() {
        Configuration value = Configuration.HSLCCT_PRESETS_KEY;
        return hasConfiguration(value) ? (ArrayList<LinkedTreeMap>) getConfigurationValue(value) : null;
    }

    /**
     * Expects a list whose first map holds a numeric "value". Gson parses untyped JSON numbers as
     * Double, which is why the value is cast to Double before intValue, and intValue truncates:
     * [{"value": 75.0}] gives 75 and 49.9 gives 49. An absent key gives 0. The other event and
     * sensitivity getters decode the same shape.
     */
    public int getEvent1Dim(){
        Configuration value = Configuration.EVENT_1_DIM_KEY;
        return hasConfiguration(value) ? ((Double) ((LinkedTreeMap) ((ArrayList) getConfigurationValue(value)).get(0)).get("value")).intValue() : 0;
    }

    public int getEvent1CCT(){
        Configuration value = Configuration.EVENT_1_CCT_KEY;
        return hasConfiguration(value) ? ((Double) ((LinkedTreeMap) ((ArrayList) getConfigurationValue(value)).get(0)).get("value")).intValue() : 0;
    }

    public int getEvent1Duration(){
        Configuration value = Configuration.EVENT_1_DURATION_KEY;
        return hasConfiguration(value) ? ((Double) ((LinkedTreeMap) ((ArrayList) getConfigurationValue(value)).get(0)).get("value")).intValue() : 0;
    }

    public int getEvent2Dim(){
        Configuration value = Configuration.EVENT_2_DIM_KEY;
        return hasConfiguration(value) ? ((Double) ((LinkedTreeMap) ((ArrayList) getConfigurationValue(value)).get(0)).get("value")).intValue() : 0;
    }

    public int getEvent2CCT(){
        Configuration value = Configuration.EVENT_2_CCT_KEY;
        return hasConfiguration(value) ? ((Double) ((LinkedTreeMap) ((ArrayList) getConfigurationValue(value)).get(0)).get("value")).intValue() : 0;
    }

    public int getEvent2Duration(){
        Configuration value = Configuration.EVENT_2_DURATION_KEY;
        return hasConfiguration(value) ? ((Double) ((LinkedTreeMap) ((ArrayList) getConfigurationValue(value)).get(0)).get("value")).intValue() : 0;
    }

    public boolean isEvent2Active(){
        Configuration value = Configuration.EVENT_2_ACTIVE_KEY;
        // && short-circuits, so the cast chain only runs when the key exists. [{"value": true}]
        // gives true, and an absent key gives false.
        return hasConfiguration(value) && (Boolean) ((LinkedTreeMap) ((ArrayList) getConfigurationValue(value)).get(0)).get("value");
    }

    public int getMotionSensitivity(){
        Configuration value = Configuration.MOTION_SENSITIVITY_KEY;
        return hasConfiguration(value) ? ((Double) ((LinkedTreeMap) ((ArrayList) getConfigurationValue(value)).get(0)).get("value")).intValue() : 0;
    }

    public int getLuxSensitivity(){
        Configuration value = Configuration.LUX_SENSITIVITY_KEY;
        return hasConfiguration(value) ? ((Double) ((LinkedTreeMap) ((ArrayList) getConfigurationValue(value)).get(0)).get("value")).intValue() : 0;
    }

    public boolean getDaylightMode(){
        Configuration value = Configuration.DAYLIGHT_MODE_KEY;
        // Reads the same shape as isEvent2Active, but as a ternary. The Boolean is unboxed, so the
        // stored "value" must be a JSON boolean.
        return hasConfiguration(value) ? (Boolean) ((LinkedTreeMap) ((ArrayList) getConfigurationValue(value)).get(0)).get("value") : false;
    }

    public boolean hasCCTRange(){
        return hasConfiguration(Configuration.CCT_RANGE_KEY);
    }

    /**
     * Reads "min", and getMaxCCTRange reads "max", from the first map of the CCT_RANGE_KEY list.
     * For example, [{"min": 3000.0, "max": 6500.0}] gives 3000 and 6500. Without the entry, the
     * two getters return 2700 and 5000 respectively.
     */
    public int getMinCCTRange(){
        return hasCCTRange() ?
               ((Double) ((LinkedTreeMap) ((ArrayList) getConfigurationValue(Configuration.CCT_RANGE_KEY)).get(0)).get("min")).intValue()
               : 2700;
    }

    public int getMaxCCTRange(){
        return hasCCTRange() ?
               ((Double) ((LinkedTreeMap) ((ArrayList) getConfigurationValue(Configuration.CCT_RANGE_KEY)).get(0)).get("max")).intValue()
               : 5000;
    }

    /**
     * Consults only the first map of the TRIMMING_KEY list, unlike get2ChannelCCTSupportedVersion,
     * which scans every map. A missing "supported_since" in that first map gives null, and so does
     * a missing entry.
     */
    public String getTrimmingMinVersion(){
        String version = null;

        Configuration value = Configuration.TRIMMING_KEY;
        if (hasConfiguration(value)) {
            version = (String) ((ArrayList<LinkedTreeMap>) getConfigurationValue(value)).get(0).get("supported_since");
        }

        return version;
    }

    /**
     * Walks the CCT_2_CHANNEL list and takes "supported_since" from the first map that contains
     * the key. With [{"x": 1}, {"supported_since": s}] it returns s from the second map. No entry,
     * or no map with the key, gives null.
     */
    public String get2ChannelCCTSupportedVersion()
    {
        String result = null;
        if (has2ChannelCCT()) {
            ArrayList<LinkedTreeMap> arr = (ArrayList<LinkedTreeMap>) getConfigurationValue(Configuration.CCT_2_CHANNEL);
            for (LinkedTreeMap treeMap : arr){
                if(treeMap.containsKey("supported_since")){

                    result = (String) treeMap.get("supported_since");
                    break;
                }
            }
        }

        return result;
    }
    public boolean has2ChannelCCT()
    {
        return hasConfiguration(Configuration.CCT_2_CHANNEL);
    }

    /**
     * Like getTrimmingMinVersion, reads only the first map of CONTROLLER_ASSOCIATION_INFO, which
     * is the same map that supplies max_index and max_trigger below.
     */
    public String getControllerMultiAssociationMinVersion(){
        String version = null;

        Configuration configuration = Configuration.CONTROLLER_ASSOCIATION_INFO;
        if (hasConfiguration(configuration)) {
            version = (String) ((ArrayList<LinkedTreeMap>) getConfigurationValue(configuration)).get(0).get("supported_since");
        }

        return version;
    }

    /**
     * Reads the Double "max_index" from the first map and truncates it, so 4.0 gives 4. Without
     * the entry the default of 1 is kept. getControllerAssociationMaxTrigger does the same for
     * "max_trigger".
     */
    public int getControllerAssociationMaxIndex() {
        Configuration configuration = Configuration.CONTROLLER_ASSOCIATION_INFO;
        int maxIndex = 1; //Default maxIndex

        if (hasConfiguration(configuration)) {
            maxIndex = ((Double) ((ArrayList<LinkedTreeMap>) getConfigurationValue(configuration)).get(0).get("max_index")).intValue();
        }

        return maxIndex;
    }

    public int getControllerAssociationMaxTrigger() {
        Configuration configuration = Configuration.CONTROLLER_ASSOCIATION_INFO;
        int maxTrigger = 1; //Default maxTrigger

        if (hasConfiguration(configuration)) {
            maxTrigger = ((Double) ((ArrayList<LinkedTreeMap>) getConfigurationValue(configuration)).get(0).get("max_trigger")).intValue();
        }

        return maxTrigger;
    }

    public boolean isRgbwPresetOnly() {
        Configuration value = Configuration.RGBW_PRESET_ONLY_KEY;
        // Uses the "hide" key of the first map rather than "value". An absent entry gives false
        // through the short-circuit.
        return hasConfiguration(value) && (Boolean) ((LinkedTreeMap) ((ArrayList) getConfigurationValue(value)).get(0)).get("hide");
    }

    /**
     * Builds the result from "name" and "link" in the first map, using toString so non-string JSON
     * values come out in string form. A number 3 comes out as "3.0" because Gson parsed it as a
     * Double. Returns null when no entry exists.
     */
    public ExternalLinkConfiguration getExternalLink(){
        Configuration value = Configuration.EXTERNAL_LINK;
        if (hasConfiguration(value)){
            String name = ((ArrayList<LinkedTreeMap>) getConfigurationValue(value)).get(0).get("name").toString();
            String link = ((ArrayList<LinkedTreeMap>) getConfigurationValue(value)).get(0).get("link").toString();
            return new ExternalLinkConfiguration(name, link);
        }
        return null;
    }

    public boolean hasAviOnSensorConfig(){
        return hasConfiguration(Configuration.AVION_SENSOR);
    }

    /**
     * This reader and the next two each scan the AVION_SENSOR list and stop at the first map that
     * contains their own key, so the model, the standalone flag and the version may sit in
     * separate maps. For example, [{"sensor_model": 2.0}, {"standalone": true}] gives model 2 and
     * standalone true. The model is null when no map has the key.
     */
    public Integer getAviOnSensorModel() {
        Integer sensor_model = null;

        Configuration value = Configuration.AVION_SENSOR;
        if (hasAviOnSensorConfig()) {
            for (LinkedTreeMap treeMap : (ArrayList<LinkedTreeMap>) getConfigurationValue(value)) {
                if (treeMap.containsKey("sensor_model")) {
                    sensor_model = ((Double)treeMap.get("sensor_model")).intValue();
                    break;
                }
            }
        }

        return sensor_model;
    }

    public Boolean isAviOnSensorStandalone() {
        // Stays Boolean.FALSE when the entry is missing or no map contains "standalone".
        Boolean standalone = Boolean.FALSE;

        Configuration value = Configuration.AVION_SENSOR;
        if (hasAviOnSensorConfig()) {
            for (LinkedTreeMap treeMap : (ArrayList<LinkedTreeMap>) getConfigurationValue(value)) {
                if (treeMap.containsKey("standalone")) {
                    standalone = (Boolean)treeMap.get("standalone");
                    break;
                }
            }
        }

        return standalone;
    }

    public String getAviOnSensorSupportVersion() {
        String version = null;

        Configuration value = Configuration.AVION_SENSOR;
        if (hasAviOnSensorConfig()) {
            for (LinkedTreeMap treeMap : (ArrayList<LinkedTreeMap>) getConfigurationValue(value)) {
                if (treeMap.containsKey("supported_since")) {
                    version = (String)treeMap.get("supported_since");
                    break;
                }
            }
        }

        return version;
    }

    public AvionSensitivityPresets getAviOnSensitivityPresets() {
        // Chooses the preset shape from this product's own features: when MS_UWAVE is present, the
        // nested ComplexPresets form is used.
        return getAviOnSensitivityPresets(this.hasUWaveMotionSensor());
    }

    /**
     * Looks for "sensitivity_presets" inside the AVION_SENSOR list, not under a separate
     * configuration key. With isUWave true the value is treated as a map of maps and wrapped in
     * ComplexPresets, otherwise as a flat map wrapped in SimplePresets. A JSON null is passed to
     * either constructor as null. Any exception raised inside the try block is caught, and since
     * presets is assigned only just before the break, the method then returns null.
     */
    public AvionSensitivityPresets getAviOnSensitivityPresets(boolean isUWave) {
        AvionSensitivityPresets presets = null;

        try {
            Configuration value = Configuration.AVION_SENSOR;
            if (hasAviOnSensorConfig()) {
                for (LinkedTreeMap treeMap : (ArrayList<LinkedTreeMap>) getConfigurationValue(value)) {
                    if (treeMap.containsKey("sensitivity_presets")) {
                        Object obj = treeMap.get("sensitivity_presets");
                        if (isUWave){
                            presets = new ComplexPresets((obj != null? (Map<String, Map<String, Integer>>)treeMap.get("sensitivity_presets") : null));
                        } else {
                            presets = new SimplePresets((obj != null? (Map<String, Integer>)treeMap.get("sensitivity_presets") : null));
                        }
                        break;
                    }
                }
            }
        } catch (Exception e){

        }

        return presets;
    }

    public List<DefaultGroup> getDefaultGroups() {
        return defaultGroups;
    }

    /**
     * Flattens the ids of every default group in order. It strips the first "0x" and parses the
     * rest as hexadecimal, so "0x1A" gives 26 and "ff" gives 255. Strings that fail to parse, such
     * as "zz" or "0X1A" (whose uppercase prefix is not removed), are skipped, so the result can be
     * shorter than the input.
     */
    public List<Long> getGroupAviIds() {
        List<Long> groupAviIds = new ArrayList<>();
        for (DefaultGroup group : defaultGroups){
            for (String id : group.groupAviIds){
                try {
                    groupAviIds.add(Long.parseLong(id.replaceFirst("0x", ""), 16));
                } catch (NumberFormatException ignored) { //If invalid number, do nothing
                }

            }
        }
        return groupAviIds;
    }


    /**
     * Entry of the default_groups array that Gson fills in. getGroupAviIds in the outer class
     * reads its groupAviIds field directly.
     */
    public class DefaultGroup implements Serializable {

        @Expose
        private String version;

        @Expose
        @SerializedName("group_avids")
        private List<String> groupAviIds;

        public DefaultGroup() {
        }

        public List<String> getGroupAviIds() {
            return groupAviIds;
        }

        public String getVersion() {
            return version;
        }
    }


    /**
     * One key/value entry of the configurations list. Because value is typed Object, Gson fills it
     * with generic structures (lists, LinkedTreeMap maps, Double numbers, Booleans and Strings),
     * and the outer getters cast those back out.
     */
    public class ProductConfiguration implements Serializable {
        private int id;

        @SerializedName("key")
        private String key;

        @SerializedName("value")
        private Object value;

        public ProductConfiguration() {
        }

        public int getId() {
            return id;
        }

        public String getKey() {
            return key;
        }

        public Object getValue() {
            return value;
        }
    }

}
