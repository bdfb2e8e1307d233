package unnamed;

/**
 * A particle effector of a model. The model decoder skips the effector's data, so it holds none.
 */
public final class ParticleEffector {
}
