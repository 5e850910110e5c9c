/*
 * Reorders 12-digit MAC address strings. changeOriginalFormat permutes two-character pairs and
 * joins them with colons, while the other two methods strip colons and swap the outer
 * four-character groups. Bad input gives an empty string in the first method and
 * InvalidMACAddressException in the other two.
 */
package com.alvafen.app.ble.gateway.csr;

public class MACAddressSanitizer {

    public static String changeOriginalFormat(String macAddress) {
        String sanitized = "";

        // An empty input returns an empty string, and so does input shorter than 12 characters,
        // because substring throws inside the try. A null input throws before the try. Example:
        // AABBCCDDEEFF becomes EE:FF:CC:DD:AA:BB.
        if (!macAddress.isEmpty()) {
            try {
                String macAddr6 = macAddress.substring(8, 10);
                String macAddr5 = macAddress.substring(10, 12);
                String macAddr4 = macAddress.substring(4, 6);
                String macAddr3 = macAddress.substring(6, 8);
                String macAddr2 = macAddress.substring(0, 2);
                String macAddr1 = macAddress.substring(2, 4);

                StringBuffer sb = new StringBuffer(macAddr6);
                sb.append(":").append(macAddr5).append(":").append(macAddr4).append(":")
                  .append(macAddr3).append(":").append(macAddr2).append(":").append(macAddr1);
                sanitized = sb.toString();
            } catch (Exception ex) {
                return "";
            }
        }

        return sanitized;
    }

    // Swaps the first and last 4-character groups of a 12-character address
    private static String changePositions(String macAddress) {
        // Needs at least 12 characters. Example: AAAABBBBCCCC becomes CCCCBBBBAAAA.
        String sanitizedString = macAddress;

        String partL1 = macAddress.substring(8, 12);
        String partM1 = macAddress.substring(4, 8);
        String partL2 = macAddress.substring(0, 4);

        StringBuffer mac = new StringBuffer(partL1);
        mac.append(partM1).append(partL2);

        sanitizedString = mac.toString();

        return sanitizedString;
    }

    public static String sanitizeAddressFromAnotherAddress(String macAddress)
        throws InvalidMACAddressException {
        String sanitizedString = macAddress;

        try {
            // Example: AA:BB:CC:DD:EE:FF strips to AABBCCDDEEFF, passes the length check and swaps
            // to EEFFCCDDAABB. Any other length, or null, ends in InvalidMACAddressException.
            sanitizedString = macAddress.replaceAll(":", "");
            if (!(sanitizedString.length() == 12)) {
                throw new Exception();
            }
            sanitizedString = changePositions(sanitizedString);
        } catch (Exception ex) {
            throw new InvalidMACAddressException("Invalid MAC Address");
        }

        return sanitizedString;
    }

    public static String sanitizeAddressFromUUID(String macAddress)
        throws InvalidMACAddressException {
        String sanitizedString = macAddress;

        try {
            // Everything before index 24 is dropped; in the standard 36-character UUID text form,
            // that leaves the final 12-digit group. Input shorter than 24 characters throws inside
            // the try and is reported as InvalidMACAddressException.
            sanitizedString = macAddress.substring(24);
            sanitizedString = sanitizedString.replaceAll(":", "");
            if (sanitizedString.length() != 12) {
                throw new Exception();
            }
            sanitizedString = changePositions(sanitizedString);
        } catch (Exception ex) {
            throw new InvalidMACAddressException("Invalid MAC Address");
        }
        return sanitizedString;
    }
}
