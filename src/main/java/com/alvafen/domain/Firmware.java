/*
 * Describes one firmware image for a microcontroller of a product and decides whether it is newer
 * than the versions a device reports. Versions are dotted strings compared part by part as three
 * integers. A device's version array is indexed by the image's microcontroller id, and id 0 marks
 * the main firmware. Availability is looked up through FirmwareManager and cached once it is true.
 */
package com.alvafen.domain;

import com.alvafen.persistence.FirmwareManager;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Firmware implements Serializable {

    @Expose
    private int id;

    @Expose
    @SerializedName("micro_controller_identifier")
    private int microcontrollerId;

    @Expose
    private String version;

    @Expose
    @SerializedName("min_version")
    private String minVersion;

    private Product product;

    private boolean available;

    public Firmware() {
    }

    /**
     * Splits on literal dots and parses each part; a part that is not a number throws
     * NumberFormatException.
     */
    private static Integer[] getVersionParts(String v) {
        return Lists.transform(Lists.newArrayList(v.split("\\.")), new Function<String, Integer>() {
            public Integer apply(String partString) {
                return Integer.parseInt(partString);
            }
        }).toArray(new Integer[0]);
    }

    /**
     * Example: candidate 1.2.10 against current 1.2.9 compares 1 = 1, then 2 = 2, then 10 > 9,
     * giving true. Equal versions give false, and so does any version without exactly three parts.
     * A null, empty or base-version candidate is never newer.
     */
    public static Boolean isCandidateVersionNewer(String candidateVersion, String currentVersion) {
        if (candidateVersion == null || currentVersion == null || candidateVersion.isEmpty() || currentVersion.isEmpty()
                || candidateVersion.equals(HardwareDescriptor.BASE_FIRM_VERSION)) {
            return false;
        }
        Integer[] candidateV = getVersionParts(candidateVersion);
        Integer[] currentV = getVersionParts(currentVersion);

        return (candidateV.length == 3) && (currentV.length == 3) &&
                (candidateV[0] > currentV[0] || (candidateV[0].equals(currentV[0]) && candidateV[1] > currentV[1]) ||
                        (candidateV[0].equals(currentV[0]) && candidateV[1].equals(currentV[1]) && candidateV[2] > currentV[2]));
    }


    /**
     * Identity is the id alone, matching hashCode.
     */
    @Override
    public boolean equals(Object obj) {
        return (obj instanceof Firmware) && (id == ((Firmware)obj).id);
    }

    public int getId() {
        return id;
    }

    public int getMicrocontrollerId() {
        return microcontrollerId;
    }

    public String getMinVersion() {
        return minVersion;
    }

    public Product getProduct() {
        return product;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public int hashCode() {
        return id;
    }

    /**
     * Only a true result is cached; while the image is unavailable, every call asks
     * FirmwareManager again.
     */
    public boolean isAvailable() {
        if (!available){
            available = FirmwareManager.isAvailableFirmware(this);
        }
        return available;
    }

    Boolean isMainFirmware() {
        return (microcontrollerId == 0);
    }

    /**
     * If the reported array has no entry at this microcontroller id, the answer is false.
     */
    public Boolean isNewerThan(String[] otherVersion) {
        if (microcontrollerId < otherVersion.length){
            return isNewerThanVersion(otherVersion[microcontrollerId]);
        }
        return Boolean.FALSE;
    }

    public Boolean isNewerThanVersion(String otherVersion) {
        return this.isCandidateVersionNewer(this.version, otherVersion);
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setMicrocontrollerId(int microcontrollerId) {
        this.microcontrollerId = microcontrollerId;
    }

    public void setMinVersion(String minVersion) {
        this.minVersion = minVersion;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
