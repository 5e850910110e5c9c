/*
 * Reads a firmware file into memory and cuts it into numbered 64-byte OTAUPackage objects, padding
 * the tail with zero bytes, each package carrying a checksum of its own bytes. checksumForPackages
 * gives one 16-bit checksum over the data of every package in a list. parse stores the padded copy
 * back in place of the original array.
 */
package com.alvafen.app.ota.custom;

import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.util.DataUtils;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.springframework.util.FileCopyUtils;

public class OTAUECOParser implements OTAUFileParser {

    private byte[] bytes;
    private static String TAG = OTAUECOParser.class.getSimpleName();

    // Data length in bytes
    private static int DATA_LENGTH = 64;

    /**
     * If the file cannot be read, the exception is only printed and bytes is left empty.
     */
    public OTAUECOParser(File file) {
        try {
            this.bytes = FileCopyUtils.copyToByteArray(file);
        } catch (IOException e) {
            e.printStackTrace();
            this.bytes = new byte[0];
        }
    }

    public List<OTAUPackage> parse() {
        List<OTAUPackage> rowsParsed = Lists.newArrayList();
        int totalPackages = bytes.length / DATA_LENGTH;
        if (bytes.length % DATA_LENGTH > 0) {
            totalPackages++;

            // For example, 130 bytes leave 2 over, so there are 3 packages and 62 zero bytes are
            // added, making 192 in all. An empty or unreadable file gives an empty list.
            byte[] appended = new byte[bytes.length + (DATA_LENGTH - bytes.length % DATA_LENGTH)];
            System.arraycopy(bytes, 0, appended, 0, bytes.length);
            bytes = appended;
        }

        for (int i = 0; i < totalPackages; i++) {
            byte[] original = Arrays.copyOfRange(bytes, i * DATA_LENGTH, (i + 1) * DATA_LENGTH);
            AviOnLogger.i(TAG, "Package " + i + " data: " + DataUtils.bytesToHex(original));
            int checksum = checksumForBytes(original);
            // The index i goes in as the start address, and every package reports length 64.
            OTAUPackage otauPackage = new OTAUPackage(i, DATA_LENGTH, original, checksum);
            rowsParsed.add(otauPackage);
        }

        return rowsParsed;
    }

    private static int checksumForBytes(byte[] bytes) {
        short checksum = 0;
        for (int i = 0; i < bytes.length; i++) {
            // Maps a signed byte to 0..255, so -1 gives 255.
            int intValue = (bytes[i] >= 0) ? bytes[i] : 256 - Math.abs(bytes[i]);
            checksum += intValue;
        }

        // At most 64 × 255 = 16320 is summed, which fits the short, and the zero padding adds
        // nothing.
        return 0xffff - checksum;
    }

    public static int checksumForPackages(List<OTAUPackage> packages) {
        int checksum = 0;
        for (OTAUPackage otauPackage: packages) {
            byte[] bytes = otauPackage.getFullData();
            for (int i = 0; i < bytes.length; i++) {
                int intValue = (bytes[i] >= 0) ? bytes[i] : 256 - Math.abs(bytes[i]);
                checksum += intValue;
            }
        }

        // Only the low 16 bits of the sum count: a sum of 70000 keeps 4464 and returns 61071.
        return 0xffff - (checksum & 0xffff);
    }



}
