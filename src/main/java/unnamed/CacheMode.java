package unnamed;

/**
 * How long the groups of an opened cache keep their file data.
 */
public enum CacheMode {

    /**
     * Groups release their file data once they are packed, and are read again on the next use.
     */
    UN_CACHED,

    /**
     * Groups keep their file data for as long as the cache is open.
     */
    CACHED
}
