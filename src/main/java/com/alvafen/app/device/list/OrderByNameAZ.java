package com.alvafen.app.device.list;

import com.alvafen.domain.Item;
import com.google.common.collect.Ordering;

/**
 * This is an implementation of Comparator to sort differently the devices.
 *
 */
public class OrderByNameAZ extends Ordering<Item> {

    /**
     * Gets the Chunk of the String.
     *
     * @param s
     *     the String
     * @param slength
     *     the length of the String
     * @param marker
     *     {@code int} marker to indicate the position of the chunk
     *
     * @return {@code String} the Chunk
     */
    private String getChunk(final String s, final int slength, final int marker) {
        // Returns the longest run starting at marker that is either all ASCII digits or all other
        // characters, upper-cased. For example, "Lamp12b" at marker 4 gives "12", and at 0 gives
        // "LAMP". marker must be below slength.
        final StringBuilder  chunk = new StringBuilder();

        char                 c     = s.charAt(marker);

        chunk.append(c);

        int                  i     = marker + 1;
        if (this.isDigit(c)) {
            while (i < slength) {
                c = s.charAt(i);

                if (!this.isDigit(c)) {
                    break;
                }

                chunk.append(c);

                i++;
            }
        } else {
            while (i < slength) {
                c = s.charAt(i);

                if (this.isDigit(c)) {
                    break;
                }

                chunk.append(c);

                i++;
            }
        }

        return chunk.toString().toUpperCase();
    }

    /**
     * Compares the names of the 2 items, comparing runs of digits numerically and other runs case-insensitively.
     *
     * @param first
     *     The first item
     * @param second
     *     The second item
     *
     * @return a negative value, zero or a positive value as the first name sorts before, equal to or after the second
     */
    @Override
    public int compare(final Item first, final Item second) {
        // A null item sorts as an empty name; if either name is null, the items compare equal.
        String a = "";
        if (first != null) {
            a = first.getName();
        }
        String b = "";
        if (second != null) {
            b = second.getName();
        }
        if (a != null && b != null) {
            final int aLength = a.length();
            final int bLength = b.length();

            int       aMarker = 0;
            int       bMarker = 0;
            while (aMarker < aLength && bMarker < bLength) {
                final String aChunk = this.getChunk(a, aLength, aMarker);
                aMarker += aChunk.length();

                final String bChunk = this.getChunk(b, bLength, bMarker);
                bMarker += bChunk.length();

                int         result;
                // Digit runs are compared by length first, then digit by digit, so they order
                // numerically without parsing or overflow. "Lamp 9" vs "Lamp 10": "LAMP " ties,
                // then "9" vs "10" gives 1 - 2 = -1. "007" sorts after "7" because it is longer.
                if (this.isDigit(aChunk.charAt(0)) && this.isDigit(bChunk.charAt(0))) {
                    final int l = aChunk.length();
                    result = l - bChunk.length();

                    if (result == 0) {
                        for (int i = 0; i < l; i++) {
                            result = aChunk.charAt(i) - bChunk.charAt(i);
                            if (result != 0) {
                                return result;
                            }
                        }
                    }
                } else {
                    // When either chunk is not a number, the upper-cased text is compared, which
                    // ignores case.
                    result = aChunk.compareTo(bChunk);
                }

                if (result != 0) {
                    return result;
                }
            }

            // Every compared chunk matched, so the shorter name sorts first; "Lamp" comes before
            // "Lamp 2".
            return aLength - bLength;
        } else {
            return 0;
        }
    }

    /**
     * Checks if thr character is a digit.
     *
     * @param ch
     *     The character to check
     *
     * @return {@code true} if {@code ch} is a digit
     */
    private boolean isDigit(final char ch) {
        // Only ASCII '0' to '9' count as digits; other Unicode digits are treated as text.
        return ch >= 48 && ch <= 57;
    }

}
