package com.alvafen.util;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

public class DataUtils {

    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    
    /**
     * Converts a byte[] to an HEX representation.
     * Example: byte[33, 52] converts to '2134'
     * 
     * @param bytes : an array of bytes.
     * @return a string representing thses bytes in HEX, e.g. "2134"
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
    
    /**
     * Converts an HEX number to an decimal one.
     * 
     * @param hex a String representing an hexadecimal number, e.g. "FCAF".
     * @return the decimal value of the entry hex number.
     */
    public static long getDecimalFromHex(String hex) {
    	String digits = "0123456789ABCDEF";
    	hex = hex.toUpperCase();
    	long val = 0;
    	for (int i = 0; i < hex.length(); i++) {
    		char c = hex.charAt(i);
	    	int d = digits.indexOf(c);
	    	val = 16*val + d;
    	}
    	return val;
    }
    
    /**
     * Converts an hexa number of size 1 to size 2.
     * Example: "1" converts in "01" but "A1" doesn't.
     * 
     * @param hexa : an HEX number of size 1
     * @return the same HEX number (if size > 1) or with a '0' prepend (if size == 1).
     */
    public static String hexTo2Char(String hexa) {
    	if (hexa.length() == 1) {
    		return "0" + hexa;
    	} else {
    		return hexa;
    	}
    }
    
    /**
     * Convert a number to a 2 char String.
     * Example: 1 converts to "01" and 31 converts to "31"
     * 
     * @param nb : an integer whose decimal string is padded to 2 chars.
     * @return the String that represents the entry number on 2 char.
     */
    public static String hexTo2Char(int nb) {
    	return hexTo2Char(String.valueOf(nb));
    }
    
    /**
     * Convert a string representing an HEX number to a byte[].
	 * Example: '2134' converts to byte[33, 52];
     * 
     * @param hexaData : a String representing a bunch of HEX number, e.g. "2134".
     * @return : a byte[] representing the entry string.
     */
    public static byte[] hexToBytes(char[] hexaData) {
		int d;
	    int byteLength = hexaData.length / 2;
	    byte[] data = new byte[byteLength];
	    for (int i = 0, k = 0; i < byteLength; ++i) {
	        d = Character.digit(hexaData[k++], 16) << 4;
	        d |= Character.digit(hexaData[k++], 16);
	        if (d < 0) throw new IllegalArgumentException();
	        data[i] = (byte) d;
	    }
	    return data;
	}
    
    /**
     * Will load the content of any JSON file as a String.
     * 
     * @param context the entry context.
     * @param assetFile the name of the JSON file to read.
     * @return the content of the entry file.
     */
	public static String loadJSONFromAsset(Context context, String assetFile) {
	    String json;
	    try {
	        InputStream is = context.getAssets().open(assetFile);
	        int size = is.available();
	        byte[] buffer = new byte[size];
	        is.read(buffer);
	        is.close();
	        json = new String(buffer, "UTF-8");
	    } catch (IOException e) {
	        e.printStackTrace();
	        return null;
	    }
	    return json;
	}
}
