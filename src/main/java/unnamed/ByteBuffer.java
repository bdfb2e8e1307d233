/*
 * Keeps one growable byte array and a single cursor that reads and writes share, and ByteReader
 * and ByteWriter add their formats on top of it. Multi-byte values are big-endian. A read past the
 * end returns 0 and does not throw. A write grows the array through ensureCapacity as needed.
 */
package unnamed;

public abstract class ByteBuffer {

    protected byte[] buffer;
    protected int position;

    public ByteBuffer() {
        this(16);
    }

    public ByteBuffer(int size) {
        try {
            // An out-of-range size throws, but the catch only prints the trace, so the constructor
            // then returns with buffer still null.
            if (size < 0 || size >= 2147483647)
                throw new RuntimeException("Illegal capacity");
            buffer = new byte[size];
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public ByteBuffer(byte[] buffer) {
        this.buffer = buffer;
    }

    public final void writeInt(int i) {
        // The high byte goes first, so 0x01020304 is written as 01 02 03 04.
        writeByte((byte) (i >> 24));
        writeByte((byte) (i >> 16));
        writeByte((byte) (i >> 8));
        writeByte((byte) i);
    }

    public final int readInt() {
        // Each byte is read unsigned, so sign extension cannot spill into the higher bytes of the
        // sum.
        return (readUnsignedByte() << 24) + (readUnsignedByte() << 16)
                + (readUnsignedByte() << 8) + (readUnsignedByte());
    }

    public final int readByte() {
        // At or past the end this yields 0 and leaves position unchanged; otherwise the byte is
        // sign-extended to -128..127.
        if (remaining() > 0)
            return buffer[position++];
        else
            return 0;
    }

    public final int readUnsignedByte() {
        return readByte() & 0xff;
    }

    public final void writeUnsignedByte(int i) {
        writeByte((byte) i);
    }

    public final void writeByte(byte i) {
        putByte(i, position++);
    }

    public final void writeByte(int i) {
        writeByte((byte) i);
    }

    private void putByte(byte i, int offset) {
        ensureCapacity(offset);
        buffer[offset] = i;
    }

    public void writeBoolean(boolean bool) {
        writeByte((byte) ((bool) ? 1 : 0));
    }

    public final void ensureCapacity(int i) {
        // Only grows when offset falls outside the array, to offset plus 16; a 16-byte array
        // written at offset 16 becomes 32 bytes, with the old contents copied over.
        if (i >= buffer.length) {
            byte[] old = buffer;
            buffer = new byte[i + 16];
            System.arraycopy(old, 0, buffer, 0, old.length);
        }
    }

    public final void copyTo(byte[] b, int off, int length) {
        if (b.length < length) {
            b = new byte[length];
        }
        for (int i = off; i < length; i++) {
            b[i] = buffer[i];
        }
    }

    public final int remaining() {
        // Clamped to 0 so that a cursor moved past the end by skip or setPosition never gives a
        // negative count.
        return position < buffer.length ? buffer.length - position : 0;
    }

    public final byte[] getBuffer() {
        return buffer;
    }

    public final int getPosition() {
        return position;
    }

    public final void skip(int len) {
        // There is no bounds check here; reads after moving past the end return 0.
        position += len;
    }

    public final void setPosition(int position) {
        this.position = position;
    }
}
