package unnamed;

/**
 * Looks up the formats of the material table by their one-byte id.
 */
public final class CharacterMap {

    private static final SpriteFormat[] FORMATS = new SpriteFormat[256];

    static {
        for (int id = 0; id < FORMATS.length; id++) {
            // One format is made for every byte value, 0 to 255.
            FORMATS[id] = new SpriteFormat(id);
        }
    }

    private CharacterMap() {
    }

    public static SpriteFormat[] getFormats() {
        return FORMATS;
    }

    /**
     * Gives the format with the id, or null when there is none.
     */
    public static SpriteFormat forId(SpriteFormat[] formats, int id) {
        // A linear scan in which the first format with the id wins.
        for (SpriteFormat format : formats) {
            if (format.id == id) {
                return format;
            }
        }
        return null;
    }

    /**
     * Checks that the id names a format.
     */
    public static void checkFormat(int id) {
        if (forId(FORMATS, id) == null) {
            throw new IllegalArgumentException("Unknown format " + id);
        }
    }
}
