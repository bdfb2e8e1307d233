package unnamed;

/**
 * Reads a definition from its cache data and writes it back. decode fills the given definition
 * from the reader; encode returns fresh bytes that decode reads back to the same values.
 *
 * @param <T> the definition type
 */
public interface Codec<T> {

    /**
     * The reader can hold more records after this one, as the 317 interface data does.
     */
    void decode(DefinitionCache cache, T definition, ByteReader reader);

    byte[] encode(DefinitionCache cache, T definition);

}
