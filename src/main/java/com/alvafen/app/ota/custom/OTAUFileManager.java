/*
 * Locates a firmware's stored file, splits it into upload packages with a parser picked from the
 * product codes, and logs a checksum over them. A missing file or a null parse result gives null.
 * getChecksum returns that whole-image checksum for two vendor codes and 0 for all others.
 */
package com.alvafen.app.ota.custom;

import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.app.logger.LogType;
import com.alvafen.domain.Firmware;
import com.alvafen.persistence.FirmwareManager;

import java.io.File;
import java.util.List;

public class OTAUFileManager {

    private static final String TAG = OTAUFileManager.class.getSimpleName();

    public static List<OTAUPackage> getPackagesForFirmware(Firmware firmware) {
        String firmwarePath = FirmwareManager.getFirmwarePath(firmware);

        AviOnLogger.i(TAG, "get firmware from: " + firmwarePath, LogType.LOCAL);
        File file = new File(firmwarePath);
        if (file.exists()) {
            List<OTAUPackage> packages;
            // Vendor code 0x16 with product code 3 takes the CYACD parser; every other product
            // takes the 64-byte ECO parser.
            if (firmware.getProduct().getVendorCode() == 0x16 && firmware.getProduct().getProductCode() == 3) {
                OTAUCYACDParser parser = new OTAUCYACDParser(file);
                packages = parser.parse();
            } else {
                OTAUECOParser parser = new OTAUECOParser(file);
                packages = parser.parse();
            }

            if (packages == null) {
                AviOnLogger.e(TAG, "firmware file is corrupt");
                return null;
            }

            // Computed only for logging; the caller gets the packages, not this value.
            int checksum = OTAUECOParser.checksumForPackages(packages);
            AviOnLogger.i(TAG, "firmware checksum: " + checksum);

            return packages;
        } else {
            AviOnLogger.e(TAG, "firmware not found");
            return null;
        }
    }

    public static int getChecksum(Firmware firmware, List<OTAUPackage> packages) {

        if (firmware.getProduct().getVendorCode() == 24 || firmware.getProduct().getVendorCode() == 20) {
            return OTAUECOParser.checksumForPackages(packages);
        }
        return 0;
    }

}
