/*
 * Compares two ids as signed longs, returning negative, zero or positive.
 */
package vendor.common.util.primitives;

public final class AviIdComparator {

    private AviIdComparator() {
    }

    public static int compare(long left, long right) {
        return Long.compare(left, right);
    }
}
