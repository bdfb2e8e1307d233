package unnamed;

import java.nio.charset.Charset;

/**
 * Text helpers shared by the font metrics, the font codecs and the interface drawing: the
 * character mapping of the fonts, kerning, colour tags and amounts.
 */
public final class KerningInterpolator {

    /**
     * The characters that windows-1252 puts at bytes 128 to 159.
     */
    private static final char[] SPECIAL_CHARACTERS = new String(new byte[]{-128, -127, -126, -125, -124, -123, -122, -121, -120, -119, -118, -117, -116, -115, -114, -113,
            -112, -111, -110, -109, -108, -107, -106, -105, -104, -103, -102, -101, -100, -99, -98, -97}, Charset.forName("windows-1252")).toCharArray();

    /**
     * Closes a colour tag opened by {@link #colorTag(int)}.
     */
    public static final String colorEnd = "</col>";

    /**
     * Set while text is drawn with the layout values below.
     */
    public static boolean renderFlag;

    /**
     * Extra layout values passed to the text box drawing of components that ask for them.
     */
    public static int textLayoutHeight;
    public static int textLayoutSpacing;
    public static int textLayoutFlags;

    private KerningInterpolator() {
    }

    /**
     * Gives the glyph index of a character: its windows-1252 byte, '?' for characters the fonts
     * do not have. Read the result with & 0xFF.
     */
    public static byte getCharIndex(char ch) {
        // Char 0 and chars 128..159 go to the table search; anything not found there becomes '?'.
        if (ch > 0 && ch < 128 || ch >= 160 && ch <= 255) {
            return (byte) ch;
        }
        for (int i = 0; i < SPECIAL_CHARACTERS.length; i++) {
            if (SPECIAL_CHARACTERS[i] == ch) {
                return (byte) (128 + i);
            }
        }
        return '?';
    }

    /**
     * Computes the kerning between glyph a followed by glyph b. Each glyph has rowCount rows
     * starting at firstRow; left and right hold the free pixels on that side of each row. Over the
     * rows both glyphs cover, the smallest gap (a's right side plus b's left side), starting from
     * the narrower width, is how far b may move towards a.
     *
     * @return the kerning, minus that gap.
     */
    public static int interpolate(byte[][] left, byte[][] right, int[] firstRow, byte[] widths, int[] rowCount, int a, int b) {
        int firstA = firstRow[a];
        int endA = firstA + rowCount[a];
        int firstB = firstRow[b];
        int endB = firstB + rowCount[b];
        int first = Math.max(firstA, firstB);
        int end = Math.min(endA, endB);
        // The gap starts at the narrower width. Glyphs with no rows in common are therefore kerned
        // by that width.
        int gap = Math.min(widths[a] & 0xFF, widths[b] & 0xFF);
        for (int row = first; row < end; row++) {
            // Rows are indexed from each glyph's own first row.
            int space = right[a][row - firstA] + left[b][row - firstB];
            if (space < gap) {
                gap = space;
            }
        }
        // For example, widths 8 and 6 and a smallest row sum of 2 + 1 give -3.
        return -gap;
    }

    /**
     * Opens a colour tag, e.g. 0xFF9040 gives "&lt;col=ff9040&gt;".
     */
    public static String colorTag(int rgb) {
        // toHexString does not pad, so 0x0000FF gives "<col=ff>".
        return "<col=" + Integer.toHexString(rgb) + ">";
    }

    /**
     * Formats an item amount: up to 99999 in yellow, then thousands ("K") in white, then
     * millions ("M") in green.
     */
    public static String formatStackAmount(int amount) {
        // Division truncates: 100000 gives "100K", 9999999 gives "9999K" and 10000000 gives "10M".
        // Negative amounts stay yellow.
        if (amount < 100000) {
            return colorTag(0xFFFF00) + amount + colorEnd;
        }
        if (amount < 10000000) {
            return colorTag(0xFFFFFF) + amount / 1000 + "K" + colorEnd;
        }
        return colorTag(0x00FF80) + amount / 1000000 + "M" + colorEnd;
    }

    /**
     * Hidden components are not drawn.
     */
    public static boolean isHidden(ComponentDefinition definition) {
        return definition.hidden;
    }

    /**
     * Parses the number of an &lt;img=n&gt; tag.
     */
    public static int parseIndex(String text) {
        // Throws NumberFormatException on text that is not a decimal int.
        return Integer.parseInt(text);
    }
}
