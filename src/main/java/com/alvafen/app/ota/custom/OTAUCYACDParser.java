/*
 * Turns a text file of hex records into OTAUPackage objects, each holding a memory offset, a data
 * length and the data bytes. The constructor reads all lines at once. parse then keeps only lines
 * that start with :00 and whose length matches the data length in their header, checks each one's
 * checksum, and collects the packages in file order. One checksum mismatch makes parse return
 * null, while other unfit lines are skipped.
 */
package com.alvafen.app.ota.custom;

import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.util.DataUtils;
import com.google.common.collect.Lists;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * Parser for bootloader CYACD files.
 */
@SuppressWarnings("UnstableApiUsage")
public class OTAUCYACDParser implements OTAUFileParser {

    /**
     * Empty when the file could not be read, so parse then returns an empty list.
     */
    private List<String> hexLines;
    private static String TAG = "OTAUCYACDParser";
    /**
     * Header length in characters: the colon plus five header bytes at two hex digits each, 1 + 5
     * × 2 = 11.
     */
    private static int HEADER_SIZE = 11;
    private static int BYTE_LENGTH = 2;
    private static int MEMORY_POSITION = 1;
    private static int HEADER_BYTE_SIZE = 5;
    private static int DATA_LENGTH_POSITION = 3;
    /**
     * Each row number from the header is multiplied by this to give a byte offset.
     */
    private static int CYACD_DATA_LENGTH = 128;
    private static int CHECKSUM_SIZE = 2;

    public OTAUCYACDParser(File file) {
        try {
            hexLines = Files.readLines(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // On failure the trace is printed and hexLines is left empty.
            e.printStackTrace();
            hexLines = Lists.newArrayList();
        }
    }

    /**
     * Maps a signed Java byte to 0..255; for example -1 (0xFF) becomes 255.
     */
    private static int normalizeByte(final byte[] bytes, final int position) {
        int iByte = bytes[position];

        if (iByte < 0) {
            iByte += 256;
        }

        return iByte;
    }

    @Override
    public List<OTAUPackage> parse() {
        List<OTAUPackage> parsedPackages = Lists.newArrayList();
        for (String hexLine : hexLines) {
            // Lines that are too short or do not start with :00 are skipped without logging.
            if (hexLine.length() > HEADER_SIZE && hexLine.startsWith(":00")) {

                // The colon is dropped before decoding.
                String line = hexLine.substring(1);
                byte[] bytes = DataUtils.hexToBytes(line.toCharArray());

                // The data length is big-endian from bytes 3 and 4; for example 00 80 gives 128.
                int dataByteLength = (normalizeByte(bytes, DATA_LENGTH_POSITION) << 8) + normalizeByte(bytes, DATA_LENGTH_POSITION + 1);
                // Expected line length is 11 header chars plus 2 checksum chars plus 2 per data
                // byte, so 128 data bytes need 269 chars; lines of any other length are skipped.
                int totalCharLength = HEADER_SIZE + CHECKSUM_SIZE + BYTE_LENGTH * dataByteLength;

                if (hexLine.length() == totalCharLength) {
                    int checkSumResult = 0xFF;
                    for (int i = 0; i < HEADER_BYTE_SIZE; i++) {
                        // Signed bytes are subtracted, which is harmless because only the low
                        // eight bits are compared later.
                        checkSumResult -= bytes[i];
                    }

                    // The row from bytes 1 and 2 times 128; for example row 0x0012 (18) gives
                    // offset 2304.
                    int memoryPosition = ((normalizeByte(bytes, MEMORY_POSITION) << 8) + normalizeByte(bytes, MEMORY_POSITION + 1)) * CYACD_DATA_LENGTH;
                    int dataLength = dataByteLength;
                    byte[] data = Arrays.copyOfRange(bytes, HEADER_BYTE_SIZE, HEADER_BYTE_SIZE + dataLength);
                    for (int i = 0; i < data.length; i++) {
                        checkSumResult -= data[i];
                    }

                    // The checksum is the last decoded byte. For example, header 00 00 12 00 01
                    // with data 05 sums to 0x18, and 0xFF - 0x18 = 0xE7; adding 1 gives 0xE8,
                    // which must match.
                    int checkSum = normalizeByte(bytes, bytes.length - 1);
                    if (((checkSumResult + 1) & 0xFF) != checkSum) {
                        AviOnLogger.e(TAG, "Corrupted data, checksum comparation fails");
                        // Returns null rather than a partial list, dropping packages already
                        // parsed.
                        return null;
                    }

                    OTAUPackage otauPackage = new OTAUPackage(memoryPosition, dataLength, data);

                    parsedPackages.add(otauPackage);
                }
            }
        }

        return parsedPackages;
    }

}
