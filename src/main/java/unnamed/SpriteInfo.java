package unnamed;

/**
 * The attributes of one sprite in the material table of index 26.
 */
public final class SpriteInfo {

    /**
     * A new info is unflagged and has no format (null) until set.
     */
    public boolean flagged;
    public SpriteFormat format;

}
