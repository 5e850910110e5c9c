/*
 * Holds one block of upload data with its start address, length and checksum, and serves it in
 * 16-byte chunks. hasIndex tells whether a chunk index exists, and getChunk returns that chunk's
 * bytes.
 */
package com.alvafen.app.ota.custom;

import com.alvafen.app.logger.AviOnLogger;

import java.util.Arrays;

/**
 * OTAU - Package
 * Represents a package to be uploaded via OTAU
 */
public class OTAUPackage {

    private static String TAG = OTAUPackage.class.getSimpleName();

    /**
     * Maximum message size allowed
     */
    private static int MAX_MESSAGE_SIZE = 16;

    private int initialMemoryAddress;
    private int length;
    private int totalChunks;
    private byte[] data;
    private int checksum;


    public OTAUPackage(int initialMemoryAddress, int length, byte[] data) {
        this(initialMemoryAddress, length, data, 0);
    }

    public OTAUPackage(int initialMemoryAddress, int length, byte[] data, int checksum) {
        this.initialMemoryAddress = initialMemoryAddress;
        this.length = length;
        this.data = data;
        this.checksum = checksum;
        // Rounds up, so a length of 64 gives 4 chunks and a length of 20 gives 2; a length of 0
        // gives none.
        this.totalChunks = (int) Math.ceil(length / ((float) MAX_MESSAGE_SIZE * 1.0f));
    }

    public int getChecksum() {
        return checksum;
    }

    public byte[] getChunk(int index){

        AviOnLogger.i(TAG, "OTAU asking memory: " + initialMemoryAddress + " index: " + index);
        // For length 20 and index 1, 4 bytes remain, so bytes 16 to 19 are returned. An index at
        // or past the end leaves nothing and returns null.
        int availableLength = length - index * MAX_MESSAGE_SIZE;
        if (availableLength > 0){
            byte[] newData = Arrays.copyOfRange(data, index * MAX_MESSAGE_SIZE,
                    index * MAX_MESSAGE_SIZE + Math.min(availableLength, MAX_MESSAGE_SIZE));
            return newData;
        }else{
            return null;
        }
    }

    public byte[] getFullData(){
        // Returns the stored array itself, so changes made by the caller show up in later chunks.
        return data;
    }

    public int getInitialMemoryAddress() {
        return initialMemoryAddress;
    }

    public boolean hasIndex(int index){
        return index < totalChunks;
    }
}
