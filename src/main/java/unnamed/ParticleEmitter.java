package unnamed;

/**
 * A particle emitter of a model. The model decoder skips the emitter's data, so it holds none.
 */
public final class ParticleEmitter {
}
