/*
 * Orders record store records by comparing their bytes as strings decoded with the platform
 * default charset.
 */
package unnamed;

import javax.microedition.rms.RecordComparator;

public final class RecordStringComparator implements RecordComparator {
    public final int compare(byte b1[], byte b2[]) {
        String s1 = new String(b1);
        String s2 = new String(b2);
        if (s1.compareTo(s2) == 0) {
            return EQUIVALENT;
        } else if (s1.compareTo(s2) > 0) {
            return FOLLOWS;
        } else {
            return PRECEDES;
        }
    }
}
