package unnamed;

import java.util.Map;
import java.util.TreeMap;

/**
 * The ids of the indices in a JS5 cache that the editor works with.
 */
public final class ArchiveIds {

    /**
     * The index that holds one group per interface.
     */
    public static final int INTERFACES = 3;

    /**
     * The index that holds one group per sprite group, the font glyphs among them.
     */
    public static final int SPRITES = 8;

    /**
     * The groups of {@link #SPRITES} that hold fonts, by id, with the font's file name.
     */
    public static final Map<Integer, String> fonts = new TreeMap<>(Map.of(494, "p11_full", 495, "p12_full",
            496, "b12_full", 497, "q8_full"));

    /**
     * The index whose interfaces are listed, loaded, saved, copied and imported; the user can change it.
     */
    public static int workingIndex = INTERFACES;

    /**
     * The class holds only shared ids and settings and is never instantiated; workingIndex is
     * static, so every reader sees the user's latest choice.
     */
    private ArchiveIds() {
    }
}
