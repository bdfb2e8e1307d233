/*
 * Lists the cache's sprite groups as clickable thumbnails, 500 ids per page, and lets the user
 * filter them by id, import a PNG as a new group, delete the selected group, export its first
 * sprite as PNG, or choose it. Ids come from the file ids of archive 4 in source 0 for format 317
 * and from the archive ids of the sprites index otherwise. Both initialize and refresh turn those
 * ids into pages through paginate, then the page factory refills the one shared flow pane. The
 * click handler records the selection in selectedSpriteId and enables the save, delete and choose
 * buttons, which act on that id.
 */
package etc;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Pagination;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.image.PixelFormat;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

import unnamed.ArchiveFile;
import unnamed.ArchiveIds;
import unnamed.DefinitionCache;
import unnamed.InterfaceTools;
import unnamed.NameCache;
import unnamed.SpriteGroup;
import unnamed.Sprite2;
import unnamed.Archive;

public class SpritePickerController implements Initializable {

    @FXML
    private TextField searchField;
    @FXML
    private Button addButton;
    @FXML
    private Button deleteButton;
    @FXML
    private Button saveButton;
    @FXML
    private Button chooseButton;
    @FXML
    private Pagination pagination;

    /**
     * Called with selectedSpriteId after the window is closed, so it must be assigned before the
     * Choose button can be pressed.
     */
    public Function<Integer, Void> chooseHandler;
    /**
     * Written only by the tile click handler; -1 means no tile has been clicked yet.
     */
    private int selectedSpriteId = -1;
    /**
     * One flow pane inside one scroll pane serves every page: the page factory clears and refills
     * it rather than building new nodes.
     */
    private FlowPane contentPane = new FlowPane();
    private ScrollPane scrollPane = new ScrollPane(contentPane);
    /**
     * Chunks of ids for each page, rebuilt by paginate; the page factory reads it by page index.
     */
    private int[][] pages;

    @SuppressWarnings("Duplicates")
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        DefinitionCache repository = Main.controller.cache;

        int[] ids;

        if (repository.is317()) {
            Archive mediaArchive = repository.getIndex(0).getArchive(4, false);
            int[] fileIds = mediaArchive.fileIds;

            // every file except the index file is a sprite group
            ids = new int[fileIds.length - 1];

            // The array size assumes exactly one file is the index; for file ids {0, 1, 2} with
            // index.dat at 0, ids becomes {1, 2}.
            int idx = 0;

            for (int fileId : fileIds) {
                if (fileId != mediaArchive.getFileByName("index.dat").getId()) {
                    ids[idx++] = fileId;
                }
            }
        } else {
            ids = repository.getIndex(ArchiveIds.SPRITES).getArchiveIds();
        }

        paginate(ids);

        // Keeps the flow pane 19 pixels narrower than the scroll pane, so tiles wrap before its
        // right edge.
        contentPane.prefWidthProperty().bind(scrollPane.widthProperty().subtract(19));
        contentPane.prefHeightProperty().bind(scrollPane.heightProperty());

        // Resets the scroll to the top and clears the shared pane before filling it; an
        // out-of-range index or empty page list yields an empty pane.
        pagination.setPageFactory(pageIndex -> {
            scrollPane.setVvalue(0);
            contentPane.getChildren().clear();

            if (pages == null || pages.length == 0 || pageIndex >= pages.length)
                return scrollPane;

            int[] pageIds = pages[pageIndex];

            for (int id : pageIds) {
                // Groups with no sprites or a null first sprite get no tile, so a page can show
                // fewer than its id count.
                SpriteGroup group = repository.loadSpriteGroup(id);

                BorderPane spritePane = null;

                Sprite2 sprite;
                if (!group.sprites.isEmpty() && (sprite = group.getSprite(0)) != null) {
                    int width = sprite.getWidth();
                    int height = sprite.getHeight();

                    Canvas canvas = new Canvas();
                    // Capped at 64 in each dimension, so a 100×30 sprite gets a 64×30 canvas and
                    // only its left part is drawn.
                    canvas.setWidth(width > 64 ? 64 : width);
                    canvas.setHeight(height > 64 ? 64 : height);
                    // Pixels are packed ARGB ints with a row stride equal to the sprite width.
                    canvas.getGraphicsContext2D().getPixelWriter().setPixels(0, 0, width, height, PixelFormat.getIntArgbInstance(), sprite.getPixels(), 0, width);

                    BorderPane pane = new BorderPane(canvas);
                    // Format 317 tiles are wider to make room for the name label.
                    pane.setPrefWidth(repository.is317() ? 100 : 64);
                    pane.setPrefHeight(64);
                    pane.setPadding(new Insets(5));

                    /* Selection handler */
                    pane.setOnMousePressed(event -> {
                        // Every child is a BorderPane because only tile panes are added to the
                        // content pane, so the cast holds; all highlights are cleared before the
                        // new one is set.
                        for (Node node : contentPane.getChildren()) ((BorderPane) node).setBackground(new Background(new BackgroundFill(Color.TRANSPARENT, null, null)));
                        pane.setBackground(new Background(new BackgroundFill(Color.LIGHTGRAY, null, null)));
                        selectedSpriteId = group.id;
                        saveButton.setDisable(false);
                        deleteButton.setDisable(false);
                        chooseButton.setDisable(false);
                    });

                    // Archive 4 of source 0 holds the group names only in format 317.
                    ArchiveFile archiveFile = repository.is317() ? repository.getIndex(0).getArchive(4, false).getFile(group.id) : null;
                    // Format 317 shows the name resolved through NameCache for the group's file;
                    // other formats show the bare id.
                    Label label = new Label(repository.is317() ? NameCache.getName(archiveFile.name, true, archiveFile.getId()) : "" + group.id);
                    label.setAlignment(Pos.CENTER);
                    label.setPrefWidth(repository.is317() ? 100 : 64);

                    pane.setBottom(label);
                    pane.setUserData(group.id);
                    spritePane = pane;
                }

                if (spritePane != null) {
                    contentPane.getChildren().add(spritePane);
                }
            }

            return scrollPane;
        });

        /* Event handlers */
        searchField.setOnKeyReleased(event -> {
            refresh();
        });

        // The window is closed before the handler runs, so the handler receives the id without
        // this picker still showing.
        chooseButton.setOnAction(event -> {
            Stage stage = (Stage) chooseButton.getScene().getWindow();
            stage.close();
            chooseHandler.apply(selectedSpriteId);
        });

        addButton.setOnAction(event -> {
            boolean is317 = repository.is317();
            // The suggested name follows the last file id of archive 4, e.g. last id 41 gives
            // "group_42.dat"; other formats get no default.
            String defaultName = repository.is317() ? "group_" + (repository.getIndex(0).getArchive(4, false).getLastFile().getId() + 1) + ".dat" : null;
            final String contentText = is317 ? "You MUST enter a name." : "If you don't want to name the new sprite group, click 'Cancel'.";

            String result = InterfaceTools.showTextInput("Enter sprite group name", contentText, "Enter name:", defaultName);
            if (repository.is317()) {
                // In format 317 a null or empty answer reopens the dialog until a name is entered.
                while (result == null || result.isEmpty()) {
                    result = InterfaceTools.showTextInput("Enter sprite group name", contentText, "Enter name:", defaultName);
                }
            }

            FileChooser fileChooser = new FileChooser();

            fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Images", "*.png"));
            File file = fileChooser.showOpenDialog(Main.stage);

            if (file != null) {
                try {
                    // ImageIO.read returns null for an unreadable image, which is reported like a
                    // rejected one.
                    BufferedImage image = ImageIO.read(file);
                    SpriteGroup newGroup;
                    try {
                        newGroup = image == null ? null : repository.createSpriteGroup(result, image, false);
                    } catch (IllegalAccessException e) {
                        InterfaceTools.showAlert(Alert.AlertType.ERROR, "Error", "Failed to add sprite.", e.getMessage());
                        return;
                    }

                    // A null here covers both an unreadable image and a group the repository would
                    // not create.
                    if (newGroup == null) {
                        InterfaceTools.showAlert(Alert.AlertType.ERROR, "Error", "Failed to add sprite.", "We could not add the selected image as a sprite.");
                        return;
                    }

                    InterfaceTools.showAlert(Alert.AlertType.INFORMATION, "Success", "Sprite added.", "Your sprite has been added with success. The new id of the sprite is " + newGroup.id + ".");
                    // Refresh reloads the id list so the new group appears.
                    refresh();
                } catch (IOException e) {
                    InterfaceTools.showException(e);
                }
            }
        });

        deleteButton.setOnAction(event -> {
            if (!InterfaceTools.showConfirm(Alert.AlertType.WARNING, "Delete sprite", "You're about to delete a sprite.", "Are you sure you want to delete sprite " + selectedSpriteId + "? This cannot be undone."))
                return;

            if (repository.is317()) {
                // Format 317 keeps the group as a file of archive 4 in source 0: every other file
                // is put back.
                Archive mediaArchive = repository.getIndex(0).getArchive(4, false);
                // The file array is taken before clearFiles so the remaining entries can be put
                // back with their ids, data and names.
                ArchiveFile[] files = mediaArchive.files;
                mediaArchive.clearFiles();
                for (ArchiveFile file : files) {
                    if (file.getId() != selectedSpriteId) {
                        mediaArchive.putFileData(file.getId(), file.data, file.name);
                    }
                }
            } else {
                repository.getIndex(ArchiveIds.SPRITES).removeArchive(selectedSpriteId);
            }
            // Success is judged by packing the index after the removal.
            if (!repository.getIndex(repository.is317() ? 0 : ArchiveIds.SPRITES).pack()) {
                InterfaceTools.showAlert(Alert.AlertType.ERROR, "Error", "Failed to delete sprite.", "Could not delete sprite " + selectedSpriteId + ".");
                return;
            }

            InterfaceTools.showAlert(Alert.AlertType.INFORMATION, "Success", "Sprite deleted", "Sprite " + selectedSpriteId + " has been deleted with success.");
            // The deleted tile was the selection, so the actions stay off until a new click.
            saveButton.setDisable(true);
            deleteButton.setDisable(true);
            chooseButton.setDisable(true);
            refresh();
        });

        saveButton.setOnAction(event -> {
            FileChooser fileChooser = new FileChooser();
            fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Images", "*.png"));

            File destination = fileChooser.showSaveDialog(Main.stage);
            if (destination != null) {
                // Only the first sprite of the group is exported.
                SpriteGroup spriteGroup = repository.loadSpriteGroup(selectedSpriteId);
                Sprite2 sprite = spriteGroup.getSprite(0);
                int width = sprite.getWidth();
                int height = sprite.getHeight();

                // setRGB converts the ARGB ints into this ABGR byte layout, keeping alpha.
                BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_4BYTE_ABGR);

                int[] pixels = sprite.getPixels();

                image.setRGB(0, 0, width, height, pixels, 0, width);
                image.flush();

                try {
                    ImageIO.write(image, "PNG", destination);
                } catch (IOException e) {
                    InterfaceTools.showException(e);
                }
            }
        });
    }

    @SuppressWarnings("Duplicates")
    private void refresh() {
        int[] ids;

        DefinitionCache repository = Main.controller.cache;

        if (repository.is317()) {
            Archive mediaArchive = repository.getIndex(0).getArchive(4, false);
            int[] fileIds = mediaArchive.fileIds;

            // every file except the index file is a sprite group
            ids = new int[fileIds.length - 1];

            int idx = 0;

            for (int fileId : fileIds) {
                if (fileId != mediaArchive.getFileByName("index.dat").getId()) {
                    ids[idx++] = fileId;
                }
            }
        } else {
            ids = repository.getIndex(ArchiveIds.SPRITES).getArchiveIds();
        }

        String text;

        // An empty search restores the full list and returns before the buttons are disabled, so
        // an existing selection stays usable.
        if ((text = searchField.getText()).isEmpty()) {
            paginate(ids);
            // Calling the factory directly refills the shared content pane; the returned scroll
            // pane is the one already shown, so the result is ignored.
            pagination.getPageFactory().call(pagination.getCurrentPageIndex());
            return;
        }

        List<Integer> results = new ArrayList<>();

        for (int id : ids) {
            // Matches the search text anywhere in the decimal id: "12" matches 12, 112 and 1203.
            if (String.valueOf(id).contains(text)) {
                results.add(id);
            }
        }

        final int[] resultIds = SpriteGroup.toIntArray(results);

        paginate(resultIds);
        pagination.getPageFactory().call(pagination.getCurrentPageIndex());

        // The filtered pages may no longer show the selected tile, so the actions are switched
        // off.
        saveButton.setDisable(true);
        deleteButton.setDisable(true);
        chooseButton.setDisable(true);
    }

    private void paginate(int[] ids) {
        // At least one page is always reported, so an empty id list still shows one empty page
        // through the guard in the page factory.
        pages = SpriteGroup.splitIntoPages(ids, 500);
        pagination.setPageCount(pages.length == 0 ? 1 : pages.length);
    }
}
