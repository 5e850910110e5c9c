/*
 * Holds one device's hardware identity and status: vendor and product codes, MAC address, one
 * firmware version string per microcontroller, mesh and remote status, signal strength and IP. The
 * matching Product is looked up lazily from the application's products manager by vendor and
 * product code, then cached until productOutdated() clears it. The firmware array is padded to the
 * product's microcontroller count with BASE_FIRM_VERSION. Feature checks compare the version at
 * index AVION_CONTROLLER_ID against thresholds taken from the Product through
 * Firmware.isCandidateVersionNewer. Fields marked @Expose are the ones Gson writes when limited to
 * exposed fields; ip and product are left out.
 */
package com.alvafen.domain;

import com.alvafen.app.AviOnApplication;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.Map;

public class HardwareDescriptor implements Serializable {

    /**
     * Scene threshold shared by hasSceneFirmwareAvailable and hasScenesFirmware; it is static and
     * not final, so a change affects every descriptor.
     */
    private static String SCENE_VERSION = "1.10.0";
    /**
     * Index into the firmware array of the version that all feature checks read.
     */
    private static int AVION_CONTROLLER_ID = 0;

    public static final int RSSI_VALUE_UNKNOWN = -9999;
    public static final int RSSI_VALUE_DEFAULT = -999;

    /**
     * Placeholder for versions the device has not reported; hasScenesFirmware treats it as "no
     * firmware known".
     */
    public static String BASE_FIRM_VERSION = "0.0.0";

    @Expose
    protected MeshStatus meshStatus = MeshStatus.AVAILABLE;

    @Expose
    protected RemoteStatus remoteStatus = RemoteStatus.UNDEFINED;

    @Expose
    private int currentRssi = RSSI_VALUE_DEFAULT;

    @Expose
    protected int productID = 0;

    @Expose
    protected int vendor = 0;

    @Expose
    protected String macAddress = "";


    @Expose
    protected String[] firmwares;

    @Expose
    protected MandatoryOta mandatoryOta;

    protected String ip;

    /**
     * Lazily resolved cache filled by getProduct(); supportMMSSensor, supportsMultiAssociation and
     * supportsSpeaker read this field directly and see null until something has called
     * getProduct().
     */
    private Product product;

    public HardwareDescriptor() {
        this.productID = 0;
        this.vendor = 0;
        this.macAddress = "";
    }

    public HardwareDescriptor(int vendor, int productID, String macAddress, String[] firmwares,
                              MeshStatus meshStatus, MandatoryOta mandatoryOta) {
        this.vendor = vendor;
        this.productID = productID;
        this.macAddress = macAddress;
        this.meshStatus = meshStatus;
        this.mandatoryOta = mandatoryOta;

        int numberOfMicro = 0;

        // vendor and productID are assigned above because getProduct() looks the product up by
        // them.
        if (getProduct() != null) {
            numberOfMicro = getProduct().getMicrocontrollers();
        }

        // A missing or short array is padded, e.g. two microcontrollers and {"1.2.0"} give
        // {"1.2.0", "0.0.0"}; an array that is long enough is kept as the same reference. If the
        // product is unknown, a null array becomes an empty one.
        if (firmwares == null || firmwares.length < numberOfMicro) {
            loadFirmwares(firmwares, numberOfMicro);
        } else {
            this.firmwares = firmwares;
        }
    }

    private boolean isNewFirmVersion(String firmVersion, int microId) {
        // Indexes getFirmwares() directly, so microId must be within the array's length.
        return Firmware.isCandidateVersionNewer(firmVersion, getFirmwares()[microId]);
    }

    /**
     * Copies the first min(sourceSize, targetSize) entries and fills the rest with
     * BASE_FIRM_VERSION; a null source counts as empty, and a target smaller than the source
     * truncates.
     */
    private void loadFirmwares(String[] sourceFirmwares, int targetSize) {
        int sourceSize = sourceFirmwares == null ? 0 : sourceFirmwares.length;
        String[] newFirmwares = new String[targetSize];
        for (int i = 0; i < targetSize; i++) {
            if (i < sourceSize) {
                newFirmwares[i] = sourceFirmwares[i];
            } else {
                newFirmwares[i] = BASE_FIRM_VERSION;
            }
        }
        firmwares = newFirmwares;
    }

    /**
     * The array becomes at least index + 1 long. Entries between the old length and index are left null.
     */
    public void addFirmware(String newFirm, int index) {
        // Reads the field rather than getFirmwares(), so the lazy padding does not run and the
        // array must already exist.
        String[] newFirmwares = new String[Math.max(index + 1, firmwares.length)];
        for (int i = 0; i < firmwares.length; i++) {
            newFirmwares[i] = firmwares[i];
        }

        newFirmwares[index] = newFirm;
        this.firmwares = newFirmwares;
    }

    public boolean compareMacAddress(String mac) {
        return this.macAddress.equalsIgnoreCase(mac);
    }

    /**
     * Walks positions up to the device array length, taking the product's firmware at the same
     * position, and returns the first one whose microcontroller id fits the device array and whose
     * version is newer than the device's version for that id; returns null otherwise.
     */
    public Firmware firmwareToUpdate() {
        Firmware firmUpdate = null;

        // Checks the field, so a descriptor whose array was never loaded returns null instead of
        // triggering the lazy load in getFirmwares().
        if ((firmwares != null) && (getProduct() != null)) {
            for (int i = 0; i < getFirmwares().length; i++) {
                if (i < getProduct().getFirmwares().size()) {
                    Firmware newFirmware = getProduct().getFirmwares().get(i);

                    if (newFirmware != null &&
                            getFirmwares().length > newFirmware.getMicrocontrollerId() &&
                            newFirmware.isNewerThanVersion(getFirmwares()[newFirmware.getMicrocontrollerId()])) {
                        firmUpdate = newFirmware;
                        break;
                    }
                }
            }
        }
        return firmUpdate;
    }

    public String getAvionFirmware() {
        return getFirmwares()[AVION_CONTROLLER_ID];
    }

    public Map<String, Object> getChanges() {
        Map<String, Object> changes = Maps.newHashMap();

        // Puts the live array, not a copy; "mesh_status" is left out when meshStatus is null,
        // while "mandatory_ota" is always present and may map to null.
        changes.put("versions", getFirmwares());
        if (meshStatus != null) {
            changes.put("mesh_status", getMeshStatus().toString());
        }
        changes.put("mandatory_ota", getMandatoryOta());

        return changes;
    }

    public int getCurrentRssi() {
        return currentRssi;
    }

    public String[] getFirmwares() {
        // Fills a missing array with base versions once the product is known; with no product the
        // result can still be null.
        if (firmwares == null && getProduct() != null) {
            loadFirmwares(null, getProduct().getMicrocontrollers());
        }
        return firmwares;
    }

    public String getFormattedMacAddress() {
        if (macAddress != null) {
            // Splits into two-character chunks joined by colons, e.g. "A1B2C3" gives "A1:B2:C3";
            // with an odd length the last chunk has one character, so "ABC" gives "AB:C".
            return Joiner.on(":").skipNulls().join(Splitter.fixedLength(2).split(macAddress));
        } else {
            return "";
        }
    }

    public String getIp() {
        return ip;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public MandatoryOta getMandatoryOta() {
        return mandatoryOta;
    }

    public MeshStatus getMeshStatus() {
        return meshStatus;
    }

    public Product getProduct() {
        // A failed lookup is not cached, so each call retries until the product is found.
        if (product == null) {
            Optional<Product> optionalProduct = AviOnApplication.getInstance().getProductsManager().find(vendor, productID);

            if (optionalProduct.isPresent()) {
                product = optionalProduct.get();
            }
        }
        return product;
    }

    public int getProductID() {
        return productID;
    }

    public RemoteStatus getRemoteStatus() {
        return remoteStatus;
    }

    public int getVendor() {
        return vendor;
    }

    public boolean has2ChannelCCT() {
        boolean result = false;
        Product product = getProduct();
        if (product != null) {
            // getProduct() has just filled the cached field, so this.product is the same object as
            // the local.
            if (this.product.has2ChannelCCT()) {
                String avCCTFirmVersion = this.product.get2ChannelCCTSupportedVersion();
                String avionFirm = this.getAvionFirmware();
                // Supported when the controller version equals the product's minimum or is
                // reported newer than it.
                if (avionFirm.equals(avCCTFirmVersion) || Firmware.isCandidateVersionNewer(avionFirm, avCCTFirmVersion)) {
                    result = true;
                }
            }
        }
        return result;
    }

    public Boolean hasClock() {
        return getProduct() != null
                && getProduct().hasClock();
    }

    public boolean hasSceneFirmwareAvailable() {
        boolean hasSceneFirmware = false;
        // Looks at the product's main firmware, not the installed one, and dereferences
        // getProduct() without a check, so the product must resolve.
        Optional<Firmware> firmwareOptional = getProduct().getMainFirmware();

        if (firmwareOptional.isPresent()) {
            Firmware sceneFirm = firmwareOptional.get();

            if (sceneFirm.getVersion() != null && ((sceneFirm.getVersion().equals(SCENE_VERSION)) || Firmware.isCandidateVersionNewer(sceneFirm.getVersion(), SCENE_VERSION))) {
                hasSceneFirmware = true;
            }
        }
        return hasSceneFirmware;
    }

    public boolean hasScenesFirmware() {
        // Uses the installed controller version: true when a real version is known and the scene
        // threshold is not reported newer than it.
        return !BASE_FIRM_VERSION.equals(getFirmwares()[AVION_CONTROLLER_ID]) &&
                !isNewFirmVersion(SCENE_VERSION, AVION_CONTROLLER_ID);
    }

    public Boolean isBatteryPowered() {
        return getProduct() != null
                && getProduct().isBatteryPowered();
    }

    public boolean isFirmwareNeedsUpdate() {
        return firmwareToUpdate() != null;
    }

    public boolean isFirmwareUpdateAvailable() {
        if (getProduct() != null) {
            // True when any of the product's firmwares is flagged available, whatever the
            // installed versions are.
            for (Firmware firmware: getProduct().getFirmwares()) {
                if (firmware.isAvailable()) {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean isOnDFUStatus() {
        return MeshStatus.DFU.equals(meshStatus);
    }

    public boolean isOnline() {
        return RemoteStatus.ONLINE.equals(getRemoteStatus());
    }

    public void productOutdated() {
        product = null;
    }

    public void setCurrentRssi(int currentRssi) {
        this.currentRssi = currentRssi;
    }

    public void setFirmwares(String[] firmwares) {
        this.firmwares = firmwares;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setMandatoryOta(MandatoryOta mandatoryOta) {
        this.mandatoryOta = mandatoryOta;
    }

    public void setMeshStatus(MeshStatus meshStatus) {
        this.meshStatus = meshStatus;
    }
    public void setRemoteStatus(RemoteStatus remoteStatus) {
        this.remoteStatus = remoteStatus;
    }

    public boolean statusOnDFU() {
        // Same test as isOnDFUStatus.
        return MeshStatus.DFU.equals(meshStatus);
    }

    public boolean supportMMSSensor() {
        boolean hasMMSSensor = false;

        if (product != null) {
            if (product.hasAviOnSensorConfig()) {
                String avSensorConfigVersion = this.product.getAviOnSensorSupportVersion();
                String avionFirm = getAvionFirmware();

                // Same equal-or-newer rule as has2ChannelCCT, applied to the sensor-config
                // minimum.
                if (avionFirm.equals(avSensorConfigVersion) ||
                        Firmware.isCandidateVersionNewer(avionFirm, avSensorConfigVersion)) {
                    hasMMSSensor = true;
                }
            }
        }

        return hasMMSSensor;
    }

    public boolean supportsMultiAssociation() {
        boolean supportsMultiAssociation = false;
        if (product != null) {
            // Sensor-config products qualify outright; otherwise a minimum controller version
            // decides, and with no minimum the product's custom-association flag decides.
            if (product.hasAviOnSensorConfig()) {
                supportsMultiAssociation = true;
            } else {
                String multiAssociationMinVersion = product.getControllerMultiAssociationMinVersion();
                if (!Strings.isNullOrEmpty(multiAssociationMinVersion)) {
                   supportsMultiAssociation = !isNewFirmVersion(multiAssociationMinVersion, AVION_CONTROLLER_ID);
                } else {
                    supportsMultiAssociation = product.isCustomAssociation();
                }
            }
        }
        return supportsMultiAssociation;
    }

    public boolean supportsSpeaker() {
        return product != null && product.hasSpeaker();
    }

    public boolean supportsTrimming() {
        boolean supportTimming = false;
        // False when the product is unknown or has no trimming minimum; otherwise the controller
        // version must not be older than that minimum.
        String trimmingMinVersion = getProduct() == null ? null : getProduct().getTrimmingMinVersion();
        if (!Strings.isNullOrEmpty(trimmingMinVersion)) {
            supportTimming = !isNewFirmVersion(trimmingMinVersion, AVION_CONTROLLER_ID);
        }
        return supportTimming;
    }

    public void updateIp(String ipAddress) {
        // ip has no @Expose and so is not written with the exposed fields.
        ip = ipAddress;
    }
}
