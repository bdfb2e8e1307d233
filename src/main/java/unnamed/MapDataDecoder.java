/*
 * Decodes a font's metrics into a FontMetrics. The input is a version byte that must be 0, a
 * kerning flag and 256 character widths. Next come either per-character edge profiles, from which
 * a 256 by 256 kerning table is computed, or a single baseline byte. Two skipped bytes, ascent and
 * descent follow. encode returns an empty array.
 */
package unnamed;

public final class MapDataDecoder implements Codec<FontMetrics> {

	@Override
	public byte[] encode(DefinitionCache repository, FontMetrics o) {
		return new byte[0];
	}

	@Override
	public void decode(DefinitionCache repository, FontMetrics definition, ByteReader in) {
		int version = in.readUnsignedByte();

		if (version != 0) {
			throw new RuntimeException("");
		}

		boolean includeKerning = in.readUnsignedByte() == 1;

		definition.charWidths = new byte[256];

		in.readBytes(definition.charWidths, 256);

		if (includeKerning) {

			// Incoming has kerning data
			int[] rowCounts = new int[256];
			int[] firstRows = new int[256];

			for (int i = 0; i < 256; i++) {
				rowCounts[i] = in.readUnsignedByte();
			}

			for (int i = 0; i < 256; i++) {
				firstRows[i] = in.readUnsignedByte();
			}

			byte[][] leftEdges = new byte[256][];

			// Edges are delta-coded: each byte adds to a running byte sum, so 3, 2, -1 decode to
			// 3, 5, 4, wrapping past 127.
			for (int i = 0; i < 256; i++) {
				leftEdges[i] = new byte[rowCounts[i]];
				byte loc = 0;

				for (int iw = 0; iw < leftEdges[i].length; iw++) {
					loc = (byte) (loc + in.readByte());
					leftEdges[i][iw] = loc;
				}
			}

			byte[][] rightEdges = new byte[256][];

			for (int i = 0; i < 256; i++) {
				rightEdges[i] = new byte[rowCounts[i]];
				byte loc = 0;

				for (int j = 0; j < rightEdges[i].length; j++) {
					loc = (byte) (loc + in.readByte());
					rightEdges[i][j] = loc;
				}
			}

			definition.kerning = new byte[256][256];

			for (int i = 0; i < 256; i++) {
				// Pairs with 32 or 160 on either side stay 0.
				if (i != 32 && 160 != i) {
					for (int j = 0; j < 256; j++) {
						if (j != 32 && 160 != j) {
							definition.kerning[i][j] = (byte) KerningInterpolator.interpolate(leftEdges, rightEdges, firstRows, definition.charWidths, rowCounts, i, j);
						}
					}

				}
			}

			// The baseline is the space's row count plus its first row, e.g. 10 + 2 gives 12.
			definition.baseline = rowCounts[' '] + firstRows[' '];
		} else {
			definition.baseline = in.readUnsignedByte();
		}

		// Two bytes that are read and skipped
		in.readByte();
		in.readByte();
		definition.ascent = in.readUnsignedByte();

		definition.descent = in.readUnsignedByte();
	}

}
