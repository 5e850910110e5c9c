/*
 * Wraps a HardwareDescriptorable item and reads or changes fields of its hardware descriptor. init
 * must be called first: until then item is null and every other method throws a
 * NullPointerException. getFirmware picks the product firmware for a microcontroller, and
 * updateFirmware writes a firmware string at a position.
 */
package com.alvafen.app.common;

import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.domain.Firmware;
import com.alvafen.domain.HardwareDescriptorable;
import com.alvafen.domain.Product;

import org.androidannotations.annotations.EBean;

@EBean
public class HardwareDescriptorUtils
{

    private static String TAG = "HardwareDescriptorUtils";
    private HardwareDescriptorable item;

    public String getAvionFirmware()
    {
        return item.getHardwareDescriptor().getAvionFirmware();
    }

    public String getDeviceMAC()
    {
        return item.getHardwareDescriptor().getFormattedMacAddress();
    }

    /**
     * Returns the first firmware whose microcontroller id matches, or with no match the list's
     * first entry. A null descriptor, product or list, or an empty list where index 0 is out of
     * bounds, is caught, logged and turns into null.
     */
    public Firmware getFirmware(int microControllerId)
    {
        try
        {
            for (Firmware fw : item.getHardwareDescriptor().getProduct().getFirmwares())
                if (fw.getMicrocontrollerId() == microControllerId)
                    return fw;
            // No match for the microcontroller: fall back to the first firmware
            return item.getHardwareDescriptor().getProduct().getFirmwares().get(0);
        }catch (Exception e)
        {
            AviOnLogger.e(TAG, "Firmware is null when is not supposed.");
            return null;
        }
    }

    public String[] getFirmwares()
    {
        return item.getHardwareDescriptor().getFirmwares();
    }

    public String getMacAddress()
    {
        return item.getHardwareDescriptor().getMacAddress();
    }

    public Product getProduct()
    {
        return item.getHardwareDescriptor().getProduct();
    }

    public int getProductID()
    {
        return item.getHardwareDescriptor().getProductID();
    }

    public int getVendor()
    {
        return item.getHardwareDescriptor().getVendor();
    }

    public void init(HardwareDescriptorable item)
    {
        this.item = item;
    }

    public boolean isAvailableFirmware()
    {
        return item.getHardwareDescriptor().isFirmwareUpdateAvailable();
    }

    public boolean isFirmwareNeedsUpdate()
    {
        return item.getHardwareDescriptor().isFirmwareNeedsUpdate();
    }

    /**
     * Writes into the array from getFirmwares at index when it is in range; an index past the end,
     * or negative, makes the access throw and addFirmware(firmware, index) handles it instead. For
     * example, a two-element array with index 3 goes to addFirmware.
     */
    public void updateFirmware(int index, String firmware)
    {
        try
        {
            item.getHardwareDescriptor().getFirmwares()[index] = firmware;
        }
        catch (ArrayIndexOutOfBoundsException e1)
        {
            item.getHardwareDescriptor().addFirmware(firmware, index);
        }
    }
}
