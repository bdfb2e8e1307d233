package unnamed;

/**
 * A font of the toolkit: draws text with the glyphs of a font into the toolkit's current buffer.
 * Text of tagged fonts may carry colour tags (&lt;col=rrggbb&gt;, &lt;/col&gt;), inline icons
 * (&lt;img=n&gt;), line breaks (&lt;br&gt;) and the entities FontMetrics knows; text of plain
 * (317) fonts carries @xxx@ colour codes instead. A colour whose alpha byte is 0 is drawn opaque,
 * and a shadow of -1 means none; otherwise the shadow is drawn one pixel right of and below the
 * text.
 */
public final class BitmapFont {

    public final FontMetrics metrics;
    private final PureJavaToolkit toolkit;
    /**
     * The alpha of each glyph's pixels, row by row; 0 where the glyph has no pixel.
     */
    private final byte[][] glyphAlphas = new byte[256][];
    /**
     * The row length of each glyph's alphas; a width of 0 means the glyph is never drawn.
     */
    private final int[] glyphWidths = new int[256];
    private final int[] glyphOffsetsX = new int[256];
    private final int[] glyphOffsetsY = new int[256];

    /**
     * The glyphs come from the metrics when they carry the glyph pixels themselves (317 and
     * revision 414 fonts), otherwise from the frames: glyph c is frame c, and every pixel that is
     * not palette index 0 belongs to it.
     *
     * @param alpha whether the frames' alpha values are kept; otherwise their pixels are opaque.
     */
    public BitmapFont(PureJavaToolkit toolkit, FontMetrics metrics, IndexedSprite[] glyphs, boolean alpha) {
        this.toolkit = toolkit;
        this.metrics = metrics;
        for (int c = 0; c < 256; c++) {
            if (metrics.glyphPixels != null) {
                byte[] pixels = metrics.glyphPixels[c];
                if (pixels == null) {
                    continue;
                }
                glyphWidths[c] = metrics.charWidths[c] & 0xFF;
                glyphOffsetsX[c] = metrics.glyphX[c];
                glyphOffsetsY[c] = metrics.glyphY[c];
                glyphAlphas[c] = new byte[pixels.length];
                for (int i = 0; i < pixels.length; i++) {
                    // Metric glyph pixels are only on or off, so any nonzero pixel is fully
                    // opaque.
                    glyphAlphas[c][i] = (byte) (pixels[i] != 0 ? 255 : 0);
                }
            } else if (glyphs != null && c < glyphs.length && glyphs[c] != null) {
                IndexedSprite glyph = glyphs[c];
                glyphWidths[c] = glyph.getWidth();
                glyphOffsetsX[c] = glyph.getOffsetX();
                glyphOffsetsY[c] = glyph.getOffsetY();
                glyphAlphas[c] = new byte[glyph.indices.length];
                for (int i = 0; i < glyph.indices.length; i++) {
                    if (glyph.indices[i] != 0) {
                        // Palette index 0 stays transparent, and frame alpha is kept only when
                        // asked for and present.
                        glyphAlphas[c][i] = alpha && glyph.alpha != null ? glyph.alpha[i] : (byte) 255;
                    }
                }
            }
        }
    }

    /**
     * Draws text wrapped into the box at (x, y), lines lineHeight + lineSpacing apart (a
     * lineHeight of 0 takes the font's), aligned horizontally (0 left, 1 centre, 2 right) and
     * vertically (0 top, 1 middle, 2 bottom), at most maxLines lines when that is above 0. Plain
     * fonts do not wrap: they draw the text as one line, with y as its baseline.
     *
     * @return the number of lines drawn.
     */
    public int drawTextBox(String text, int x, int y, int width, int height, int color, int shadow, int horizontalAlignment, int verticalAlignment, int lineHeight, int lineSpacing, int maxLines, Sprite[] icons) {
        if (text == null) {
            return 0;
        }
        if (metrics.plainMode) {
            drawAligned(text, x, y, width, color, shadow, horizontalAlignment, icons);
            return 1;
        }
        if (lineHeight == 0) {
            lineHeight = metrics.baseline;
        }
        lineHeight += lineSpacing;
        // Every line holds at least one character, so this many lines always suffice.
        String[] lines = new String[text.length() + 1];
        int count = metrics.wrapText(text, new int[]{width}, lines, icons);
        // Lines past maxLines are dropped, not squeezed in.
        if (maxLines > 0 && count > maxLines) {
            count = maxLines;
        }
        int ascent = metrics.ascent;
        int descent = metrics.descent;
        int baselineY;
        if (verticalAlignment == 0) {
            baselineY = y + ascent;
        } else if (verticalAlignment == 1) {
            // The block of lines is centred between ascent and descent: with height 100, ascent
            // 10, descent 3, lineHeight 14 and 3 lines, (100 - 10 - 3 - 28) / 2 = 29, so the first
            // baseline is y + 39.
            baselineY = y + ascent + (height - ascent - descent - lineHeight * (count - 1)) / 2;
        } else {
            // The last line's descent ends at the bottom of the box.
            baselineY = y + height - descent - lineHeight * (count - 1);
        }
        for (int line = 0; line < count; line++) {
            drawAligned(lines[line], x, baselineY, width, color, shadow, horizontalAlignment, icons);
            baselineY += lineHeight;
        }
        return count;
    }

    /**
     * Draws text wrapped into the box at (x, y) as {@link #drawTextBox} does, with no extra line
     * spacing.
     *
     * @param maxLines the most lines drawn, when above 0.
     */
    public int drawWrapped(String text, int x, int y, int width, int height, int color, int shadow, int horizontalAlignment, int verticalAlignment, int lineHeight, int maxLines, Sprite[] icons) {
        return drawTextBox(text, x, y, width, height, color, shadow, horizontalAlignment, verticalAlignment, lineHeight, 0, maxLines, icons);
    }

    /**
     * Draws one line starting at x, with y as its baseline.
     */
    public void drawLeft(String text, int x, int y, int color, int shadow) {
        drawLine(text, x, y, color, shadow, null);
    }

    /**
     * Draws one line centred on x, with y as its baseline.
     */
    public void drawCentered(String text, int x, int y, int color, int shadow) {
        drawLine(text, x - getWidth(text, null) / 2, y, color, shadow, null);
    }

    /**
     * Draws one line ending at x, with y as its baseline.
     */
    public void drawRight(String text, int x, int y, int color, int shadow) {
        drawLine(text, x - getWidth(text, null), y, color, shadow, null);
    }

    private void drawAligned(String text, int x, int baselineY, int width, int color, int shadow, int horizontalAlignment, Sprite[] icons) {
        if (horizontalAlignment == 1) {
            // Half the spare width is added, rounded toward zero; text wider than the box starts
            // left of x.
            x += (width - getWidth(text, icons)) / 2;
        } else if (horizontalAlignment == 2) {
            x += width - getWidth(text, icons);
        }
        drawLine(text, x, baselineY, color, shadow, icons);
    }

    private int getWidth(String text, Sprite[] icons) {
        return metrics.plainMode ? metrics.getTextWidth(text) : metrics.getTaggedWidth(text, icons);
    }

    /**
     * Draws one line of text from x, with baselineY as its baseline: each glyph is placed at its
     * own offsets from the line's top, which lies the font's baseline above it.
     */
    private void drawLine(String text, int x, int baselineY, int color, int shadow, Sprite[] icons) {
        if (text == null) {
            return;
        }
        // An alpha of 0 turns opaque, so a fully transparent colour cannot be asked for.
        if (color >>> 24 == 0) {
            color |= 0xFF000000;
        }
        if (shadow != -1 && shadow >>> 24 == 0) {
            shadow |= 0xFF000000;
        }
        // Glyph offsets count from the line's top, the font's baseline above baselineY.
        int top = baselineY - metrics.baseline;
        int current = color;
        if (metrics.plainMode) {
            for (int i = 0; i < text.length(); i++) {
                // @xxx@ picks a colour; an unknown code keeps the current one.
                if (text.charAt(i) == '@' && i + 4 < text.length() && text.charAt(i + 4) == '@') {
                    int code = getColorCode(text.substring(i + 1, i + 4));
                    if (code != -1) {
                        // Only the code's RGB is taken; the alpha stays that of the caller's
                        // colour.
                        current = color & 0xFF000000 | code;
                    }
                    // The loop's own increment skips the fifth character, the closing @.
                    i += 4;
                    continue;
                }
                // Plain text advances by advanceWidths and never kerns.
                int glyph = KerningInterpolator.getCharIndex(text.charAt(i)) & 0xFF;
                drawGlyph(glyph, x, top, current, shadow);
                x += metrics.advanceWidths[glyph];
            }
            return;
        }
        int tagStart = -1;
        int lastGlyph = -1;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            // A new '<' restarts the tag, and a tag that never closes hides the rest of the line.
            if (ch == '<') {
                tagStart = i;
                continue;
            }
            if (tagStart != -1) {
                if (ch != '>') {
                    continue;
                }
                String tag = text.substring(tagStart + 1, i);
                tagStart = -1;
                if (tag.startsWith("col=")) {
                    try {
                        // A tag that is not valid hex leaves the colour unchanged, and any alpha
                        // in the tag is dropped.
                        current = color & 0xFF000000 | Integer.parseInt(tag.substring(4), 16) & 0xFFFFFF;
                    } catch (NumberFormatException ignored) {
                    }
                    continue;
                } else if (tag.equals("/col")) {
                    // </col> returns to the caller's colour, not to the colour before the last
                    // tag.
                    current = color;
                    continue;
                } else if (tag.startsWith("img=")) {
                    try {
                        // A missing icon array, a bad index or a null icon is skipped silently.
                        // The icon's bottom sits on the baseline, and no kerning carries across
                        // it.
                        Sprite icon = icons[KerningInterpolator.parseIndex(tag.substring(4))];
                        icon.draw(x, baselineY - icon.getHeight());
                        x += icon.getWidth();
                        lastGlyph = -1;
                    } catch (Exception ignored) {
                    }
                    continue;
                }
                // An unknown tag draws nothing.
                ch = getEntity(tag);
                if (ch == 0) {
                    continue;
                }
            }
            int glyph = KerningInterpolator.getCharIndex(ch) & 0xFF;
            if (metrics.kerning != null && lastGlyph != -1) {
                // Kerning depends on the previous glyph, reset after an icon or at the start of
                // the line.
                x += metrics.kerning[lastGlyph][glyph];
            }
            drawGlyph(glyph, x, top, current, shadow);
            x += metrics.charWidths[glyph] & 0xFF;
            lastGlyph = glyph;
        }
    }

    private void drawGlyph(int glyph, int x, int top, int color, int shadow) {
        if (shadow != -1) {
            // The shadow goes first so the text covers it.
            drawMask(glyph, x + 1, top + 1, shadow);
        }
        drawMask(glyph, x, top, color);
    }

    private void drawMask(int glyph, int x, int top, int color) {
        byte[] alphas = glyphAlphas[glyph];
        int width = glyphWidths[glyph];
        if (alphas == null || width == 0) {
            return;
        }
        x += glyphOffsetsX[glyph];
        int y = top + glyphOffsetsY[glyph];
        int colorAlpha = color >>> 24;
        for (int i = 0; i < alphas.length; i++) {
            int alpha = alphas[i] & 0xFF;
            if (alpha != 0) {
                // The glyph alpha scales the colour's alpha: 128 on an opaque colour gives 128.
                // The pixel's column is i % width and its row is i / width.
                toolkit.plot(x + i % width, y + i / width, (alpha * colorAlpha / 255) << 24 | color & 0xFFFFFF, 1);
            }
        }
    }

    /**
     * The character an entity tag (&lt;lt&gt; and the like) stands for, 0 for any other tag.
     */
    private static char getEntity(String tag) {
        switch (tag) {
            case "lt":
                return '<';
            case "gt":
                return '>';
            case "nbsp":
                return '\u00a0';
            case "shy":
                return '\u00ad';
            case "times":
                return '\u00d7';
            case "euro":
                return '\u20ac';
            case "copy":
                return '\u00a9';
            case "reg":
                return '\u00ae';
            default:
                return 0;
        }
    }

    /**
     * The colour of a 317 colour code, -1 for an unknown code.
     */
    private static int getColorCode(String code) {
        switch (code) {
            case "red":
                return 0xFF0000;
            case "gre":
                return 0x00FF00;
            case "blu":
                return 0x0000FF;
            case "yel":
                return 0xFFFF00;
            case "cya":
                return 0x00FFFF;
            case "mag":
                return 0xFF00FF;
            case "whi":
                return 0xFFFFFF;
            case "bla":
                return 0x000000;
            case "lre":
                return 0xFF9040;
            case "dre":
                return 0x800000;
            case "dbl":
                return 0x000080;
            case "or1":
                return 0xFFB000;
            case "or2":
                return 0xFF7000;
            case "or3":
                return 0xFF3000;
            case "gr1":
                return 0xC0FF00;
            case "gr2":
                return 0x80FF00;
            case "gr3":
                return 0x40FF00;
            default:
                return -1;
        }
    }
}
