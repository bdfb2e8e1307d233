/*
 * Turns whole gzip streams into bytes and back with java.util.zip, and rethrows an IOException as
 * an UncheckedIOException.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Whole gzip streams, as JS5 containers of type 2 and the 317 stores above 0 hold them.
 */
public final class GzipCodec {

    private GzipCodec() {
    }

    public static byte[] decompress(byte[] data) {
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static byte[] compress(byte[] data) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            out.write(data);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // The stream was closed by try-with-resources before this line, so the gzip trailer is
        // already in bytes.
        return bytes.toByteArray();
    }
}
