/*
 * A sector header record: an id of 2 bytes for type 0, 4 bytes for type 1 or none otherwise, then
 * chunk, next sector and index. decode and encode handle the fields in the same order.
 */
package unnamed;

import unnamed.Compression.CompressionType;

public final class IndexEntry {

	public int type;
	public final int size;
	public int position;
	public int id;
	public int chunk;
	public int nextSector;
	public int index;
	public byte[] data;
	public CompressionType compression;

	public IndexEntry(int type, int size, int position) {
		// id and index stay -1 until decode fills them in.
		this(type, size, position, -1, -1);
	}

	public IndexEntry(int type, int size, int position, int id, int index) {
		this.type = type;
		this.size = size;
		this.position = position;
		this.id = id;
		this.index = index;
		// The data array is allocated to size up front.
		data = new byte[size];
	}

	public final boolean decode(ByteReader inputStream) {
		if (type == 0) {
			id = inputStream.readShort() & 0xffff;
		} else if (type == 1) {
			id = inputStream.readInt();
		}
		// chunk is unsigned 16-bit and nextSector is 24-bit.
		chunk = inputStream.readShort() & 0xffff;
		nextSector = inputStream.readMedium();
		index = inputStream.readUnsignedByte();
		return true;
	}

	public final byte[] encode(ByteWriter outputStream) {
		if (type == 0) {
			outputStream.writeShort(id);
		} else if (type == 1) {
			outputStream.writeInt(id);
		}
		outputStream.writeShort(chunk);
		outputStream.writeMedium(nextSector);
		outputStream.writeUnsignedByte(index);
		// toByteArray also rewinds the writer, so the same writer can encode the next header.
		return outputStream.toByteArray();
	}
}
