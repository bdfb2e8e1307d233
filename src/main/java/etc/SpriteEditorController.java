/*
 * Drives a JavaFX screen for browsing and editing sprite groups in a definition cache, with two
 * storage layouts chosen by is317(): named files inside one archive of index 0, or one archive per
 * group in the sprites index. filterSprites fills the group list, and selecting a list entry calls
 * loadGroup, which draws one tile per sprite and resets the per-sprite buttons. Pressing a tile
 * records selectedSpriteIndex and enables replace, delete and dump. Each edit action reloads the
 * selected group from the cache, changes it, saves or packs, reports the outcome in an alert, and
 * then redraws the group or refreshes the list.
 */
package etc;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.image.PixelFormat;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.paint.Color;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;
import javafx.util.Callback;

import javax.imageio.ImageIO;

import unnamed.ArchiveFile;
import unnamed.ArchiveIds;
import unnamed.Archive;
import unnamed.DefinitionCache;
import unnamed.IndexedSprite;
import unnamed.InterfaceTools;
import unnamed.NameCache;
import unnamed.Sprite2;
import unnamed.SpriteGroup;
import unnamed.WindowLauncher;

public class SpriteEditorController implements Initializable {

	@FXML private ListView<Integer> spriteGroupList;

	@FXML private ScrollPane scrollPane;

	@FXML private FlowPane contentPane;

	@FXML private Button editGroupDimensions;
	@FXML private Button createGroupButton;
	@FXML private Button addButton;
	@FXML private Button replaceButton;
	@FXML private Button dumpButton;
	@FXML private Button deleteButton;
	@FXML private TextField searchField;
	@FXML private Label paletteLabel;

	@FXML private MenuItem deleteGroup;

	@FXML private MenuItem saveGroupButton;
	@FXML private Button bulkImportGroups;
	@FXML private Button bulkImportSprites;

	/**
	 * Both indices use -1 for nothing selected; several handlers return early on -1 before
	 * touching the cache.
	 */
	private int selectedGroupId = -1;
	private int selectedSpriteIndex = -1;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// With no cache loaded, the method returns before any handler or cell factory is attached,
		// so the controls stay inert.
		if (Main.controller.cache == null)
			return;

		final DefinitionCache repository = Main.controller.cache;
		// Refilters on every key release, so the group list always matches the current search
		// text.
		searchField.setOnKeyReleased($ -> filterSprites());

		// Ties the flow pane's preferred size to the scroll pane, less fixed margins, so tiles
		// wrap to the visible width.
		contentPane.prefWidthProperty().bind(scrollPane.widthProperty().subtract(19));
		contentPane.prefHeightProperty().bind(scrollPane.heightProperty().subtract(5));

		spriteGroupList.setCellFactory(new Callback<ListView<Integer>, ListCell<Integer>>() {

			@Override
			public ListCell<Integer> call(ListView<Integer> listView) {
				return new ListCell<Integer>() {

					@Override
					protected void updateItem(Integer i, boolean empty) {
						super.updateItem(i, empty);
						if (empty || i == null) {
							setText(null);
							return;
						}

                        String name;
                        // In 317 mode the label comes from the hashed-name cache for the file with
                        // this id; a null or empty lookup shows "???".
                        if (repository.is317()) {
                            ArchiveFile f = repository.getIndex(0).getArchive(4, false).getFile(i);
                            name = (name = NameCache.getName(f.name, false, f.getId())) == null || name.isEmpty() ? "???" : name;
                        } else
                            name = "Sprite group " + i;
						setText(name);
					}

				};
			}

		});

		// A null new value happens when the list is cleared or the selected item is removed, and
		// is ignored so no group is reloaded.
		spriteGroupList.getSelectionModel().selectedItemProperty().addListener((obv, oldValue, newValue) -> {
			if (newValue == null)
				return;
			selectedGroupId = newValue;
			loadGroup(Main.controller.cache.loadSpriteGroup(newValue));
		});

		createGroupButton.setOnAction($ -> {
			// In 317 mode a name is mandatory, and the default is one past the last file id; a
			// last id of 41 suggests "group_42.dat".
			final String message = repository.is317() ? "You MUST enter a name." : "If you don't want to name the new sprite group, click 'Cancel'.";
			final String defaultName = repository.is317() ? "group_" + (repository.getIndex(0).getArchive(4, false).getLastFile().getId() + 1) + ".dat" : null;

			String name = InterfaceTools.showTextInput("Enter sprite group name", message, "Enter name:", defaultName);
			// Keeps prompting in 317 mode until a non-null, non-empty name is returned; other
			// modes accept a null name.
			while (repository.is317() && (name == null || name.isEmpty()))
				name = InterfaceTools.showTextInput("Enter sprite group name", message, "Enter name:", defaultName);

			final SpriteGroup group;

			try {
				group = repository.createSpriteGroup(name, null, false);
			} catch (IllegalAccessException e) {
				InterfaceTools.showAlert(AlertType.ERROR, "Error", "Failed to add sprite", e.getMessage());
				return;
			}

			if (group == null) {
				InterfaceTools.showAlert(AlertType.ERROR, "Error", "Failed to add sprite", "We could not create a new sprite group.");
				return;
			}

			InterfaceTools.showAlert(AlertType.INFORMATION, "Success", "Group created", "A new sprite group has been"
					+ " created with success. The new id of the group is " + group.id + ".");
			// The new id is appended directly, without refiltering, so it shows even if it does
			// not match the current search text.
			spriteGroupList.getItems().add(group.id);
		});

		addButton.setOnAction($ -> {
			final FileChooser chooser = new FileChooser();
			chooser.getExtensionFilters().add(new ExtensionFilter("Images", "*.png"));
			final List<File> files = chooser.showOpenMultipleDialog(Main.stage);

			// If the chooser was canceled, ignore this action.
			if (files == null || files.isEmpty())
				return;

			// Images go into a freshly loaded copy of the selected group and are saved once after
			// the loop.
			final SpriteGroup group = repository.loadSpriteGroup(selectedGroupId);

			// The first image that fails returns from the handler before saveSpriteGroup, so none
			// of the chosen files are saved in that case.
			for (File file : files)
				try {
					group.addImage(ImageIO.read(file), false, repository.getImportOptions());
				} catch (IllegalAccessException e) {
					InterfaceTools.showAlert(AlertType.ERROR, "Error", "Failed to add a sprite",
							"File " + file.getName() + ": " + e.getMessage());
					return;
				} catch (IOException e) {
					InterfaceTools.showException(e);
					return;
				}


			if (!repository.saveSpriteGroup(group)) {
				InterfaceTools.showAlert(AlertType.ERROR, "Error", "Failed to save sprite", "The sprite you tried"
						+ " to add could not be saved.");
				return;
			}

			InterfaceTools.showAlert(AlertType.INFORMATION, "Success", "Sprites added", "Your sprites have been"
					+ " added with success.");
			loadGroup(group);
		});


		deleteButton.setOnAction($ -> {
			// Delete, replace and dump rely on a tile having been pressed, which sets the index
			// and enables these buttons.
			if (selectedSpriteIndex == -1)
				return;

			final SpriteGroup group = repository.loadSpriteGroup(selectedGroupId);
			// selectedSpriteIndex is an int, so this removes by position, not by value; the
			// palette is then rebuilt from the sprites that remain.
			group.sprites.remove(selectedSpriteIndex);
			group.buildPalette();

			if (!repository.saveSpriteGroup(group)) {
				InterfaceTools.showAlert(AlertType.ERROR, "Error", "Failed to delete sprite", "We're unable"
						+ " to delete the selected sprite.");
				return;
			}

			InterfaceTools.showAlert(AlertType.INFORMATION, "Success", "Sprite deleted", "The selected sprite"
					+ " has been deleted.");
			loadGroup(group);
		});


		replaceButton.setOnAction($ -> {
			if (selectedSpriteIndex == -1)
				return;

			// The group is loaded before the chooser opens, and nothing is written if the chooser
			// is cancelled.
			final SpriteGroup group = repository.loadSpriteGroup(selectedGroupId);

			final FileChooser chooser = new FileChooser();
			chooser.getExtensionFilters().add(new ExtensionFilter("Images", "*.png"));
			final File file = chooser.showOpenDialog(Main.stage);

			if (file == null)
				return;

			// A failed replace is reported, and nothing is saved.
			try {
				group.replaceImage(selectedSpriteIndex, ImageIO.read(file), repository.getImportOptions());
			} catch (IllegalAccessException e) {
				InterfaceTools.showAlert(AlertType.ERROR, "Error", "Failed to replace sprite", e.getMessage());
				return;
			} catch (IOException e) {
				InterfaceTools.showException(e);
				return;
			}

			if (!repository.saveSpriteGroup(group)) {
				InterfaceTools.showAlert(AlertType.ERROR, "Error", "Failed to replace sprite", "We're unable"
						+ " to replace the selected sprite.");
				return;
			}

			InterfaceTools.showAlert(AlertType.INFORMATION, "Success", "Sprite replaced", "The selected sprite"
					+ " has been replaced.");
			loadGroup(group);
		});


		dumpButton.setOnAction($ -> {
			final FileChooser chooser = new FileChooser();
			// Suggests a name built from both indices; group 12, sprite 3 gives "sprite_12_3".
			chooser.setInitialFileName("sprite_" + selectedGroupId + "_" + selectedSpriteIndex);
			chooser.getExtensionFilters().add(new ExtensionFilter("Images", "*.png"));
			final File file = chooser.showSaveDialog(Main.stage);

			if (file == null)
				return;

			final SpriteGroup group = repository.loadSpriteGroup(selectedGroupId);

			try {
				// Writes the selected sprite as a PNG without changing the cache.
				ImageIO.write(group.getSprite(selectedSpriteIndex).toImage(), "PNG", file);
			} catch (IOException e) {
				InterfaceTools.showException(e);
			}

		});

		deleteGroup.setOnAction($ -> {
			if (selectedGroupId == -1)
				return;

            final boolean updated;
            // In 317 mode the group is a file in archive 4 of index 0; otherwise it is a whole
            // archive in the sprites index.
            if (repository.is317()) {
                final Archive mediaArchive = repository.getIndex(0).getArchive(4, false);
                final int groupId = selectedGroupId;
                try {
                    boolean stored = false;
                    // Confirms the id is present before rebuilding arrays; a missing id throws,
                    // the catch only prints the trace, and pack still runs and decides the alert.
                    for (ArchiveFile file : mediaArchive.files)
                        if (file.getId() == groupId)
                            stored = true;

                    if (!stored)
                        throw new FileNotFoundException("The argued file id could not be removed as it is not stored in this archive.");

                    // Drop the group from both the id table and the file table.
                    final int[] fileIds = new int[mediaArchive.fileIds.length - 1];
                    int offset = 0;
                    for (int i = 0; i < mediaArchive.fileIds.length; i++)
                        if (mediaArchive.fileIds[i] != groupId)
                            fileIds[offset++] = mediaArchive.fileIds[i];
                    mediaArchive.fileIds = fileIds;

                    offset = 0;
                    final ArchiveFile[] remaining = new ArchiveFile[mediaArchive.files.length - 1];
                    for (int i = 0; i < mediaArchive.files.length; i++)
                        if (mediaArchive.files[i].getId() != groupId)
                            remaining[offset++] = mediaArchive.files[i];
                    mediaArchive.files = remaining;
                    // Marks the archive as changed after both tables are replaced, so the
                    // following pack writes the new contents.
                    mediaArchive.touch();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                updated = repository.getIndex(0).pack();
            } else {
                repository.getIndex(ArchiveIds.SPRITES).removeArchive(selectedGroupId);
                updated = repository.getIndex(ArchiveIds.SPRITES).pack();
            }

			if (!updated) {
				InterfaceTools.showAlert(AlertType.ERROR, "Error", "Failed to delete sprite", "We're unable"
						+ " to delete the selected sprite.");
				return;
			}

			InterfaceTools.showAlert(AlertType.INFORMATION, "Success", "Sprite group deleted", "The selected"
					+ " sprite group has been deleted.");
			// The list's selection listener chooses the group shown next, or none.
			final Integer deleted = selectedGroupId;
			// Reset before the removal so the check below can tell whether the selection listener
			// picked another group.
			selectedGroupId = -1;
			spriteGroupList.getItems().remove(deleted);
			// With none highlighted, the deleted group's tiles and actions go as well.
			if (selectedGroupId == -1) {
				contentPane.getChildren().clear();
				disableActionButtons();
				addButton.setDisable(true);
				bulkImportSprites.setDisable(true);
			}
		});

		editGroupDimensions.setOnAction($ -> {
			if (selectedGroupId == -1)
				return;

			new WindowLauncher(repository.loadSpriteGroup(selectedGroupId));
		});

		bulkImportGroups.setOnAction($ -> {
			final DirectoryChooser chooser = new DirectoryChooser();
			final File toOpen = chooser.showDialog(Main.stage);

			if (toOpen == null)
				return;

			// The filter is a case-sensitive suffix match, so a file ending in ".PNG" is not
			// picked up.
			final File[] files = toOpen.listFiles((File file) -> file.getName().endsWith(".png"));

			if (files == null || files.length == 0) {
				InterfaceTools.showAlert(AlertType.ERROR, "Error", "No sprite groups to import.", "Couldn't find any PNG files to import.");
				return;
			}

			int imported = 0;
			int failed = 0;

			try {

				final Map<Integer, SpriteGroup> groups = new HashMap<>();

				for (File file : files) {
					final BufferedImage img = ImageIO.read(file);
					final SpriteGroup group;
					// Each PNG becomes a new unnamed group; a null result counts as a failure and
					// the loop goes on to the next file.
					if ((group = repository.createSpriteGroup(null, img, false)) == null) {
						failed++;
					} else {
						// In 317 mode the new group's name is registered in the name cache, which
						// is saved only after a successful pack.
						if (repository.is317())
							NameCache.addHashedName(group.name, false);

                        // 317 groups are gathered by id and written together after the loop; other
                        // groups are encoded at once into file 0 of their own archive.
                        if (repository.is317())
                            groups.put(group.id, group);
                        else
                            repository.getIndex(ArchiveIds.SPRITES).getOrCreateArchive(group.id, -1).putFileData(0, group.encode(repository), -1);

						imported++;
					}
				}

                final boolean packed;
                if (repository.is317()) {
                    // Writes every collected group into the cache before index 0 is packed; if
                    // nothing was imported the map is empty.
                    SpriteGroup.writeGroups(repository, groups);
                    packed = repository.getIndex(0).pack();
                } else {
                    packed = repository.getIndex(ArchiveIds.SPRITES).pack();
                }
				if (!packed) {
					InterfaceTools.showAlert(AlertType.ERROR, "Error", "Failed to pack sprite groups.", "Couldn't pack sprite groups.");
					return;
				}

				if (failed > 0)
					InterfaceTools.showAlert(AlertType.WARNING, "Warning", "Sprite groups partially imported.",
							"Imported " + imported + " sprite groups and failed to import " + failed + " groups.");
				else
					InterfaceTools.showAlert(AlertType.INFORMATION, "Success", "Sprite groups imported.",
							"Imported " + imported + " sprite groups.");
				// Refreshes the group list, honouring the search text, so the imported ids appear.
				filterSprites();
                NameCache.save();
			} catch (Exception e) {
				InterfaceTools.showException(e);
			}
		});

		bulkImportSprites.setOnAction($ -> {
			final DirectoryChooser chooser = new DirectoryChooser();
			final File toOpen = chooser.showDialog(Main.stage);

			if (toOpen == null)
				return;

			final File[] files = toOpen.listFiles(file -> file.getName().endsWith(".png"));

			if (files == null || files.length == 0) {
				InterfaceTools.showAlert(AlertType.ERROR, "Error", "No sprites to import.", "Couldn't find any PNG files to import.");
				return;
			}

			int imported = 0;
			int failed = 0;

			try {
				// Unlike the add button, a bad file does not stop the import; the loop continues
				// and the group is saved once at the end.
				final SpriteGroup group = repository.loadSpriteGroup(selectedGroupId);

				for (File file : files) {
					final BufferedImage img;

					// ImageIO.read returns null for a file it cannot decode, and addImage
					// returning false is also counted as a failure.
					if ((img = ImageIO.read(file)) == null || !group.addImage(img, false, repository.getImportOptions()))
						failed++;
					else
						imported++;
				}

				if (!repository.saveSpriteGroup(group)) {
					InterfaceTools.showAlert(AlertType.ERROR, "Error", "Failed to pack sprites.", "Couldn't pack sprites.");
					return;
				}

				if (failed > 0)
					InterfaceTools.showAlert(AlertType.WARNING, "Warning", "Sprites partially imported.",
                            "Imported " + imported + " sprites and failed to import " + failed + " sprites.");
                else
                    InterfaceTools.showAlert(AlertType.INFORMATION, "Success", "Sprites imported.",
							"Imported all " + imported + " sprites.");

                loadGroup(group);
            } catch (Exception e) {
                InterfaceTools.showException(e);
            }
		});

		saveGroupButton.setOnAction($ -> {
			if (selectedGroupId == -1)
				return;

			final SpriteGroup group = repository.loadSpriteGroup(selectedGroupId);

			final DirectoryChooser chooser = new DirectoryChooser();
			final File toSave = chooser.showDialog(Main.stage);

			if (toSave == null)
				return;

			try {
				int sId = 0;

				// sId advances for every sprite, including skipped ones, so file names keep the
				// sprite's index; if sprite 2 yields no image, the files are _0, _1 and _3.
				for (Sprite2 s : group.sprites) {
					final BufferedImage img;

					if ((img = s.toImage()) == null) {
						sId++;
						continue;
					}

					// Files are named sprite_<group>_<index>.png inside the chosen folder, and an
					// existing file with that name is overwritten.
					ImageIO.write(img, "PNG", new File(toSave.getPath() + "/sprite_" + group.id + "_" + sId++ + ".png"));
				}

				InterfaceTools.showAlert(AlertType.INFORMATION, "Success", "Sprites dumped.", "Saved sprite group " + group.id + ".");
			} catch (IOException e) {
				InterfaceTools.showException(e);
			}
		});

	}

	/**
	 * A null group leaves the current tiles and buttons unchanged.
	 */
	private void loadGroup(SpriteGroup group) {

		if (group == null)
			return;

		final List<Sprite2> sprites = group.sprites;

		contentPane.getChildren().clear();

		for (int i = 0; i < sprites.size(); i++) {
			// A final copy of the loop index is needed for the lambdas below, which record it and
			// open the editor with it.
			final int sId = i;

			final Sprite2 sprite = sprites.get(sId);

			final int sW = sprite.getWidth();
			final int sH = sprite.getHeight();

			final Canvas node = new Canvas();
			// The tile canvas is capped at 64 pixels each way; a 100x40 sprite gets a 64x40 canvas
			// while the full sprite width and height are passed to setPixels.
			node.setWidth(sW > 64 ? 64 : sW);
			node.setHeight(sH > 64 ? 64 : sH);
			node.getGraphicsContext2D().getPixelWriter().setPixels(0, 0, sW, sH, PixelFormat.getIntArgbInstance(),
					sprite.getPixels(), 0, sW);

			final BorderPane pane = new BorderPane(node);
			pane.setPrefWidth(64);
			pane.setPrefHeight(64);
			pane.setPadding(new Insets(5));

			pane.setOnMousePressed($ -> {
				// Clears the highlight on every tile before marking this one; the cast assumes the
				// flow pane holds only the BorderPane tiles added here.
				for (Node n : contentPane.getChildren()) {
					final BorderPane p = (BorderPane) n;
					p.setBackground(new Background(new BackgroundFill(Color.TRANSPARENT, null, null)));
				}

				pane.setBackground(new Background(new BackgroundFill(Color.LIGHTGRAY, null, null)));
				selectedSpriteIndex = sId;

				replaceButton.setDisable(false);
				deleteButton.setDisable(false);
				dumpButton.setDisable(false);
			});

			final Label rLabel = new Label(String.valueOf(sId));
			rLabel.setAlignment(Pos.CENTER);
			rLabel.setPrefWidth(64);
			pane.setBottom(rLabel);

			pane.setUserData(sId);

			// A primary double-click opens an editor window for this sprite, using a group
			// reloaded from the cache by the current group id.
			pane.setOnMouseClicked($ -> {
				if ($.getButton() == MouseButton.PRIMARY && $.getClickCount() == 2)
					new WindowLauncher(selectedGroupId, sId, Main.controller.cache.loadSpriteGroup(selectedGroupId).getSprite(sId), contentPane.getScene().getWindow());
			});

			contentPane.getChildren().add(pane);
		}

		// The per-sprite buttons stay disabled because the redraw clears the sprite selection,
		// below.
		disableActionButtons();

		// An empty group has no palette yet; non-indexed sprites have an unknown one.
		final SpriteGroup current = Main.controller.cache.loadSpriteGroup(selectedGroupId);
		int paletteSize = 0;
		if (!current.sprites.isEmpty()) {
			final Sprite2 first = current.sprites.get(0);
			// A palette length of -1 marks a non-indexed first sprite; an empty group keeps the
			// value 0.
			paletteSize = first instanceof IndexedSprite ? ((IndexedSprite) first).palette.length : -1;
		}

		if (paletteSize == -1) {
			paletteLabel.setText("Palette length: unknown");
			paletteLabel.setTextFill(Color.LIGHTGRAY);
		} else {
			final Color color;

			// The colour rises with fill; 130 entries show orange, 200 orange-red, and 256 or more
			// red.
			if (paletteSize >= 256)
				color = Color.RED;
			else if (paletteSize >= 192)
				color = Color.ORANGERED;
			else if (paletteSize >= 128)
				color = Color.ORANGE;
			else
				color = Color.GREEN;

			paletteLabel.setText("Palette length: " + paletteSize + "/256");
			paletteLabel.setTextFill(color);
		}

		// Adding is disabled for RGB groups, while bulk sprite import and dimension editing are
		// enabled for any loaded group.
		addButton.setDisable(group.isRgb());
		editGroupDimensions.setDisable(false);
		bulkImportSprites.setDisable(false);
		selectedSpriteIndex = -1;
	}

	public final void filterSprites() {
		final DefinitionCache repository = Main.controller.cache;
		final int[] archiveIds;

        if (repository.is317()) {
            final Archive mediaArchive = repository.getIndex(0).getArchive(4, false);
            final int[] fileIds = mediaArchive.fileIds;
            int fId = 0;
            // The list is one shorter than the file table because the index file is skipped; other
            // files are taken as group ids.
            archiveIds = new int[fileIds.length - 1];
            // Every file except the index itself is a sprite group.
            for (int id : fileIds)
                if (id != mediaArchive.getFileByName("index.dat").getId())
                    archiveIds[fId++] = id;
        } else {
            archiveIds = repository.getIndex(ArchiveIds.SPRITES).getArchiveIds();
        }

		String search;
		// An empty search shows every group and re-enables group creation.
		if ((search = this.searchField.getText()).isEmpty()) {
			populateGroupList(archiveIds);
			this.createGroupButton.setDisable(false);
			return;
		}

		this.createGroupButton.setDisable(true);

		List<Integer> filled = new ArrayList<>();
		// Matching is a substring test on the decimal id, so "12" matches 12, 112 and 120.
		for (int id : archiveIds)
			if (String.valueOf(id).contains(search))
				filled.add(id);

		populateGroupList(SpriteGroup.toIntArray(filled));
		// The filtered list may no longer contain the shown group, so the per-sprite actions are
		// switched off.
		disableActionButtons();
	}

	private void populateGroupList(int[] ids) {
		// Clearing the items can clear the selection, which the selection listener ignores because
		// the new value is null.
		spriteGroupList.getItems().clear();
		for (int id : ids)
			spriteGroupList.getItems().add(id);
	}

	private void disableActionButtons() {
		replaceButton.setDisable(true);
		deleteButton.setDisable(true);
		dumpButton.setDisable(true);
	}

}
