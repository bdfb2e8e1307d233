/*
 * Measures and lays out text in a bitmap font whose per-glyph tables are indexed by
 * KerningInterpolator.getCharIndex(ch) & 255. wrapText, truncateToWidth and getTaggedWidth read
 * the same inline tags: entity tags such as <lt>, <gt>, <nbsp> or <euro> that stand for one glyph,
 * <img=n> that adds the width of sprite n from the caller's array, and <br>, which only wrapText
 * treats as a line break. Widths come from charWidths plus an optional kerning[previous][next]
 * adjustment, while getTextWidth uses advanceWidths alone. The file also holds a static helper
 * that builds the two columns of the property tree table.
 */
package unnamed;

import etc.Main;

import javafx.application.Platform;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;

/**
 * Stores font metrics and measures text with them.
 */
public final class FontMetrics {

    public int id;
    /**
     * Width of each glyph index as an unsigned byte, read through getCharWidth or masked with
     * 0xff.
     */
    public byte[] charWidths;
    /**
     * Signed adjustment added between a previous and a next glyph index; when null, no kerning is
     * applied by any method here.
     */
    public byte[][] kerning;
    public int descent;
    public int ascent;
    public int baseline;
    /**
     * Per-glyph widths read only by getTextWidth, without kerning or tag handling.
     */
    public int[] advanceWidths;
    public int[] glyphX = new int[256];
    public int[] glyphY = new int[256];
    public byte[][] glyphPixels;
    /**
     * Set for fonts whose text carries no tags and is not wrapped (the 317 fonts).
     */
    public boolean plainMode;

    public FontMetrics(int id) {
        this.id = id;
    }

    /**
     * Wraps a text source to a specified width.
     *
     * @param src            The text source.
     * @param widths         The line widths.
     * @param lines          The output lines.
     * @param inlineSprites  Optional inline image sprites.
     * @return The number of lines.
     */
    public final int wrapText(String src, int[] widths, String[] lines, Sprite[] inlineSprites) {
        // A null source writes nothing and yields 0 lines.
        if (src == null) {
            return 0;
        }

        // plainMode stores the whole source, tags included, in lines[0] without measuring it.
        if (this.plainMode) {
            lines[0] = src;
            return 1;
        }

        // currentWidth is the width since lineStart; lastBreak and lastBreakWidth hold the last
        // space or hyphen where the line may split and the width up to and including it; tagIndex
        // marks an open '<'; lastChar is the previous glyph index for kerning, -1 at a line start
        // or after an image.
        int currentWidth = 0;
        int lineStart = 0;
        int lastBreak = -1;
        int lastBreakWidth = 0;
        // 1 when the break character (a space) is left out of the line, 0 when it is kept (a hyphen)
        int breakOffset = 0;
        int tagIndex = -1;
        int lastChar = -1;
        int lineNo = 0;

        int endIndex = src.length();
        for (int index = 0; index < endIndex; index++) {
            char ch = src.charAt(index);
            // The tag checks below compare this mapped index, not the raw character.
            int charIndex = KerningInterpolator.getCharIndex(ch) & 255;
            int width = 0;

            if (charIndex == '<') {
                tagIndex = index;
                continue;
            }

            String substring;
            int currentIndex;
            if (tagIndex == -1) {
                currentIndex = index;
                width = 0 + getCharWidth(charIndex);
                if (kerning != null && lastChar != -1) {
                    width += kerning[lastChar][charIndex];
                }

                lastChar = charIndex;
            } else {
                // Inside an open tag every character up to the closing '>' is skipped without
                // being measured.
                if (charIndex != '>') {
                    continue;
                }

                // A tag counts as starting at its '<', so a forced break moves the whole tag to
                // the next line.
                currentIndex = tagIndex;
                substring = src.substring(tagIndex + 1, index);
                tagIndex = -1;
                // <br> ends the line with the tag text kept at its end, e.g. "ab<br>cd" gives
                // "ab<br>" and "cd"; if lines is then full the method returns 0.
                if (substring.equals("br")) {
                    lines[lineNo] = src.substring(lineStart, index + 1);
                    if (++lineNo >= lines.length) {
                        return 0;
                    }

                    lineStart = index + 1;
                    currentWidth = 0;
                    lastBreak = -1;
                    lastChar = -1;
                    continue;
                }

                if (substring.equals("lt")) {
                    width = 0 + getCharWidth('<');
                    if (kerning != null && -1 != lastChar) {
                        width += kerning[lastChar]['<'];
                    }

                    lastChar = '<';
                } else if (substring.equals("gt")) {
                    width = 0 + getCharWidth('>');
                    if (kerning != null && lastChar != -1) {
                        width += kerning[lastChar]['>'];
                    }

                    lastChar = '>';
                } else if (substring.equals("nbsp")) {
                    width = 0 + getCharWidth('\u00a0');
                    if (kerning != null && -1 != lastChar) {
                        width += kerning[lastChar]['\u00a0'];
                    }

                    lastChar = '\u00a0';
                } else if (substring.equals("shy")) {
                    width = 0 + getCharWidth('\u00ad');
                    if (kerning != null && lastChar != -1) {
                        width += kerning[lastChar]['\u00ad'];
                    }

                    lastChar = '\u00ad';
                } else if (substring.equals("times")) {
                    width = 0 + getCharWidth('\u00d7');
                    if (kerning != null && -1 != lastChar) {
                        width += kerning[lastChar]['\u00d7'];
                    }

                    lastChar = '\u00d7';
                } else if (substring.equals("euro")) {
                    width = 0 + getCharWidth(128);
                    if (kerning != null && lastChar != -1) {
                        width += kerning[lastChar][128];
                    }

                    lastChar = 128;
                } else if (substring.equals("copy")) {
                    width = 0 + getCharWidth('\u00a9');
                    if (kerning != null && -1 != lastChar) {
                        width += kerning[lastChar]['\u00a9'];
                    }

                    lastChar = '\u00a9';
                } else if (substring.equals("reg")) {
                    width = 0 + getCharWidth('\u00ae');
                    if (kerning != null && -1 != lastChar) {
                        width += kerning[lastChar]['\u00ae'];
                    }

                    lastChar = '\u00ae';
                } else if (substring.startsWith("img=") && inlineSprites != null) {
                    try {
                        int imageId = KerningInterpolator.parseIndex(substring.substring(4));
                        width = 0 + inlineSprites[imageId].getWidth();
                        lastChar = -1;
                    } catch (Exception ignored) {
                    }
                }

                // Clearing charIndex keeps a tag from ever counting as a space or hyphen break
                // point.
                charIndex = -1;
            }


            // Zero-width characters and tags never trigger a wrap; with widths null the text
            // splits only at <br>.
            if (width > 0) {
                currentWidth += width;
                if (widths != null) {
                    // The space is recorded before the overflow test so it can serve as the break
                    // for itself, and its own width is part of lastBreakWidth.
                    if (32 == charIndex) {
                        lastBreak = index;
                        lastBreakWidth = currentWidth;
                        breakOffset = 1;
                    }

                    int maxWidth = widths[lineNo < widths.length ? lineNo : widths.length - 1];
                    if (currentWidth > maxWidth) {
                        // With every glyph 5 wide, no kerning and widths {20}, "ab cd" records the
                        // space at index 2 with width 15; 'd' brings the total to 25, so lines[0]
                        // is "ab" (breakOffset drops the space), lineStart becomes 3 and
                        // currentWidth 25-15=10 for "cd".
                        if (lastBreak >= 0) {
                            lines[lineNo] = src.substring(lineStart, lastBreak + 1 - breakOffset);
                            if (++lineNo >= lines.length) {
                                return 0;
                            }

                            lineStart = lastBreak + 1;
                            lastBreak = -1;
                            currentWidth -= lastBreakWidth;
                            lastChar = -1;
                        } else {
                            // With no break point the line is cut just before the current
                            // character or tag, which then starts the next line carrying its own
                            // width.
                            lines[lineNo] = src.substring(lineStart, currentIndex);
                            if (++lineNo >= lines.length) {
                                return 0;
                            }

                            lastBreak = -1;
                            lineStart = currentIndex;
                            currentWidth = width;
                            lastChar = -1;
                        }
                    }

                    // A hyphen is recorded after the test, so it becomes a break point only for
                    // later characters and stays at the end of its line.
                    if (charIndex == '-') {
                        lastBreak = index;
                        lastBreakWidth = currentWidth;
                        breakOffset = 0;
                    }
                }
            }
        }

        // The rest becomes the last line; text that ends right at a break such as a closing <br>
        // adds no empty line.
        if (src.length() > lineStart) {
            lines[lineNo] = src.substring(lineStart);
            ++lineNo;
        }

        return lineNo;
    }

    /**
     * Gets the amount of pixels taken up in between characters.
     * @param i              The character code.
     * @param next           The other character.
     */
    public final int getKerning(int i, char next) {
        return kerning != null ? kerning[i][next] : 0;
    }

    /**
     * Gets the width of a character.
     * @param character      The character.
     */
    public final int getCharWidth(int character) {
        // The byte is read unsigned, so a stored -56 means a width of 200.
        return charWidths[character] & 255;
    }

    /**
     * Truncates text to fit into maxWidth.
     *
     * @param src            The text source.
     * @param maxWidth       The max width.
     * @param inlineSprites  Optional inline image sprites.
     * @return The text.
     */
    public final String truncateToWidth(String src, int maxWidth, Sprite[] inlineSprites) {
        // Text that already fits, tags and images included, comes back unchanged.
        int width = this.getTaggedWidth(src, inlineSprites);
        if (width <= maxWidth) {
            return src;
        }

        // Room is kept for the "..." suffix, e.g. maxWidth 50 with "..." measuring 9 leaves a
        // target of 41.
        int targetWidth = maxWidth - this.getTaggedWidth("...", null);
        int tagIndex = -1;
        int lastChar = -1;
        int currentWidth = 0;
        int count = 0;
        int total = src.length();

        String truncated = "";
        for (; count < total; ++count) {
            char current = src.charAt(count);
            if (current == '<') {
                tagIndex = count;
                continue;
            } else if (current == '>' && -1 != tagIndex) {
                // Entity tags are turned into the glyph they stand for and fall through to be
                // measured like ordinary text.
                String tag = src.substring(tagIndex + 1, count);
                tagIndex = -1;
                if (tag.equals("lt")) {
                    current = '<';
                } else if (tag.equals("gt")) {
                    current = '>';
                } else if (tag.equals("nbsp")) {
                    current = '\u00a0';
                } else if (tag.equals("shy")) {
                    current = '\u00ad';
                } else if (tag.equals("times")) {
                    current = '\u00d7';
                } else if (tag.equals("euro")) {
                    current = '\u20ac';
                } else if (tag.equals("copy")) {
                    current = '\u00a9';
                } else if (tag.equals("reg")) {
                    current = '\u00ae';
                } else {
                    // An image that still fits is included in the kept prefix; unknown tags and
                    // failed images add nothing and are kept only once a later character is.
                    if (tag.startsWith("img=") && inlineSprites != null) {
                        try {
                            int imgId = KerningInterpolator.parseIndex(tag.substring(4));
                            currentWidth += inlineSprites[imgId].getWidth();
                            lastChar = -1;
                            if (currentWidth <= targetWidth) {
                                truncated = src.substring(0, count + 1);
                            } else {
                                return truncated + "...";
                            }
                        } catch (Exception ignored) {
                        }
                    }
                    continue;
                }
            }

            if (-1 == tagIndex) {
                currentWidth += this.charWidths[KerningInterpolator.getCharIndex(current) & 0xff] & 0xff;
                if (kerning != null && -1 != lastChar) {
                    currentWidth += this.kerning[lastChar][KerningInterpolator.getCharIndex(current) & 0xff];
                }
                lastChar = KerningInterpolator.getCharIndex(current) & 0xff;

                // The test also adds the kerning from this glyph to '.', since the ellipsis would
                // follow it.
                int kern = currentWidth;
                if (kerning != null) {
                    kern += this.kerning[lastChar]['.'];
                }

                // Once a glyph would pass the target, the last prefix that fit gets "..."
                // appended, e.g. with 6-pixel glyphs, no kerning and a target of 21, "abcdef"
                // stops at 'd' (24) and returns "abc...".
                if (kern > targetWidth) {
                    return truncated + "...";
                }
                // Prefixes end after a whole character or a closing '>', so a tag is never cut in
                // half.
                truncated = src.substring(0, count + 1);
            }
        }

        // Reached only when no glyph passed the target.
        return src;
    }

    /**
     * Gets the length in pixels of a string.
     *
     * @param src            The text source.
     * @return The text width.
     */
    public final int getTextWidth(String src) {
        if (src == null) {
            return 0;
        }

        int width = 0;
        for (int index = 0; index < src.length(); index++) {
            // An '@' (64) with another '@' four places on marks a five-character sequence that is
            // skipped: index moves to the second '@' and the loop step passes it, so "@abc@x"
            // measures only 'x'.
            if (src.charAt(index) == 64 && index + 4 < src.length() && src.charAt(index + 4) == 64) {
                index += 4;
            } else {
                // advanceWidths holds ints, so no unsigned mask is applied, and there is no
                // kerning or tag parsing here.
                width += this.advanceWidths[KerningInterpolator.getCharIndex(src.charAt(index)) & 0xff];
            }
        }

        return width;
    }

    /**
     * Gets the length of tagged text in pixels.
     *
     * @param text           The text.
     * @param inlineSprites  Optional inline image sprites.
     * @return The width.
     */
    public final int getTaggedWidth(String text, Sprite[] inlineSprites) {
        if (text == null) {
            return 0;
        }

        int tagIndex = -1;
        int lastChar = -1;

        int totalWidth = 0;
        int charIndex = 0;
        int endIndex = text.length();
        for (; charIndex < endIndex; charIndex++) {
            char ch = text.charAt(charIndex);
            // A '<' opens a tag and nothing is measured until its '>', so an unclosed '<' leaves
            // the rest of the text unmeasured; a '>' with no open tag is measured as a glyph.
            if ('<' == ch) {
                tagIndex = charIndex;
                continue;
            } else if ('>' == ch && -1 != tagIndex) {
                String tag = text.substring(tagIndex + 1, charIndex);
                tagIndex = -1;

                if (tag.equals("lt")) {
                    ch = '<';
                } else if (tag.equals("gt")) {
                    ch = '>';
                } else if (tag.equals("nbsp")) {
                    ch = '\u00a0';
                } else if (tag.equals("shy")) {
                    ch = '\u00ad';
                } else if (tag.equals("times")) {
                    ch = '\u00d7';
                } else if (tag.equals("euro")) {
                    ch = '\u20ac';
                } else if (tag.equals("copy")) {
                    ch = '\u00a9';
                } else if (tag.equals("reg")) {
                    ch = '\u00ae';
                } else {
                    if (tag.startsWith("img=") && inlineSprites != null) {
                        try {
                            int imgId = KerningInterpolator.parseIndex(tag.substring(4));
                            totalWidth += inlineSprites[imgId].getWidth();
                            lastChar = -1;
                        } catch (Exception ignored) {
                        }
                    }
                    continue;
                }
            }


            // Entity tags arrive here holding their glyph and are measured with kerning like
            // ordinary characters.
            if (tagIndex == -1) {
                totalWidth += this.charWidths[KerningInterpolator.getCharIndex(ch) & 0xff] & 0xff;
                if (kerning != null && lastChar != -1) {
                    totalWidth += kerning[lastChar][KerningInterpolator.getCharIndex(ch) & 0xff];
                }

                lastChar = KerningInterpolator.getCharIndex(ch) & 0xff;
            }
        }

        return totalWidth;
    }

    /**
     * Adds listeners to the property key value columns.
     * @param propertyTree The property tree table.
     */
    public static void setupPropertyColumns(TreeTableView<Pair<String, Object>> propertyTree) {
        TreeTableColumn<Pair<String, Object>, String> keyColumn = new TreeTableColumn<>("Property");
        keyColumn.setEditable(true);
        TreeTableColumn<Pair<String, Object>, Object> valueColumn = new TreeTableColumn<>("Value");
        propertyTree.getColumns().add(keyColumn);
        propertyTree.getColumns().add(valueColumn);

        // The key column shows names through NameCellValueFactory and is bound to half the tree
        // width.
        keyColumn.setCellValueFactory(new NameCellValueFactory());
        keyColumn.setCellFactory(column -> new PropertyCellFactory(column));
        keyColumn.setOnEditCommit(event -> {
            // Uses the edited row itself when its parent has no type (the root), or the parent row
            // otherwise. Collapsing at once and expanding on the next pulse makes the tree rebuild
            // its cells.
            TreeItem<Pair<String, Object>> parent = event.getRowValue().getParent().getValue().type == null ? event.getRowValue() : event.getRowValue().getParent();
            parent.setExpanded(false);
            Platform.runLater(() -> parent.setExpanded(true));
        });
        keyColumn.prefWidthProperty().bind(propertyTree.widthProperty().divide(2));

        valueColumn.setCellValueFactory(new ValueCellValueFactory());
        valueColumn.setCellFactory(column -> new EditableTreeCell(column));
        // Commits in the value column refresh the rows the same way as commits in the key column.
        valueColumn.setOnEditCommit(event -> {
            TreeItem<Pair<String, Object>> parent = event.getRowValue().getParent().getValue().type == null ? event.getRowValue() : event.getRowValue().getParent();
            parent.setExpanded(false);
            Platform.runLater(() -> parent.setExpanded(true));
        });

        // The value column gets half the tree width less 19 pixels, so together the two columns
        // stay 19 pixels narrower than the tree.
        valueColumn.prefWidthProperty().bind(propertyTree.widthProperty().divide(2).subtract(19));
    }
}
