package etc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ListView;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import unnamed.Archive;
import unnamed.ArchiveIds;
import unnamed.CanvasBuffer;
import unnamed.Component;
import unnamed.ComponentDefinition;
import unnamed.DefinitionCache;
import unnamed.InterfaceDefinition;
import unnamed.InterfaceManager;
import unnamed.InterfaceTools;
import unnamed.SpriteGroup;
import unnamed.TestCaches;

/**
 * Jobs 12 to 14: an interface exported to a .rsi file imports through the import window into
 * another cache of the same family under a new id, with its sprites and models, and draws as before;
 * a corrupt file fails the export check; the dump writes the sprites as PNG files; interfaces copy
 * through the copy window into another cache with and without new ids.
 * Where a chooser comes first, the test runs what its handler runs once the file or folder is chosen.
 */
class ExportImportTest {

    /**
     * A fresh folder for every test, holding the caches, the exported file and the dump.
     */
    @TempDir
    Path dir;

    private MainController controller;

    /**
     * Closes the windows and the controller's cache, so the next test starts with neither open.
     */
    @AfterEach
    void closeWindows() throws Exception {
        TestCaches.closeWindows();
        if (controller != null && controller.cache != null) {
            controller.cache.close();
        }
    }

    /**
     * Runs once for a 317 cache and once for a cache of the other family.
     */
    @ParameterizedTest
    @ValueSource(booleans = { true, false })
    void anExportedInterfaceImportsIntoAnotherCacheWithItsSpritesAndModels(boolean is317) throws Exception {
        Path source = TestCaches.create(dir.resolve("source"), is317);
        Path target = TestCaches.create(dir.resolve("target"), is317);
        // The target holds another model under the same id, so the import adds the interface's own; the
        // 317 target holds the sprite under a name the program does not know, so it adds that too.
        int models = is317 ? 1 : 7;
        DefinitionCache cache = new DefinitionCache(target.toString());
        Archive archive = cache.getIndex(models).getArchive(TestCaches.MODEL, false);
        byte[] otherModel = archive.getFile(0).data.clone();
        // One changed byte makes the target's model under that id differ from the source's.
        otherModel[20]++;
        archive.putFileData(0, otherModel, -1);
        // Asserted so that a failed pack stops the test here, not at a later comparison.
        assertTrue(cache.getIndex(models).pack());
        if (is317) {
            SpriteGroup tile = cache.loadSpriteGroup(cache.getIndex(0).getArchive(4, false).getFileId("tile.dat"));
            tile.name = "unlisted.dat";
            tile.writeToArchive(cache);
            assertTrue(cache.getIndex(0).pack());
        }
        // Closed before the window opens the same folder.
        cache.close();

        controller = TestCaches.startWindow();
        int[] drawn = open(source, is317 ? TestCaches.FULL_317 : TestCaches.FULL_JS5);
        // The source model's bytes, to compare with the imported copy.
        byte[] model = controller.cache.loadModelDefinition(TestCaches.MODEL).data;
        File file = dir.resolve("interface.rsi").toFile();
        // The file must both save and pass the export check before it is imported.
        assertTrue(InterfaceTools.saveInterface(controller.cache, controller.currentInterface, file));
        assertTrue(InterfaceTools.tryLoadInterface(controller.cache, file));

        // -1 matches no interface, so this only loads the target.
        open(target, -1);
        // The id after the last one in use.
        int id = is317 ? controller.interfaceGroup.getLastId() + 1
                : controller.cache.getIndex(ArchiveIds.workingIndex).getLastArchive().getId() + 1;
        assertEquals(List.of("Interface imported"), importFile(file, id));
        // The imported interface draws exactly the pixels the source's did.
        assertArrayEquals(drawn, open(target, id));
        for (Component component : controller.currentInterface.getAllComponents()) {
            ComponentDefinition definition = component.definition;
            if (definition.type == 6) {
                // The changed model holds that id in the target, so the import must have put its
                // own under another.
                assertNotEquals(TestCaches.MODEL, definition.modelId);
                assertArrayEquals(model, controller.cache.loadModelDefinition(definition.modelId).data);
            }
            // 317 containers store their children's ids: those of the import, not of the file.
            if (is317 && definition.type == 0) {
                assertEquals(component.children.size(), definition.children.length);
            }
        }
    }

    @Test
    void aCorruptFileFailsTheExportCheckAndTheImportAndLeavesTheCacheAtItsRevision() throws Exception {
        controller = TestCaches.startWindow();
        open(TestCaches.create(dir.resolve("js5"), false), TestCaches.FULL_JS5);
        File file = dir.resolve("interface.rsi").toFile();
        InterfaceTools.saveInterface(controller.cache, controller.currentInterface, file);
        // Marked as written at revision 562 and cut inside its first component.
        byte[] data = Arrays.copyOf(Files.readAllBytes(file.toPath()), 16);
        data[1] = 0x02;
        data[2] = 0x32;
        Files.write(file.toPath(), data);
        assertFalse(InterfaceTools.tryLoadInterface(controller.cache, file));
        // The export check leaves the cache's revision alone; the same is asserted again after the
        // import fails.
        assertEquals(671, controller.cache.getRevision());
        assertEquals(List.of("An exception has occurred."), importFile(file, TestCaches.FULL_JS5 + 1));
        assertEquals(671, controller.cache.getRevision());
    }

    /**
     * Job 13: the dump writes the first frame of every sprite component's sprite, with its pixels, as
     * componentId_spriteId.png into the chosen folder.
     */
    @ParameterizedTest
    @ValueSource(booleans = { true, false })
    void theDumpWritesEverySpriteComponentsFirstFrame(boolean is317) throws Exception {
        controller = TestCaches.startWindow();
        open(TestCaches.create(dir.resolve("cache"), is317), is317 ? TestCaches.FULL_317 : TestCaches.FULL_JS5);
        File dump = Files.createDirectories(dir.resolve("dump")).toFile();
        // dumpSprites is private, so it is reached by reflection and run on the FX thread, as its
        // handler would run it.
        TestCaches.onFx(() -> {
            Method dumpSprites = MainController.class.getDeclaredMethod("dumpSprites", File.class);
            dumpSprites.setAccessible(true);
            return dumpSprites.invoke(controller, dump);
        });
        List<String> written = new ArrayList<>();
        for (Component component : controller.currentInterface.getAllComponents()) {
            ComponentDefinition definition = component.definition;
            if (definition.type == 5 && definition.spriteId != -1) {
                written.add(component.getId() + "_" + definition.spriteId + ".png");
                BufferedImage image = ImageIO.read(new File(dump, written.get(written.size() - 1)));
                // getRGB gives ARGB too, so the alpha must match as well.
                assertArrayEquals(controller.cache.loadSpriteGroup(definition.spriteId).getSprite(0).getPixels(),
                        image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth()));
            }
        }
        // The test caches hold one sprite component, so exactly one file is expected.
        assertEquals(1, written.size());
        // With one file, the order of dump.list does not matter; the folder must hold nothing
        // else.
        assertEquals(written, Arrays.asList(dump.list()));
    }

    @ParameterizedTest
    @ValueSource(booleans = { true, false })
    void interfacesCopyIntoAnotherCacheWithAndWithoutNewIds(boolean is317) throws Exception {
        // The target starts without interfaces.
        Path target = TestCaches.create(dir.resolve("target"), is317);
        DefinitionCache other = new DefinitionCache(target.toString());
        other.detectRevision();
        if (is317) {
            InterfaceManager manager = new InterfaceManager(other);
            manager.interfaces.clear();
            manager.save(other);
        } else {
            other.getIndex(ArchiveIds.workingIndex).removeArchive(TestCaches.SMALL);
            other.getIndex(ArchiveIds.workingIndex).removeArchive(TestCaches.FULL_JS5);
        }
        // 317 interfaces are kept in index 0, the others in the working index.
        assertTrue(other.getIndex(is317 ? 0 : ArchiveIds.workingIndex).pack());
        other.close();

        DefinitionCache source = TestCaches.open(TestCaches.create(dir.resolve("source"), is317));
        List<String> copied = new ArrayList<>();
        // The source's trees, in its order, to compare with what arrives.
        for (InterfaceDefinition inter : TestCaches.interfaces(source)) {
            copied.add(tree(inter.roots));
        }
        int[] ids = { TestCaches.SMALL, is317 ? TestCaches.FULL_317 : TestCaches.FULL_JS5 };
        // Copied twice, first keeping the ids and then with new ones, so the target ends with four
        // interfaces.
        for (boolean generateNewIds : new boolean[] { false, true }) {
            // The copy window with both interfaces moved to its right list and the box set, then what
            // Copy runs once the target folder is chosen.
            TestCaches.onFx(() -> {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/copy_interfaces.fxml"));
                loader.load();
                @SuppressWarnings("unchecked")
                ListView<Integer> left = (ListView<Integer>) loader.getNamespace().get("leftList");
                // Each interface is selected and moved to the right list one at a time.
                for (int id : ids) {
                    left.getSelectionModel().select(Integer.valueOf(id));
                    ((Button) loader.getNamespace().get("addInterfaceButton")).fire();
                }
                ((CheckBox) loader.getNamespace().get("generateInterfaceIds")).setSelected(generateNewIds);
                ((CopyInterfaceController) loader.getController()).copyTo(target.toFile());
                return null;
            });
        }
        source.close();

        // Kept ids first, then the new ones after the last id in use.
        DefinitionCache cache = TestCaches.open(target);
        List<Integer> listed = new ArrayList<>();
        List<String> trees = new ArrayList<>();
        for (InterfaceDefinition inter : TestCaches.interfaces(cache)) {
            listed.add(inter.getId());
            trees.add(tree(inter.roots));
        }
        assertEquals(is317 ? List.of(0, 2, 14, 16) : List.of(0, 1, 2, 3), listed);
        // The copies match the source's trees in both passes; only their ids differ.
        assertEquals(List.of(copied.get(0), copied.get(1), copied.get(0), copied.get(1)), trees);
        cache.close();
    }

    /**
     * Opens the cache as File > Open does once its folder is chosen, then selects the interface with
     * the id, if any, and returns what the canvas drew.
     */
    private int[] open(Path cache, int id) throws Exception {
        TestCaches.loadCache(controller, cache);
        return TestCaches.onFx(() -> {
            controller.interfaces.getItems().stream().filter(inter -> inter.getId() == id)
                    .forEach(controller.interfaces.getSelectionModel()::select);
            // Cloned so that later drawing does not change the returned pixels.
            return ((CanvasBuffer) controller.renderer.currentBuffer).pixels.clone();
        });
    }

    /**
     * What Import runs once its file and the new id are chosen: the progress window imports the file
     * and closes. Returns the headers of the messages shown then.
     */
    private List<String> importFile(File file, int id) throws Exception {
        Stage window = TestCaches.onFx(() -> {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/import_interface.fxml"));
            Stage stage = new Stage();
            stage.setScene(new Scene(loader.load()));
            ImportInterfaceController importer = loader.getController();
            importer.importFile = file;
            importer.interfaceId = id;
            stage.show();
            importer.importInterface();
            return stage;
        });
        // Waits up to 10 seconds (200 times 50 ms) for the progress window to close, then reads
        // the dialogs either way.
        for (int wait = 0; wait < 200 && TestCaches.onFx(window::isShowing); wait++) {
            Thread.sleep(50);
        }
        // Every dialog still open counts, whether or not this import showed it.
        return TestCaches.onFx(() -> Window.getWindows().stream().filter(shown -> shown.getScene().getRoot() instanceof DialogPane)
                .map(shown -> ((DialogPane) shown.getScene().getRoot()).getHeaderText()).collect(Collectors.toList()));
    }

    /**
     * Each component's type and box, its children in brackets; no ids.
     */
    private static String tree(List<Component> components) {
        // Ids are left out, so trees compare across copies made with new ids.
        StringBuilder tree = new StringBuilder();
        for (Component component : components) {
            ComponentDefinition definition = component.definition;
            tree.append(definition.type).append(':').append(definition.originalX).append(',').append(definition.originalY)
                    .append(',').append(definition.originalWidth).append('x').append(definition.originalHeight);
            if (!component.children.isEmpty()) {
                tree.append('(').append(tree(component.children)).append(')');
            }
            tree.append(' ');
        }
        return tree.toString();
    }
}
