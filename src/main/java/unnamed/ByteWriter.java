/*
 * Writes the formats that ByteReader reads, and each write grows the shared array as needed.
 * toByteArray copies out the bytes written so far and rewinds the cursor to 0.
 */
package unnamed;

public final class ByteWriter extends ByteBuffer {

    private static final int[] bitMasks = new int[32];
    static {
        for (int i = 0; i < 32; i++) {
            // Entry i holds the low i bits set, so bitMasks[3] is 7.
            bitMasks[i] = (1 << i) - 1;
        }
    }

    public ByteWriter() {
    }

    public ByteWriter(int i) {
        super(i);
    }

    @Override
    public final void writeBoolean(boolean b) {
        writeUnsignedByte(b ? 1 : 0);
    }

    public final void writeSmartNullable(int value, boolean old) {
        if (old) {
            // The old layout is a plain short, which readSmartOptional(true) reads back.
            writeShort(value);
        } else {
            writeSmart(value);
        }
    }

    public final void writeSmart(int value) {
        // Subtracting Integer.MAX_VALUE + 1 overflows to adding 2^31, which sets the high bit, so
        // 40000 is written as 0x80009C40. A negative value is written as 32767, which
        // readSmartNullable reads as -1.
        if (value >= 32767) {
            writeInt(value - (Integer.MAX_VALUE + 1));
        } else {
            writeShort(value >= 0 ? value : 32767);
        }
    }

    // 3 bytes
    public final void writeMedium(int value) {
        // Only the low 24 bits survive the byte casts.
        writeUnsignedByte(value >> 16);
        writeUnsignedByte(value >> 8);
        writeUnsignedByte(value);
    }

    // 2 bytes
    public final void writeShort(int i) {
        writeUnsignedByte(i >> 8);
        writeUnsignedByte(i);
    }

    public final void writeCString(String str) {
        writeBytes(NameHash.encodeString(str));
        writeUnsignedByte(0);
    }

    public final void writeLine(String str) {
        writeBytes(str.getBytes());
        writeUnsignedByte(0x0A);
    }

    public final void writeBytes(byte[] b) {
        writeBytesRange(b, 0, b.length);
    }

    public final void writeBytesRange(byte[] b, int start, int length) {
        // length counts the bytes copied from start on.
        ensureCapacity(position + length);
        System.arraycopy(b, start, buffer, position, length);
        position += length;
    }

    public final byte[] toByteArray() {
        byte[] buffer = new byte[position];
        // The cursor is rewound while the array keeps its bytes, so later writes overwrite from
        // index 0.
        position = 0;
        copyTo(buffer, 0, buffer.length);
        return buffer;
    }

}
