/*
 * Contract for items that carry a HardwareDescriptor, covering bridge eligibility, descriptor
 * creation from identifiers, and access to id, name and UUID.
 */
package com.alvafen.domain;

import java.util.UUID;

public interface HardwareDescriptorable {

    boolean canUseAsBridge();

    void createHardwareDescriptor(int vendor, int productID, String macAddr);

    void createHardwareDescriptor(int vendor, int productID, String macAddr, String[] firmVersions, MeshStatus meshStatus, MandatoryOta mandatoryOta);

    long getAviId();

    HardwareDescriptor getHardwareDescriptor();

    String getName();

    UUID getUuid();
}
