package unnamed;

public final class MapDataDecoder implements Codec<FontMetrics> {

	@Override
	public byte[] encode(DefinitionCache repository, FontMetrics o) {
		return new byte[0];
	}

	@Override
	public void decode(DefinitionCache repository, FontMetrics object, ByteReader in) {
		// Reads a font-metrics record; the first byte must be zero or decoding stops with an
		// exception.
		FontMetrics definition = (FontMetrics) object;
		int v = in.readUnsignedByte();

		if (v != 0) {
			throw new RuntimeException("");
		}

		boolean includeKerning = in.readUnsignedByte() == 1;

		definition.charWidths = new byte[256];

		in.readBytes(definition.charWidths, 256);

		if (includeKerning) {

			// Incoming has kerning data
			int[] unk1 = new int[256];
			int[] unk2 = new int[256];

			for (int i = 0; i < 256; i++) {
				unk1[i] = in.readUnsignedByte();
			}

			for (int i = 0; i < 256; i++) {
				unk2[i] = in.readUnsignedByte();
			}

			byte[][] unk3 = new byte[256][];

			for (int i = 0; i < 256; i++) {
				unk3[i] = new byte[unk1[i]];
				byte loc = 0;

				for (int iw = 0; iw < unk3[i].length; iw++) {
					// Values are stored as deltas; each byte adds to the running total and wraps
					// within a signed byte.
					loc = (byte) (loc + in.readByte());
					unk3[i][iw] = loc;
				}
			}

			byte[][] unk4 = new byte[256][];

			for (int i = 0; i < 256; i++) {
				unk4[i] = new byte[unk1[i]];
				byte loc = 0;

				for (int j = 0; j < unk4[i].length; j++) {
					loc = (byte) (loc + in.readByte());
					unk4[i][j] = loc;
				}
			}

			definition.kerning = new byte[256][256];

			for (int i = 0; i < 256; i++) {
				// Space (32) and non-breaking space (160) never get kerning, so their rows and
				// columns stay zero.
				if (i != 32 && 160 != i) {
					for (int j = 0; j < 256; j++) {
						if (j != 32 && 160 != j) {
							definition.kerning[i][j] = (byte) KerningInterpolator.interpolate(unk3, unk4, unk2, definition.charWidths, unk1, i, j);
						}
					}

				}
			}

			// With kerning data the baseline is derived from the space glyph's two entries, e.g.
			// 10 + 3 gives 13.
			definition.baseline = unk1[' '] + unk2[' '];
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
