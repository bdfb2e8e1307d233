/*
 * Adds fixed-width, variable-width and text decoders over the shared cursor. The smart readers
 * peek at the current byte without moving the cursor and use it to choose between a one-, two- or
 * four-byte form.
 */
package unnamed;

public final class ByteReader extends ByteBuffer {

    public ByteReader() {

    }

    public ByteReader(byte[] buffer) {
        super(buffer);
    }

    public final int readMedium() {
        // Reads three bytes as an unsigned value in 0..16777215.
        return ((readByte() & 0xff) << 16) + ((readByte() & 0xff) << 8)
                + (readByte() & 0xff);
    }

    public final int readSmart() {
        int peek = buffer[position] & 0xff;
        // A first byte below 128 means one byte, offset by 64, so 0x05 gives -59. Otherwise two
        // bytes offset by 49152, so 0xC0 0x00 gives 0. The results span -64..63 and -16384..16383.
        return peek < 128 ? readUnsignedByte() - 64
                : (readShort() & 0xffff) - 49152;
    }

    public final int readSmartMinusOne() {
        return readUnsignedSmart() - 1;
    }

    private int readUnsignedSmart() {
        int peek = buffer[position] & 0xff;
        // One byte covers 0..127. The two-byte form has the high bit set and drops it, so 0x80
        // 0x80 gives 128. readSmartMinusOne shifts this down so that a stored 0 means -1.
        return peek < 128 ? readUnsignedByte() : (readShort() & 0xffff) - 0x8000;
    }

    public final int readSmartOptional(boolean old) {
        if (old) {
            // The old layout stores -1 as 0xFFFF.
            int value = readShort() & 0xffff;
            return value == 0xffff ? -1 : value;
        } else
            return readSmartNullable();
    }

    public final int readSmartNullable() {
        // A negative first byte means its high bit is set, which selects the four-byte form with
        // that bit masked off. Otherwise two bytes are read, and 0x7F 0xFF (32767) stands for -1.
        if (buffer[position] < 0) {
            return readInt() & Integer.MAX_VALUE;
        } else {
            int id = readShort() & 0xffff;
            return id == 32767 ? -1 : id;
        }
    }

    /**
     * A set high bit marks a 4-byte value with that bit cleared, otherwise a 2-byte value, as
     * writeSmart writes it.
     */
    public final int readBigSmart() {
        return buffer[position] < 0 ? readInt() & Integer.MAX_VALUE : readShort() & 0xffff;
    }

    // 2 bytes
    public final int readShort() {
        int value = ((readByte() & 0xff) << 8) + (readByte() & 0xff);
        // Makes the 16-bit value signed, so 0xFF 0xFE gives -2. Callers mask it with 0xffff to get
        // it back unsigned.
        if (value > 32767)
            value -= 65536;
        return value;
    }

    public final String readCString() {
        int start = position;
        // Stops just past the NUL terminator, which the length leaves out.
        while (buffer[position++] != 0) {
        }
        int length = position - start - 1;
        if (length == 0) {
            return "";
        }
        return NameHash.decodeString(buffer, start, length);
    }

    public final String readLine() {
        int start = position;
        while (buffer[position++] != 0x0A) {
        }
        // Decodes the bytes before the newline with the platform default charset.
        return new String(buffer, start, position - start - 1);
    }

    public final byte[] readByteArray(int length) {
        byte[] bytes = new byte[length];
        readBytes(bytes, bytes.length);
        return bytes;
    }

    public final void readBytes(byte b[], int len) {
        // Past the end, readByte pads the array with zeros.
        for (int i = 0; i < len; i++)
            b[i] = (byte) readByte();
    }

    public final byte[] readData(int length) {
        final byte dest[] = new byte[length];
        readBytes(dest, length);
        return dest;
    }

}
