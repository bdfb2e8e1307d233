package unnamed;

/**
 * JS5 containers: a type byte, the compressed length, the decompressed length when compressed, the
 * data, and an optional 2-byte version.
 */
public final class Compression {

    /**
     * The container types; the ordinal is the type byte.
     */
    public enum CompressionType {
        NONE, BZIP2, GZIP, LZMA
    }

    private Compression() {
    }

    /**
     * Returns the data of the container in the entry, and sets the entry's compression to its type.
     */
    public static byte[] decompress(IndexEntry entry) {
        ByteReader reader = new ByteReader(entry.data);
        // A type byte above 3 has no enum constant, and indexing values() then throws.
        CompressionType type = CompressionType.values()[reader.readUnsignedByte()];
        // The type is set before the body is read, so the entry has it even when reading the data
        // fails.
        entry.compression = type;
        // For compressed types this is the compressed length.
        int length = reader.readInt();
        if (type == CompressionType.NONE) {
            return reader.readByteArray(length);
        }
        int decompressedLength = reader.readInt();
        if (type == CompressionType.BZIP2) {
            return Compressor.decompress(decompressedLength, length, reader);
        }
        if (type == CompressionType.GZIP) {
            return GzipCodec.decompress(reader.readByteArray(length));
        }
        // Only LZMA reaches this point.
        throw new IllegalArgumentException("Unsupported container type " + type);
    }

    /**
     * Wraps the data in a container of the type; a version of -1 writes no version.
     */
    public static byte[] compress(byte[] data, CompressionType type, int version) {
        byte[] payload = type == CompressionType.BZIP2 ? Compressor.compress(data)
                : type == CompressionType.GZIP ? GzipCodec.compress(data) : data;
        // The 11 extra bytes are the type byte, two ints and at most one version short.
        ByteWriter writer = new ByteWriter(payload.length + 11);
        writer.writeUnsignedByte(type.ordinal());
        writer.writeInt(payload.length);
        if (type != CompressionType.NONE) {
            // The decompressed length is only present for compressed types, just as decompress
            // expects.
            writer.writeInt(data.length);
        }
        writer.writeBytes(payload);
        // The version goes after the data, outside the length written above.
        if (version != -1) {
            writer.writeShort(version);
        }
        return writer.toByteArray();
    }
}
