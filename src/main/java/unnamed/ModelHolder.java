package unnamed;

/**
 * Holds one ModelProjector reference, which starts null.
 */
public final class ModelHolder {
    public ModelProjector model;

    public ModelHolder() {
    }
}
