/*
 * Streams a file through an MD5 digest and compares the hex result with an expected string.
 */
package com.alvafen.utilities.misc;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 checksums of files.
 */
public class MD5 {

    /**
     * True when the file's MD5, in hex, equals the expected one (case ignored).
     */
    public static boolean checkMD5(String md5, File file) {
        // Try-with-resources closes the stream on every path, including a failed read.
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 at end of file, which ends the loop.
            while ((read = in.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // Each of the 16 digest bytes becomes two lowercase hex digits, 32 characters in
                // all.
                hex.append(String.format("%02x", b));
            }
            // A null md5 gives false.
            return hex.toString().equalsIgnoreCase(md5);
        } catch (IOException | NoSuchAlgorithmException e) {
            // A missing or unreadable file gives false, the same as a mismatch.
            return false;
        }
    }
}
