package com.alvafen.domain;

import java.util.UUID;

public class HardwareDescriptorableFactory {
    /**
     * Chooses the class by product kind, checking controller first, then Rab, then falling back to
     * Device. The cast is unchecked, so the caller's T must match the chosen class.
     */
    public static <T extends Item & HardwareDescriptorable> T create(Product product, UUID uuid, String macAddr) {
        T i;

        if (product.isController()) {
            i = (T) new Controller(uuid, product.getVendorCode(), product.getProductCode(), macAddr, product);
        } else if (product.isRab()) {
            i = (T) new Rab(uuid, product.getVendorCode(), product.getProductCode(), macAddr, product);
        } else {
            i = (T) new Device(uuid, product.getVendorCode(), product.getProductCode(), macAddr, product);
        }

        return i;
    }

    /**
     * Same choice, but with a null MAC address, and the item starts marked lost.
     */
    public static <T extends Item & HardwareDescriptorable> T createNullMACDevice(Product product, UUID uuid) {
        Item i;

        if (product.isController()) {
            i = new Controller(uuid, product.getVendorCode(), product.getProductCode(), null, product);
        } else if (product.isRab()) {
            i = new Rab(uuid, product.getVendorCode(), product.getProductCode(), null, product);
        } else {
            i = new Device(uuid, product.getVendorCode(), product.getProductCode(), null, product);
        }

        i.lost = true;
        return (T) i;
    }
}
