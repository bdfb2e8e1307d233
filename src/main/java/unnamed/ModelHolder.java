package unnamed;

/**
 * Wraps one mutable ModelProjector reference, null until a caller assigns it.
 */
public final class ModelHolder {
    public ModelProjector projection;

    public ModelHolder() {
    }
}
