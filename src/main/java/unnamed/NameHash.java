package unnamed;

import java.nio.charset.Charset;

/**
 * The name hash of 317 archive files, and the charset of the strings stored in a cache.
 */
public final class NameHash {

    private static final Charset CHARSET = Charset.forName("windows-1252");

    private NameHash() {
    }

    /**
     * Hashes a file name the 317 way: upper case, then hash * 61 + character - 32 for each character.
     */
    public static int hash(String name) {
        int hash = 0;
        // toUpperCase() uses the default locale.
        for (char character : name.toUpperCase().toCharArray()) {
            // Overflow wraps, as the hash expects. For example, "AB" gives 33 * 61 + 34 = 2047.
            hash = hash * 61 + character - 32;
        }
        return hash;
    }

    public static byte[] encodeString(String string) {
        return string.getBytes(CHARSET);
    }

    public static String decodeString(byte[] buffer, int start, int length) {
        return new String(buffer, start, length, CHARSET);
    }
}
