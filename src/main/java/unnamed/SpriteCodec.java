/*
 * Decodes a font's glyph bitmaps and spacing from archive 1 of store 0 into a FontMetrics, for all
 * 256 character codes. Per-glyph records come from the archive's index.dat and pixel bytes from
 * the font's own file, and the two readers advance in step. The font file's first short locates
 * its block in index.dat, so it must be read before any pixel. Each glyph's advance comes from its
 * edge columns, and the tallest glyph below code 128 sets the baseline.
 */
package unnamed;

public final class SpriteCodec implements Codec<FontMetrics> {

	@Override
	public final byte[] encode(DefinitionCache repository, FontMetrics object) {
		return new byte[0];
	}

	@Override
	public final void decode(DefinitionCache repository, FontMetrics font, ByteReader buffer) {
		Archive archive = repository.getIndex(0).getArchive(1, false);
		ByteReader data = new ByteReader(archive.getFile(font.id).data);
		ByteReader index = new ByteReader(archive.getFileByName("index.dat").data);
		// seek to this font's entry in the index
		index.setPosition((data.readShort() & 0xFFFF) + 4);
		int count;
		if ((count = index.readUnsignedByte()) > 0) {
			// The count byte is followed by 3 * (count - 1) skipped bytes; a count of 0 skips
			// nothing.
			index.setPosition(index.getPosition() + 3 * (count - 1));
		}
		byte[][] glyphs = new byte[256][];
		byte[] charWidths = font.charWidths = new byte[256];
		int[] charHeights = new int[256];
		int[] advanceWidths = font.advanceWidths = new int[256];
		int[] charOffsetX = new int[256];
		int[] charOffsetY = new int[256];
		for (int glyph = 0; glyph < 256; glyph++) {
			// Each glyph record is 7 bytes: x and y bytes, width and height shorts, then a variant
			// byte.
			charOffsetX[glyph] = index.readUnsignedByte();
			charOffsetY[glyph] = index.readUnsignedByte();
			byte glyphWidth = charWidths[glyph] = (byte) (index.readShort() & 0xFFFF);
			int glyphHeight = charHeights[glyph] = index.readShort() & 0xFFFF;
			int variant = index.readUnsignedByte();
			int pixelCount = glyphWidth * glyphHeight;
			glyphs[glyph] = new byte[pixelCount];
			// Variant 0 stores pixels row by row and variant 1 column by column, transposed here
			// into the same row-major order; other variants leave the glyph zero-filled.
			if (variant == 0) {
				for (int pixel = 0; pixel < pixelCount; pixel++) {
					glyphs[glyph][pixel] = (byte) data.readByte();
				}
			} else if (variant == 1) {
				for (int column = 0; column < glyphWidth; column++) {
					for (int row = 0; row < glyphHeight; row++) {
						glyphs[glyph][column + row * glyphWidth] = (byte) data.readByte();
					}
				}
			}
			if (glyphHeight > font.baseline && glyph < 128) {
				font.baseline = glyphHeight;
			}
			charOffsetX[glyph] = 1;
			advanceWidths[glyph] = glyphWidth + 2;
			// narrow the advance when the leftmost or rightmost column is mostly empty
			int i = 0;
			// Rows from glyphHeight / 7 down are summed. With height 14 that is rows 2 to 13, and
			// a sum of at most 2 counts as empty and takes one off the width + 2 advance.
			for (int row = glyphHeight / 7; row < glyphHeight; row++) {
				i += glyphs[glyph][row * glyphWidth];
			}
			if (i <= glyphHeight / 7) {
				advanceWidths[glyph]--;
				charOffsetX[glyph] = 0;
			}
			i = 0;
			for (int row = glyphHeight / 7; row < glyphHeight; row++) {
				i += glyphs[glyph][glyphWidth - 1 + row * glyphWidth];
			}
			if (i <= glyphHeight / 7) {
				advanceWidths[glyph]--;
			}
		}
		// the space character takes the advance of 'i'
		advanceWidths[32] = advanceWidths[105];
		// The glyphs are drawn from these, at their own x and y offsets; the text has no tags.
		font.glyphPixels = glyphs;
		font.glyphX = charOffsetX;
		font.glyphY = charOffsetY;
		font.plainMode = true;
	}
}
