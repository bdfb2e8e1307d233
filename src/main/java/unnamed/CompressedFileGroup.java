/*
 * Unpacks and repacks a group of files held in one blob. A GZIP group holds a single file. Any
 * other group starts with two medium lengths; when they differ the whole payload is compressed,
 * otherwise each file entry is compressed on its own. readFiles records which layout it found in
 * wholeCompressed, and writeFiles writes that same layout back.
 */
package unnamed;

import unnamed.Compression.CompressionType;

public final class CompressedFileGroup extends Archive {
	public CompressedFileGroup(int id) {
		super(id);
	}

	public CompressedFileGroup(int id, int name) {
		super(id, name);
	}

	private boolean wholeCompressed;

	public CompressionType compression;

	@Override
	public final boolean readFiles(ByteReader reader) {
		// The entire reader buffer is one GZIP stream and becomes file 0, with id 0 and name -1.
		if (compression == CompressionType.GZIP) {
			fileIds = new int[1];
			allocateFiles(1);
			files[0] = new ArchiveFile(GzipCodec.decompress(reader.getBuffer()));
			loaded = true;
			return true;
		}
		int decompressedLength = reader.readMedium();
		int compressedLength = reader.readMedium();
		byte[] decompressed;
		// Equal lengths mean the payload is stored uncompressed; different lengths mean it is
		// compressed as a whole.
		if (decompressedLength != compressedLength) {
			decompressed = Compressor.decompress(decompressedLength, compressedLength,
					reader);
			wholeCompressed = true;
		} else {
			decompressed = reader.readByteArray(reader.remaining());
		}

		ByteReader stream;
		int filesLength = (stream = new ByteReader(decompressed)).readShort()
				& 0xffff;
		fileIds = new int[filesLength];
		allocateFiles(filesLength);
		ByteReader filesInputStream;
		// file data starts after the 10-byte header of every file
		(filesInputStream = new ByteReader(stream.getBuffer()))
				.setPosition(stream.getPosition() + filesLength * 10);
		// Each header holds an int name and two medium lengths, 10 bytes in all, so with 3 files
		// the data starts at offset 2 + 30 = 32.
		for (int i = 0; i < filesLength; i++) {
			int fileName = stream.readInt();
			decompressedLength = stream.readMedium();
			compressedLength = stream.readMedium();
			byte[] data;
			// Inside a whole-compressed payload the entries are raw, so decompressedLength bytes
			// are copied as they are.
			if (wholeCompressed) {
				data = filesInputStream.readByteArray(decompressedLength);
			} else {
				data = Compressor.decompress(decompressedLength, compressedLength, filesInputStream);
			}
			// Ids are positional, 0 to count - 1.
			fileIds[i] = i;
			files[i] = new ArchiveFile(i, data, fileName);
		}

		loaded = true;
		return true;
	}

	@Override
	public final byte[] writeFiles(ByteWriter outputStream) {
		if (compression == CompressionType.GZIP) {
			// Only file 0 is written, and an empty array is used when it is missing.
			return GzipCodec.compress(files[0] == null ? new byte[0] : files[0].data);
		}

		int length = files.length;
		// The headers go to outputStream while the data collects in out, and the data is appended
		// after every header so the offsets match what readFiles expects.
		outputStream.writeShort(length);
		ByteWriter out = new ByteWriter(2 * 1024);
		ArchiveFile file;
		for (int i = 0; i < length; i++) {
			outputStream
					.writeInt((file = files[i]).name);
			outputStream.writeMedium(file.data.length);
			byte[] toWrite = wholeCompressed ? file.data
					: Compressor.compress(file.data);
			outputStream.writeMedium(toWrite.length);
			out.writeBytes(toWrite);
		}

		outputStream.writeBytes(out.toByteArray());
		byte[] data = outputStream.toByteArray();
		// Without whole compression the data goes out as it is, so both length fields are equal,
		// which readFiles treats as uncompressed.
		byte[] compressed = wholeCompressed ? Compressor.compress(data) : data;
		ByteWriter finalStream;
		(finalStream = new ByteWriter(compressed.length + 6)).writeMedium(data.length);
		finalStream.writeMedium(compressed.length);
		finalStream.writeBytes(compressed);
		return finalStream.toByteArray();
	}
}
