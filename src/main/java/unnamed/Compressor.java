/*
 * Wraps bzip2 from Apache Commons Compress for cache data stored without the 4-byte stream header.
 * decompress puts the header back before reading, and compress strips it after writing. Both turn
 * an IOException into an UncheckedIOException.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;

/**
 * Bzip2 with a block size of 100k, stored without its 4-byte "BZh1" header.
 */
public final class Compressor {

    private static final byte[] HEADER = {'B', 'Z', 'h', '1'};

    private Compressor() {
    }

    /**
     * Reads compressedLength bytes from the reader and returns them decompressed.
     */
    public static byte[] decompress(int decompressedLength, int compressedLength, ByteReader reader) {
        // The array keeps the header and leaves compressedLength bytes after it, which are then
        // read from the reader, advancing it by that count.
        byte[] stream = Arrays.copyOf(HEADER, HEADER.length + compressedLength);
        for (int i = 0; i < compressedLength; i++) {
            stream[HEADER.length + i] = (byte) reader.readByte();
        }
        try (BZip2CompressorInputStream in = new BZip2CompressorInputStream(new ByteArrayInputStream(stream))) {
            // Stops after decompressedLength bytes; a stream that ends sooner yields a shorter
            // array.
            return in.readNBytes(decompressedLength);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static byte[] compress(byte[] data) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Block size 1 makes the written header exactly HEADER, so stripping four bytes leaves the
        // bare stream.
        try (BZip2CompressorOutputStream out = new BZip2CompressorOutputStream(bytes, 1)) {
            out.write(data);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        byte[] stream = bytes.toByteArray();
        return Arrays.copyOfRange(stream, HEADER.length, stream.length);
    }
}
