package unnamed;

/**
 * A format of the material table, known by the one-byte id the table stores.
 */
public final class SpriteFormat {

    public final int id;

    public SpriteFormat(int id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "Format " + this.id;
    }
}
