/*
 * Builds hardware items from a Product by checking its flags in a fixed order: controller first,
 * then RAB, otherwise a plain device, each receiving the product's vendor and product codes. Both
 * methods cast unchecked to T, so the caller's expected type must match the class chosen.
 * createNullMACDevice builds the same kinds without a MAC address and flags them lost.
 */
package com.alvafen.domain;

import java.util.UUID;

public class HardwareDescriptorableFactory {
    public static <T extends Item & HardwareDescriptorable> T create(Product product, UUID uuid, String macAddr) {
        T item;

        if (product.isController()) {
            item = (T) new Controller(uuid, product.getVendorCode(), product.getProductCode(), macAddr, product);
        } else if (product.isRab()) {
            item = (T) new Rab(uuid, product.getVendorCode(), product.getProductCode(), macAddr, product);
        } else {
            item = (T) new Device(uuid, product.getVendorCode(), product.getProductCode(), macAddr, product);
        }

        return item;
    }

    public static <T extends Item & HardwareDescriptorable> T createNullMACDevice(Product product, UUID uuid) {
        Item item;

        if (product.isController()) {
            item = new Controller(uuid, product.getVendorCode(), product.getProductCode(), null, product);
        } else if (product.isRab()) {
            item = new Rab(uuid, product.getVendorCode(), product.getProductCode(), null, product);
        } else {
            item = new Device(uuid, product.getVendorCode(), product.getProductCode(), null, product);
        }

        // Marks the item lost because it has no MAC address to reach it by.
        item.lost = true;
        return (T) item;
    }
}
