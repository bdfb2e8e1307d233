package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import etc.Main;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.scene.canvas.Canvas;
import javafx.scene.image.PixelReader;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The drawing behind job 3 (and the background of job 4): PureJavaToolkit's primitives, sprites,
 * fonts and models read back from its buffer, and a whole interface laid out and drawn by
 * InterfaceTools.applyWindowSize.
 */
class ToolkitTest {

    private static final int BLACK = 0xFF000000;
    private static final int GREY = 0xFF404040;

    @TempDir
    Path dir;

    private PureJavaToolkit toolkit;
    private CanvasBuffer buffer;

    /**
     * A 64 x 48 canvas with its toolkit, the frame begun on black.
     */
    @BeforeEach
    void begin() {
        TestCaches.startFx();
        toolkit = new PureJavaToolkit(new Canvas(64, 48));
        buffer = (CanvasBuffer) toolkit.currentBuffer;
        BackgroundSettings.mode = 1;
        buffer.begin();
    }

    @AfterEach
    void restoreGrid() {
        // The mode is static, so it is put back to the grid for every other test.
        BackgroundSettings.mode = 0;
    }

    @Test
    void rectanglesBlendByTheirAlphaAndLinesKeepTheirEndPoints() {
        toolkit.fillRect(2, 2, 4, 3, 0x80FF0000, 1);
        // Half-alpha red over black blends to 0x80 in the red channel: 255 * 0x80 / 255 = 0x80,
        // opaque once drawn.
        assertEquals(4 * 3, count(0, 0, 64, 48, 0xFF800000));
        assertEquals(4 * 3, count(2, 2, 4, 3, 0xFF800000));
        // Mode 0 writes the colour opaque whatever its alpha.
        toolkit.fillRect(8, 2, 2, 2, 0x80FF0000, 0);
        assertEquals(4, count(8, 2, 2, 2, 0xFFFF0000));
        // An outline blends each of its pixels once, corners too, and leaves the inside alone.
        toolkit.drawRect(20, 2, 5, 4, 0x8000FF00, 1);
        // A 5 x 4 outline has 2 * (5 + 4) - 4 = 14 pixels. A corner blended twice would come out
        // brighter and drop out of this count.
        assertEquals(2 * (5 + 4) - 4, count(0, 0, 64, 48, 0xFF008000));
        assertEquals(3 * 2, count(21, 3, 3, 2, BLACK));
        // A line runs from its first point to its second, both included.
        toolkit.drawLine(30, 2, 35, 7, 0xFF0000FF);
        assertEquals(6, count(0, 0, 64, 48, 0xFF0000FF));
        assertEquals(0xFF0000FF, pixel(30, 2));
        assertEquals(0xFF0000FF, pixel(35, 7));
        // The scrollbar's vertical and horizontal strokes, and a thick line three pixels across.
        toolkit.drawVerticalLine(40, 2, 5, 0xFFFFFF00, 1);
        assertEquals(5, count(0, 0, 64, 48, 0xFFFFFF00));
        assertEquals(5, count(40, 0, 1, 48, 0xFFFFFF00));
        toolkit.drawHorizontalLine(42, 2, 5, 0xFF00FFFF, 1);
        assertEquals(5, count(0, 0, 64, 48, 0xFF00FFFF));
        assertEquals(5, count(0, 2, 64, 1, 0xFF00FFFF));
        toolkit.drawThickLine(2, 20, 12, 20, 0xFFFF00FF, 3);
        assertEquals(3, count(7, 0, 1, 48, 0xFFFF00FF));
    }

    @Test
    void theViewportClipsAndFramesBeginOnTheirBackground() throws Exception {
        toolkit.setViewport(4, 4, 10, 8);
        toolkit.fillRect(0, 0, 64, 48, -1, 0);
        // The viewport takes corners, not a size: (4, 4) to (10, 8) is 6 x 4, right and bottom
        // edges excluded. -1 is opaque white.
        assertEquals(6 * 4, count(0, 0, 64, 48, -1));
        assertEquals(6 * 4, count(4, 4, 6, 4, -1));
        // clipRect narrows the viewport; a viewport past the buffer's edge is cut at it.
        toolkit.clipRect(6, 0, 64, 6);
        toolkit.fillRect(0, 0, 64, 48, GREY, 0);
        // The clip intersected with the viewport leaves x 6..10, y 4..6, which is 4 x 2.
        assertEquals(4 * 2, count(0, 0, 64, 48, GREY));
        toolkit.setViewport(60, 40, 100, 100);
        toolkit.fillRect(0, 0, 100, 100, 0xFFFF0000, 0);
        // Corners (60, 40) to (100, 100) are cut to (64, 48), which is 4 x 8. Coordinates stay
        // absolute, not viewport-relative.
        assertEquals(4 * 8, count(0, 0, 64, 48, 0xFFFF0000));

        // Black, then the grid: lines every 16 pixels over a dark grey, shown on the canvas 1:1.
        buffer.begin();
        // In mode 1, begin clears the whole buffer to black, whatever the viewport was left at.
        assertEquals(64 * 48, count(0, 0, 64, 48, BLACK));
        BackgroundSettings.mode = 0;
        Canvas canvas = new Canvas(64, 48);
        toolkit.cacheBuffer(canvas);
        toolkit.selectBuffer(canvas);
        // The canvas is drawn and snapshotted on the FX thread.
        int[] shown = TestCaches.onFx(() -> {
            toolkit.currentBuffer.begin();
            toolkit.currentBuffer.end();
            PixelReader shownPixels = canvas.snapshot(null, null).getPixelReader();
            return new int[] { shownPixels.getArgb(16, 5), shownPixels.getArgb(17, 5) };
        });
        // x = 16 is a multiple of 16, so it falls on a grid line; x = 17 shows the dark grey
        // between lines.
        assertEquals(0xFF3A3A3A, shown[0]);
        assertEquals(0xFF262626, shown[1]);
        // getPixels reads the selected buffer, which matches what the canvas shows.
        assertEquals(0xFF262626, toolkit.getPixels()[5 * 64 + 17]);
    }

    @Test
    void aPalettedSpriteDrawsPlainScaledAndTintedOverItsTransparentPixels() {
        // A 3 x 2 frame one pixel right and down in a 4 x 4 box: red green clear / green red red.
        IndexedSprite frame = new IndexedSprite();
        frame.width = 3;
        frame.height = 2;
        frame.offsetX = 1;
        frame.offsetY = 1;
        frame.offsetBottom = 1;
        frame.palette = new int[] { 0, 0xFF0000, 0x00FF00 };
        frame.indices = new byte[] { 1, 2, 0, 2, 1, 1 };
        Sprite sprite = toolkit.loadSprite(frame, false);
        // The sprite's size includes its offsets: width 1 + 3 = 4, height 1 + 2 + 1 = 4.
        assertEquals(4, sprite.getWidth());
        assertEquals(4, sprite.getHeight());
        toolkit.fillRect(0, 0, 64, 48, GREY, 0);

        sprite.draw(10, 10);
        // Palette index 0 leaves the grey beneath. Palette colours without alpha are drawn opaque.
        assertEquals(List.of(GREY, GREY, GREY, GREY, GREY, 0xFFFF0000, 0xFF00FF00, GREY, GREY, 0xFF00FF00,
                0xFFFF0000, 0xFFFF0000, GREY, GREY, GREY, GREY), pixels(10, 10, 4, 4));
        // Twice the size: each pixel of the box covers 2 x 2.
        sprite.drawScaled(20, 10, 8, 8);
        // The three red pixels each become 2 x 2, giving 12.
        assertEquals(3 * 4, count(20, 10, 8, 8, 0xFFFF0000));
        assertEquals(List.of(0xFFFF0000, 0xFFFF0000, 0xFF00FF00), pixels(22, 12, 3, 1));
        // Box column 3, row 1 is the transparent pixel.
        assertEquals(GREY, pixel(26, 13));
        // Five drawn pixels at 4 each cover 20 of the 64; the rest keep the grey.
        assertEquals(64 - 5 * 4, count(20, 10, 8, 8, GREY));
        // A tint multiplies each colour by its own; -1 leaves the sprite as it is.
        sprite.drawTinted(30, 10, 0, 0xFF808080);
        // Each channel of 255 times 0x80 gives 0x80; the transparent pixel stays grey.
        assertEquals(List.of(0xFF800000, 0xFF008000, GREY), pixels(31, 11, 3, 1));
        sprite.drawScaledTinted(40, 10, 4, 4, -1);
        assertEquals(pixels(10, 10, 4, 4), pixels(40, 10, 4, 4));
    }

    @Test
    void textPutsEachGlyphWhereTheFontsMetricsPlaceIt() {
        // Glyph 'A' is a 2 x 3 block 1 right and 2 down in its box; 'B' a single pixel; every
        // character advances 5; a line is 10 high.
        FontMetrics metrics = new FontMetrics(0);
        metrics.charWidths = new byte[256];
        Arrays.fill(metrics.charWidths, (byte) 5);
        metrics.baseline = 10;
        IndexedSprite[] glyphs = new IndexedSprite[256];
        glyphs['A'] = glyph(2, 3, 1, 2);
        glyphs['B'] = glyph(1, 1, 0, 0);
        BitmapFont font = toolkit.createFont(metrics, glyphs, true);
        toolkit.fillRect(0, 0, 64, 48, GREY, 0);

        // Baseline 30: the line's top is 20. A colour without alpha is drawn opaque; the shadow
        // falls one pixel right and down; a colour tag recolours what follows it.
        font.drawLeft("A<col=00ff00>B", 10, 30, 0xFF00FF, 0);
        // All six pixels of 'A' keep its colour, so the glyph is drawn over its own shadow.
        assertEquals(2 * 3, count(0, 0, 64, 48, 0xFFFF00FF));
        assertEquals(2 * 3, count(11, 22, 2, 3, 0xFFFF00FF));
        assertEquals(1, count(0, 0, 64, 48, 0xFF00FF00));
        // 'B' starts one advance after 'A', at x 10 + 5 = 15, at the line's top with offset 0.
        assertEquals(0xFF00FF00, pixel(15, 20));
        // The shadow of 'A' at (12..13, 23..25) shows 4 pixels outside the glyph, and the shadow
        // of 'B' shows 1.
        assertEquals(2 + 2 + 1, count(0, 0, 64, 48, BLACK));
        assertEquals(BLACK, pixel(13, 25));
        assertEquals(BLACK, pixel(16, 21));
    }

    @Test
    void aOneFaceModelFillsItsProjectedTriangle() {
        // A face 100 wide at the top and 80 high, 1024 in front of the camera: half size on screen,
        // with the projection centred at (32, 24), so its corners land at (7, 4), (57, 4), (32, 44).
        ArrayConverter definition = new ArrayConverter(0);
        definition.vertexCount = 3;
        definition.vertexX = new int[] { -50, 50, 0 };
        definition.vertexY = new int[] { -40, -40, 40 };
        definition.vertexZ = new int[] { 0, 0, 0 };
        definition.faceCount = 1;
        definition.faceVertexA = new short[] { 0 };
        definition.faceVertexB = new short[] { 1 };
        definition.faceVertexC = new short[] { 2 };
        definition.faceColors = new short[] { 960 };
        RenderableModel model = toolkit.createModel(definition, 2048, 0, 64, 768);
        ModelProjector projection = toolkit.createProjection();
        // With 512 as the scale, a point 1024 deep lands at half its size.
        projection.setPerspective(32, 24, 512, 512, 50, 5000, 64, 48);
        toolkit.setProjection(projection);
        toolkit.setCamera(new Texture());
        Texture matrix = new Texture();
        matrix.translate(0, 0, 1024);
        model.render(matrix);

        int face = pixel(32, 10);
        assertTrue(face != BLACK);
        // Both top corners and the bottom tip are probed one pixel inside, plus two points near
        // the middle of the side edges.
        for (int[] inside : new int[][] { { 8, 4 }, { 56, 4 }, { 32, 42 }, { 20, 15 }, { 44, 15 } }) {
            assertEquals(face, pixel(inside[0], inside[1]));
        }
        // At y = 30 the left edge is at about x = 7 + 25 * 26 / 40 = 23, so x = 15 lies outside,
        // and x = 49 mirrors it. The right corner and the bottom tip themselves are left unfilled.
        for (int[] outside : new int[][] { { 32, 3 }, { 32, 44 }, { 6, 4 }, { 57, 4 }, { 15, 30 }, { 49, 30 } }) {
            assertEquals(BLACK, pixel(outside[0], outside[1]));
        }
    }

    @Test
    void anInterfaceDrawsEveryComponentWhereItsLayoutPutsIt() throws Exception {
        TestCaches.createJs5(dir);
        TestCaches.addItem(dir);
        DefinitionCache cache = TestCaches.open(dir);
        try {
            InterfaceDefinition inter = new InterfaceDefinition(TestCaches.FULL_JS5);
            inter.load(cache);
            Component root = inter.roots.get(0);
            // An item icon, then an inventory of one slot holding 5 of the item.
            ComponentDefinition icon = new ComponentDefinition();
            icon.type = 5;
            icon.originalX = 10;
            icon.originalY = 200;
            icon.originalWidth = 36;
            icon.originalHeight = 32;
            icon.itemId = TestCaches.ITEM;
            icon.anInt1778 = 1;
            root.children.add(new Component(icon));
            ComponentDefinition inventory = new ComponentDefinition();
            inventory.type = 7;
            inventory.originalX = 240;
            inventory.originalY = 300;
            inventory.originalWidth = 1;
            inventory.originalHeight = 1;
            // The slot holds the id one above the item, and the item's name is still what gets
            // drawn for it.
            inventory.inventoryIds = new int[] { TestCaches.ITEM + 1 };
            inventory.inventoryAmounts = new int[] { 5 };
            inventory.fontId = TestCaches.FONT;
            inventory.textColor = TestCaches.TEXT_COLOUR;
            root.children.add(new Component(inventory));
            // Ids are assigned after both children are added, so the new components get ids too.
            root.assignInterfaceIds(inter.getId(), 0);
            // The container is scrolled 20 pixels down.
            root.children.get(0).definition.scrollY = 20;

            // applyWindowSize draws through the controller's renderer, so the test reads that
            // buffer instead of its own.
            buffer = (CanvasBuffer) Main.controller.renderer.currentBuffer;
            buffer.begin();
            InterfaceTools.applyWindowSize(inter, 765, 503);
            List<String> positions = new ArrayList<>();
            for (Component component : inter.getAllComponents()) {
                positions.add(component.definition.absoluteX + "," + component.definition.absoluteY);
            }
            // The child listed at 10,-10 sits in the container, which is scrolled up by 20. The
            // last two entries are the icon and the inventory at their own coordinates, because
            // the root is at 0,0.
            assertEquals(List.of("0,0", "10,10", "10,-10", "14,240", "230,10", "230,80", "10,150", "230,110",
                    "360,10", "360,70", "10,200", "240,300"), positions);
            // The scrolled rectangle shows its lower 20 rows inside the container.
            assertEquals(180 * 20, count(10, 10, 200, 120, 0xFF000000 | TestCaches.FILL_COLOUR));
            // The item's model drawn into its icon, and its name (orange) and amount on the
            // inventory's line, whose baseline is the slot's top.
            assertTrue(count(10, 200, 36, 32, 0) > 0);
            // The text line ends at the slot's top, y = 300, so the 10 rows above it are searched.
            assertTrue(count(240, 290, 115, 10, 0xFFFF9040) > 0);
            assertTrue(count(240, 290, 115, 10, 0xFF000000 | TestCaches.TEXT_COLOUR) > 0);
        } finally {
            // The cache is closed even when an assertion fails.
            cache.close();
        }
    }

    private static IndexedSprite glyph(int width, int height, int offsetX, int offsetY) {
        IndexedSprite glyph = new IndexedSprite();
        glyph.width = width;
        glyph.height = height;
        glyph.offsetX = offsetX;
        glyph.offsetY = offsetY;
        glyph.palette = new int[] { 0, 0xFFFFFF };
        glyph.indices = new byte[width * height];
        Arrays.fill(glyph.indices, (byte) 1);
        return glyph;
    }

    private int pixel(int x, int y) {
        return buffer.pixels[y * buffer.getWidth() + x];
    }

    private List<Integer> pixels(int x, int y, int width, int height) {
        List<Integer> pixels = new ArrayList<>();
        for (int row = y; row < y + height; row++) {
            for (int column = x; column < x + width; column++) {
                pixels.add(pixel(column, row));
            }
        }
        return pixels;
    }

    /**
     * The pixels of the box in the colour or, for 0, those that are not background.
     */
    private int count(int x, int y, int width, int height, int argb) {
        int count = 0;
        for (int pixel : pixels(x, y, width, height)) {
            // Black and both grid colours count as background.
            if (argb == 0 ? pixel != BLACK && pixel != 0xFF3A3A3A && pixel != 0xFF262626 : pixel == argb) {
                count++;
            }
        }
        return count;
    }
}
