package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import etc.Main;
import etc.MainController;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.scene.control.Label;
import javafx.stage.Stage;
import javafx.stage.Window;

import unnamed.Compression.CompressionType;

/**
 * Small caches for tests and manual trials, written into a folder through the program's own writers
 * (archives and pack, InterfaceManager, the component codecs, sprite groups). Only what the program
 * cannot create is seeded by hand: the empty data file, zeroed idx entries, empty reference tables,
 * the model bytes (there is no model encoder) and the font records (the font codecs write nothing).
 * <p>
 * Both caches hold two interfaces: a small one, a container holding a text, and a full one, whose
 * components are, by offset from the full interface's first component id ({@link #FULL_317} in the
 * 317 cache, component 0 of interface {@link #FULL_JS5} in the JS5 cache):
 * 0 root container (512 x 334) holding everything below; 1 container at (10, 10), 200 x 120,
 * scrollHeight 300, holding 2 a filled rectangle ({@link #FILL_COLOUR}) and 3 a text 250 pixels down;
 * 4 an outline rectangle ({@link #OUTLINE_COLOUR}); 5 a shaded text ({@link #TEXT_COLOUR}); 6 a sprite
 * (frame 0 of the group "tile" in the 317 cache, group {@link #TILE_GROUP} in the JS5 cache); 7 a
 * model ({@link #MODEL}). Then, in the 317 cache: 8 an inventory (type 2), 9 an inventory text
 * (type 7), 10 a type 1 component, 11 a tooltip text (type 8); the outline rectangle hovers over
 * component 5, the text carries a script, and the sprite a tooltip. In the JS5 cache: 8 a line and 9 a
 * thick mirrored line (type 9, {@link #LINE_COLOUR}); the outline rectangle has an option and a click
 * listener. The texts use the first font.
 * <p>
 * 317 cache: store 0 holds group 1 "title" (the fonts p11_full, p12_full, b12_full, q8_full and
 * index.dat), group 3 "interface" (file data) and group 4 "media" (index.dat and the sprite groups
 * scrollbar.dat, 2 frames, mod_icons.dat, 2 frames, and tile.dat, 1 frame); store 1 holds the model.
 * JS5 cache (detected as revision 671, components in the ComponentDecoder layout; no index 2, so not
 * taken for OSRS): index 3 the interfaces, index 7 the model, index 8 the sprite groups
 * {@link #SCROLLBAR_GROUP} "scrollbar" (2 frames), {@link #ICONS_GROUP} "name_icons" (2 frames),
 * {@link #TILE_GROUP} (1 frame) and {@link #FONT} (the 256 glyphs of font 494), index 13 the metrics
 * of font 494 (MapDataDecoder layout). The OSRS flavour ({@link #createJs5(Path, boolean)}) differs in
 * index 2 (an empty table of revision 300), the group name "mod_icons", the metrics (GlyphTableCodec
 * layout), the component layout (ComponentCodec, every component active) and the revision (-1).
 */
public final class TestCaches {

    /**
     * The interface ids: the small interface, and the full one in each layout.
     */
    public static final int SMALL = 0;
    public static final int FULL_317 = 2;
    public static final int FULL_JS5 = 1;

    /**
     * The model id (store 1 or index 7), the ids of the sprite groups in index 8 and the font id. The
     * tile group's id is above the font ids, so a group the sprite editor adds (last id + 1) takes no
     * font id.
     */
    public static final int MODEL = 0;
    public static final int SCROLLBAR_GROUP = 0;
    public static final int ICONS_GROUP = 1;
    public static final int TILE_GROUP = 500;
    public static final int FONT = 494;

    /**
     * The item {@link #addItem(Path)} adds, and its name.
     */
    public static final int ITEM = 0;
    public static final String ITEM_NAME = "Test item";

    /**
     * The colours the components and sprites are drawn in.
     */
    public static final int FILL_COLOUR = 0x8040C0;
    public static final int OUTLINE_COLOUR = 0xE0E020;
    public static final int TEXT_COLOUR = 0x20E0E0;
    public static final int LINE_COLOUR = 0x20E020;
    public static final int SPRITE_COLOUR = 0xC06020;
    public static final int SCROLLBAR_COLOUR = 0x7090B0;

    private TestCaches() {
    }

    /**
     * Writes a 317 cache into the folder, which is created when missing.
     */
    public static void create317(Path dir) throws IOException {
        Files.createDirectories(dir);
        Files.write(dir.resolve("main_file_cache.dat"), new byte[0]);
        for (int store = 0; store <= 4; store++) {
            // Store 0 starts with five zeroed 6-byte entries, one for each of archives 0 to 4; the
            // other stores start empty.
            Files.write(dir.resolve("main_file_cache.idx" + store), new byte[store == 0 ? 5 * 6 : 0]);
        }
        DefinitionCache cache = new DefinitionCache(dir.toString());
        Archive title = cache.getIndex(0).getOrCreateArchive(1, -1);
        byte[][] font = font317();
        // Every font name gets the same glyph data.
        for (String name : ArchiveIds.fonts.values()) {
            title.putFile(name + ".dat", font[0]);
        }
        title.putFile("index.dat", font[1]);
        cache.getIndex(0).getOrCreateArchive(3, -1);
        Archive media = cache.getIndex(0).getOrCreateArchive(4, -1);
        media.putFile("index.dat", new byte[0]);
        Map<Integer, SpriteGroup> groups = new LinkedHashMap<>();
        for (SpriteGroup group : new SpriteGroup[] { sprites("scrollbar.dat", 2, 16, SCROLLBAR_COLOUR),
                sprites("mod_icons.dat", 2, 12, 0xD0D0D0), sprites("tile.dat", 1, 32, SPRITE_COLOUR) }) {
            // A group's id is the file id of its entry in "media", which writeGroups below relies
            // on.
            group.id = media.putFile(group.name, new byte[0]).getId();
            groups.put(group.id, group);
        }
        SpriteGroup.writeGroups(cache, groups);
        cache.getIndex(1).getOrCreateArchive(MODEL, -1).putFileData(0, model(), -1);
        // Both stores are packed before the revision is detected and the font ids loaded below,
        // which read the cache.
        pack(cache.getIndex(0));
        pack(cache.getIndex(1));

        // Picks the 317 codecs; the font ids are the file ids of the fonts in "title".
        cache.detectRevision();
        cache.loadFontIds();
        InterfaceManager manager = new InterfaceManager(cache);
        Component small = manager.getInterface(SMALL).roots.get(0);
        text(add(small.children, 4, 10, 10, 200, 20, TEXT_COLOUR), cache, "Small interface");
        small.assignIds(SMALL, true);
        // The full interface takes the id after the last one the manager holds.
        Component root = manager.getInterface(manager.getLastId() + 1).roots.get(0);
        addComponents(root, cache);
        // Offsets 8 to 11 are added after the shared components, so the shared ones keep offsets 1
        // to 7.
        add(root.children, 2, 10, 200, 3, 2, 0).definition.configActions[0] = "Use";
        text(add(root.children, 7, 120, 200, 2, 2, TEXT_COLOUR), cache, "");
        text(add(root.children, 1, 10, 240, 100, 20, TEXT_COLOUR), cache, "").unknown1 = 1;
        add(root.children, 8, 120, 240, 100, 20, 0).definition.text = "Tooltip";
        // Ids must be assigned before the hoverId below reads getId().
        root.assignIds(root.getId(), true);
        // Children 1, 2 and 3 of the root are the outline rectangle, the "Hello" text and the
        // sprite, as addComponents adds them.
        ComponentDefinition outline = root.children.get(1).definition;
        outline.hoverId = root.children.get(2).getId();
        ComponentDefinition scripted = root.children.get(2).definition;
        scripted.scriptOperators = new int[] { 1 };
        scripted.scriptDefaults = new int[] { 10 };
        scripted.scriptInstructions = new int[][] { { 5, 300, 0 } };
        ComponentDefinition sprite = root.children.get(3).definition;
        sprite.optionType = 1;
        sprite.writtenTooltip = "Select";
        manager.save(cache);
        // Packing after the save writes the interface archive of store 0 to the files.
        pack(cache.getIndex(0));
        cache.close();
    }

    /**
     * Writes a 317 cache, or else a JS5 cache, into the folder, which is created when missing, and
     * returns the folder.
     */
    public static Path create(Path dir, boolean is317) throws IOException {
        if (is317) {
            create317(dir);
        } else {
            createJs5(dir);
        }
        return dir;
    }

    /**
     * Writes a JS5 cache into the folder, which is created when missing.
     */
    public static void createJs5(Path dir) throws IOException {
        createJs5(dir, false);
    }

    /**
     * Writes a JS5 cache into the folder, which is created when missing; with osrs, in the OSRS
     * flavour: index 2 with a table revision of 300, "mod_icons" for "name_icons", font metrics in the
     * GlyphTableCodec layout, and the components in the ComponentCodec layout.
     */
    public static void createJs5(Path dir, boolean osrs) throws IOException {
        Files.createDirectories(dir);
        Files.write(dir.resolve("main_file_cache.dat2"), new byte[0]);
        // There are fourteen zeroed 6-byte entries, one for the reference table of each index from
        // 0 to 13.
        Files.write(dir.resolve("main_file_cache.idx255"), new byte[14 * 6]);
        // Index 2 is the config index whose table revision (300 and above) marks the OSRS flavour.
        int[] indices = osrs ? new int[] { 2, ArchiveIds.INTERFACES, 7, ArchiveIds.SPRITES, 13 }
                : new int[] { ArchiveIds.INTERFACES, 7, ArchiveIds.SPRITES, 13 };
        ArchiveSource source = new ArchiveSource(dir.toString(), CacheMode.UN_CACHED, null);
        for (int index : indices) {
            Files.write(dir.resolve("main_file_cache.idx" + index), new byte[0]);
            // Protocol 6, revision 300 or 0, no groups; the sprite groups carry names.
            byte[] table = { 6, 0, 0, (byte) (index == 2 ? 1 : 0), (byte) (index == 2 ? 44 : 0),
                    (byte) (index == ArchiveIds.SPRITES ? 1 : 0), 0, 0 };
            // Reference tables are kept in index 255 under the id of the index they describe.
            source.write(source.referenceFile, 255, index, Compression.compress(table, CompressionType.GZIP, -1));
        }
        source.close();

        DefinitionCache cache = new DefinitionCache(dir.toString());
        // Picks the codecs and the revision (671 for an empty index 3, or the OSRS ones) that the sprite
        // groups and components below are written with.
        cache.detectRevision();
        SpriteGroup glyphs = new SpriteGroup(FONT);
        for (int c = 0; c < 256; c++) {
            BufferedImage image = new BufferedImage(4, 7, BufferedImage.TYPE_INT_ARGB);
            for (int pixel = 0; pixel < 28; pixel++) {
                // The 28 pixels go row by row, 4 wide; for example, pixel 5 is at (1, 1).
                image.setRGB(pixel % 4, pixel / 4, ink(c, pixel % 4, pixel / 4) ? 0xFFFFFFFF : 0);
            }
            addImage(glyphs, image);
        }
        SpriteGroup[] groups = { sprites("scrollbar", 2, 16, SCROLLBAR_COLOUR),
                sprites(osrs ? "mod_icons" : "name_icons", 2, 12, 0xD0D0D0), sprites(null, 1, 32, SPRITE_COLOUR),
                glyphs };
        int[] ids = { SCROLLBAR_GROUP, ICONS_GROUP, TILE_GROUP, FONT };
        for (int index = 0; index < groups.length; index++) {
            SpriteGroup group = groups[index];
            group.id = ids[index];
            // The archive is made first with the name's hash, since the sprite table is marked as
            // named. The tile group has no name and gets -1.
            int nameHash = group.name == null ? -1 : group.name.hashCode();
            cache.getIndex(ArchiveIds.SPRITES).getOrCreateArchive(group.id, nameHash);
            cache.saveSpriteGroup(group);
        }
        // The metrics of font 494: version 0, no kerning, the advances, line height, two unused bytes,
        // ascent and descent; for OSRS only the advances and the line height.
        ByteWriter metrics = new ByteWriter(262);
        if (!osrs) {
            metrics.writeShort(0);
        }
        for (int c = 0; c < 256; c++) {
            metrics.writeByte(5);
        }
        metrics.writeBytes(osrs ? new byte[] { 10 } : new byte[] { 10, 0, 0, 8, 2 });
        cache.getIndex(13).getOrCreateArchive(FONT, -1).putFileData(0, metrics.toByteArray(), -1);
        pack(cache.getIndex(13));
        cache.getIndex(7).getOrCreateArchive(MODEL, -1).putFileData(0, model(), -1);
        pack(cache.getIndex(7));

        // This must come after the glyphs and metrics are packed and before text() below, which
        // reads fontIds[0].
        cache.loadFontIds();
        InterfaceDefinition small = new InterfaceDefinition(SMALL);
        Component container = add(small.roots, 0, 0, 0, InterfaceSize.FIXED.width, InterfaceSize.FIXED.height, 0);
        text(add(container.children, 4, 10, 10, 200, 20, TEXT_COLOUR), cache, "Small interface");
        InterfaceDefinition full = new InterfaceDefinition(FULL_JS5);
        Component root = add(full.roots, 0, 0, 0, InterfaceSize.FIXED.width, InterfaceSize.FIXED.height, 0);
        addComponents(root, cache);
        add(root.children, 9, 360, 10, 100, 50, LINE_COLOUR).definition.lineWidth = 1;
        ComponentDefinition thick = add(root.children, 9, 360, 70, 100, 50, LINE_COLOUR).definition;
        thick.lineWidth = 3;
        thick.mirrored = true;
        ComponentDefinition outline = root.children.get(1).definition;
        outline.options = new String[] { "Select" };
        outline.onClickListener = new Object[] { 1, "test", 2 };
        // Saved as the main window saves an interface.
        for (InterfaceDefinition inter : new InterfaceDefinition[] { small, full }) {
            // Ids are assigned before encoding, because each component is stored under its id as
            // the file id.
            inter.roots.get(0).assignInterfaceIds(inter.getId(), 0);
            Archive archive = cache.getIndex(ArchiveIds.workingIndex).getOrCreateArchive(inter.getId(), -1);
            archive.clearFiles();
            for (Component component : inter.getAllComponents()) {
                archive.putFileData(component.getId(), component.definition.encode(cache), -1);
            }
        }
        pack(cache.getIndex(ArchiveIds.workingIndex));
        cache.close();
    }

    /**
     * Adds an empty index to the JS5 cache in the folder.
     */
    public static void addIndex(Path dir, int index) throws IOException {
        Files.write(dir.resolve("main_file_cache.idx" + index), new byte[0]);
        ArchiveSource source = new ArchiveSource(dir.toString(), CacheMode.UN_CACHED, null);
        // Protocol 6, revision 0, no names and no groups.
        byte[] table = { 6, 0, 0, 0, 0, 0, 0, 0 };
        source.write(source.referenceFile, 255, index, Compression.compress(table, CompressionType.GZIP, -1));
        source.close();
    }

    /**
     * Adds index 19 to the JS5 cache in the folder, holding the stackable item {@link #ITEM} named
     * {@link #ITEM_NAME}, shown by the model {@link #MODEL}: the caches hold no items otherwise, so
     * their inventories draw nothing.
     */
    public static void addItem(Path dir) throws IOException {
        addIndex(dir, 19);
        // Opcodes 1 model, 2 name, 4 zoom, 11 stackable, 0 end; item n is file n & 255 of archive n >> 8.
        ByteWriter item = new ByteWriter(32);
        item.writeByte(1);
        item.writeShort(MODEL);
        item.writeByte(2);
        item.writeCString(ITEM_NAME);
        item.writeByte(4);
        item.writeShort(600);
        item.writeByte(11);
        item.writeByte(0);
        DefinitionCache cache = new DefinitionCache(dir.toString());
        // Item 0 is file 0 of archive 0; item 300, for example, would be file 44 of archive 1.
        cache.getIndex(19).getOrCreateArchive(ITEM >> 8, -1).putFileData(ITEM & 255, item.toByteArray(), -1);
        pack(cache.getIndex(19));
        cache.close();
    }

    /**
     * Starts the JavaFX toolkit, once for the whole run: the program's status updates and canvases
     * need it (under Xvfb on a machine without a display).
     */
    public static void startFx() {
        try {
            // Platform.startup throws IllegalStateException once the toolkit is running, which is
            // taken as started.
            Platform.startup(() -> {
            });
            // Without this, hiding the last window (as closeWindows does) would end the FX
            // platform for every later test.
            Platform.setImplicitExit(false);
        } catch (IllegalStateException alreadyStarted) {
            // Started by an earlier test.
        }
    }

    /**
     * Runs the task on the FX thread, as the program's handlers run, and waits for its result; what
     * it throws is thrown here (wrapped in an ExecutionException). On the FX thread, runs it at once.
     */
    public static <T> T onFx(Callable<T> task) throws Exception {
        // Running the task directly here matters: waiting on the FX thread for a task queued
        // behind itself would never return.
        if (Platform.isFxApplicationThread()) {
            return task.call();
        }
        startFx();
        FutureTask<T> future = new FutureTask<>(task);
        Platform.runLater(future);
        return future.get();
    }

    /**
     * Opens the cache in the folder as the main window does (MainController.loadCache), with a
     * stand-in main window as Main.controller: it holds the cache, a 765 x 503 canvas and its
     * PureJavaToolkit (renderer), which the drawing code and ComponentDefinition.encode() reach. It
     * stays set after the test, since the status updates initialize queued still read it.
     */
    public static DefinitionCache open(Path dir) throws IOException {
        startFx();
        MainController controller = new MainController();
        controller.statusText = new Label();
        controller.canvas.setWidth(765);
        controller.canvas.setHeight(503);
        controller.renderer = new PureJavaToolkit(controller.canvas);
        controller.cache = new DefinitionCache(dir.toString(), CacheMode.UN_CACHED, null);
        // This is set before initialize, so anything initialize runs that reads Main.controller
        // finds this controller.
        Main.controller = controller;
        controller.cache.initialize(controller.renderer);
        return controller.cache;
    }

    /**
     * Starts the main window as Main does (main.fxml and MainController) and returns its controller.
     */
    public static MainController startWindow() throws Exception {
        return onFx(() -> {
            new Main().start(new Stage());
            return Main.controller;
        });
    }

    /**
     * Opens the cache in the folder in the main window as File > Open does once its folder is chosen
     * (the private MainController.loadCache), and waits until it is listed.
     */
    public static void loadCache(MainController controller, Path dir) throws Exception {
        // The method is private, so it is reached by reflection.
        Method loadCache = MainController.class.getDeclaredMethod("loadCache", String.class);
        loadCache.setAccessible(true);
        onFx(() -> loadCache.invoke(controller, dir.toString()));
        waitForReady(controller);
    }

    /**
     * Waits until the main window's status bar reads "Ready", and fails if it does not within ten
     * seconds.
     */
    public static void waitForReady(MainController controller) throws Exception {
        // The label is read on the FX thread, up to 200 times 50 ms, which is ten seconds.
        for (int wait = 0; wait < 200 && !"Ready".equals(onFx(() -> controller.statusText.getText())); wait++) {
            Thread.sleep(50);
        }
        // Checked once more, so a timeout fails showing the last status text.
        assertEquals("Ready", onFx(() -> controller.statusText.getText()));
    }

    /**
     * Hides every window the test left open.
     */
    public static void closeWindows() throws Exception {
        onFx(() -> {
            // The list is copied, since hiding a window removes it from Window.getWindows() while
            // the loop runs.
            for (Window window : new ArrayList<>(Window.getWindows())) {
                window.hide();
            }
            return null;
        });
    }

    /**
     * The interfaces of the cache as MainController.loadCache lists and loads them: those of the
     * InterfaceManager in a 317 cache, else one per group of the working index.
     */
    public static List<InterfaceDefinition> interfaces(DefinitionCache cache) {
        if (cache.is317()) {
            return new InterfaceManager(cache).interfaces;
        }
        List<InterfaceDefinition> interfaces = new ArrayList<>();
        for (int id : cache.getIndex(ArchiveIds.workingIndex).getArchiveIds()) {
            InterfaceDefinition inter = new InterfaceDefinition(id);
            inter.load(cache);
            interfaces.add(inter);
        }
        return interfaces;
    }

    /**
     * Each interface's tree: component id:type, children in brackets.
     */
    public static List<String> trees(List<InterfaceDefinition> interfaces) {
        List<String> trees = new ArrayList<>();
        for (InterfaceDefinition inter : interfaces) {
            trees.add(tree(inter.roots));
        }
        return trees;
    }

    private static String tree(List<Component> components) {
        StringJoiner tree = new StringJoiner(" ");
        for (Component component : components) {
            // For example, a root holding a container with two children reads "0:0(1:0(2:3 3:4))".
            tree.add(component.getId() + ":" + component.definition.type
                    + (component.children.isEmpty() ? "" : "(" + tree(component.children) + ")"));
        }
        return tree.toString();
    }

    /**
     * Writes the 317 cache into args[0]/317, the JS5 cache into args[0]/js5 and its OSRS flavour into
     * args[0]/osrs, for trying the program.
     */
    public static void main(String[] args) throws IOException {
        create317(Paths.get(args[0], "317"));
        createJs5(Paths.get(args[0], "js5"));
        createJs5(Paths.get(args[0], "osrs"), true);
        System.out.println("Caches written to " + Paths.get(args[0]).toAbsolutePath() + ": 317, js5, osrs");
    }

    /**
     * Adds the components both full interfaces share (offsets 1 to 7) to the root container.
     */
    private static void addComponents(Component root, DefinitionCache cache) {
        Component scroll = add(root.children, 0, 10, 10, 200, 120, 0);
        scroll.definition.scrollHeight = 300;
        add(scroll.children, 3, 0, 0, 180, 40, FILL_COLOUR).definition.filled = true;
        text(add(scroll.children, 4, 4, 250, 180, 20, TEXT_COLOUR), cache, "Scrolled text");
        add(root.children, 3, 230, 10, 120, 60, OUTLINE_COLOUR);
        text(add(root.children, 4, 230, 80, 200, 20, TEXT_COLOUR), cache, "Hello").shaded = true;
        ComponentDefinition sprite = add(root.children, 5, 10, 150, 32, 32, 0).definition;
        // Both are set, so one definition points at the tile sprite in either cache: by name in
        // the 317 cache and by group id in the JS5 cache.
        sprite.spriteIdName = "tile,0";
        sprite.spriteId = TILE_GROUP;
        ComponentDefinition model = add(root.children, 6, 230, 110, 100, 100, 0).definition;
        model.modelId = MODEL;
        model.modelZoom = 600;
        model.rotationX = 100;
        model.rotationY = 200;
    }

    /**
     * Adds a component of the type, box and colour (textColor) to the list and returns it.
     */
    private static Component add(List<Component> siblings, int type, int x, int y, int width, int height, int colour) {
        ComponentDefinition definition = new ComponentDefinition();
        definition.type = type;
        definition.originalX = x;
        definition.originalY = y;
        definition.originalWidth = width;
        definition.originalHeight = height;
        definition.textColor = colour;
        // Every component is made active, in either layout.
        definition.active = true;
        Component component = new Component(definition);
        siblings.add(component);
        return component;
    }

    private static ComponentDefinition text(Component component, DefinitionCache cache, String text) {
        component.definition.text = text;
        // This needs loadFontIds to have run on the cache.
        component.definition.fontId = cache.fontIds[0];
        return component.definition;
    }

    /**
     * A group of square frames, each a border of the colour around a darker inside, with its top left
     * pixel transparent.
     */
    private static SpriteGroup sprites(String name, int frames, int size, int colour) {
        SpriteGroup group = new SpriteGroup(-1);
        group.name = name;
        for (int frame = 0; frame < frames; frame++) {
            BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    boolean border = x == 0 || y == 0 || x == size - 1 || y == size - 1;
                    // Only (0, 0) has x + y == 0. The inside halves each channel: 0xC06020 >> 1 &
                    // 0x7F7F7F = 0x603010.
                    image.setRGB(x, y, x + y == 0 ? 0 : 0xFF000000 | (border ? colour : colour >> 1 & 0x7F7F7F));
                }
            }
            addImage(group, image);
        }
        return group;
    }

    private static void addImage(SpriteGroup group, BufferedImage image) {
        try {
            group.addImage(image, false, true);
        } catch (IllegalAccessException e) {
            // The test groups here are expected to fit, so the checked exception is rethrown
            // unchecked and the writers need not declare it.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Whether pixel (x, y) of the 4 x 7 glyph of character c is inked: a box, none for the space.
     */
    private static boolean ink(int c, int x, int y) {
        // Space is character 32; every other character is the 4 x 7 outline.
        return c != ' ' && (x == 0 || x == 3 || y == 0 || y == 6);
    }

    /**
     * A 317 font as SpriteCodec reads it: the font file (offset 0 into index.dat, then the glyph
     * pixels) and index.dat (group size, a palette of 2, then offsets, size and layout of each glyph).
     */
    private static byte[][] font317() {
        ByteWriter data = new ByteWriter(2 + 256 * 28);
        ByteWriter index = new ByteWriter(8 + 256 * 7);
        // The font file's offset into index.dat: every glyph starts at index.dat offset 0.
        data.writeShort(0);
        index.writeShort(4);
        index.writeShort(7);
        // A palette of 2 counts slot 0, so only one colour, white, follows.
        index.writeByte(2);
        index.writeMedium(0xFFFFFF);
        for (int c = 0; c < 256; c++) {
            // For each glyph: two offset bytes of 0, width 4 and height 7 as shorts, and layout 0.
            index.writeBytes(new byte[] { 0, 0, 0, 4, 0, 7, 0 });
            for (int pixel = 0; pixel < 28; pixel++) {
                // 1 is the white palette entry, and 0 is transparent.
                data.writeByte(ink(c, pixel % 4, pixel / 4) ? 1 : 0);
            }
        }
        return new byte[][] { data.toByteArray(), index.toByteArray() };
    }

    /**
     * A pyramid of 4 vertices and 4 faces in 4 colours, in the older model layout (no textures), as
     * ArrayConverter.decode reads it: vertex flags, face index types, face indices, face colours, then
     * the x, y and z deltas and the 18-byte footer. Indices and coordinates are stored as deltas, each
     * a one-byte smart (delta + 64).
     */
    private static byte[] model() {
        int[][] vertices = { { -30, 0, -20 }, { 30, 0, -20 }, { 0, 0, 30 }, { 0, -40, 0 } };
        int[][] faces = { { 0, 1, 2 }, { 0, 1, 3 }, { 1, 2, 3 }, { 2, 0, 3 } };
        int[] colours = { 960, 22464, 44992, 11200 };
        ByteWriter out = new ByteWriter(64);
        for (int vertex = 0; vertex < vertices.length; vertex++) {
            // Flag 7 gives each vertex an x, a y and a z delta, which is why each delta row below
            // holds all four vertices.
            out.writeByte(7);
        }
        for (int face = 0; face < faces.length; face++) {
            out.writeByte(1);
        }
        int last = 0;
        for (int[] face : faces) {
            for (int vertex : face) {
                // The faces {0, 1, 2} then {0, 1, 3} give deltas 0, 1, 1, -2, 1, 2, stored as 64,
                // 65, 65, 62, 65, 66.
                out.writeByte(vertex - last + 64);
                last = vertex;
            }
        }
        for (int colour : colours) {
            out.writeShort(colour);
        }
        for (int axis = 0; axis < 3; axis++) {
            for (int vertex = 0; vertex < vertices.length; vertex++) {
                // The x deltas are -30, 60, -30, 0, stored as 34, 124, 34, 64. Every delta must
                // stay within -64 to 63 to fit one byte.
                out.writeByte(vertices[vertex][axis] - (vertex == 0 ? 0 : vertices[vertex - 1][axis]) + 64);
            }
        }
        out.writeShort(vertices.length);
        out.writeShort(faces.length);
        // The counts (2 + 2), these 6 bytes and the four lengths (8) make the 18-byte footer.
        out.writeBytes(new byte[] { 0, 0, 0, 0, 0, 0 });
        // Three lengths of 4 for the x, y and z rows, and 12 for the face indices.
        for (int length : new int[] { vertices.length, vertices.length, vertices.length, faces.length * 3 }) {
            out.writeShort(length);
        }
        return out.toByteArray();
    }

    private static void pack(ArchiveIndex index) throws IOException {
        if (!index.pack()) {
            // pack reports failure by returning false, which is turned into an exception here.
            throw new IOException("Index " + index.id + " could not be packed.");
        }
    }
}
