package unnamed;

import etc.Main;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.List;

/**
 * A utility class used to pack interface data into a given cache.
 */
public final class InterfaceExporter {
 
  private int loaderType;
  
  public InterfaceDefinition interfaceData;
  
  public SpriteGroup[] spriteGroups;
  
  private ArrayConverter[] models;

  public InterfaceExporter(int loaderType, InterfaceDefinition interfaceData, SpriteGroup[] spriteGroups,
      ArrayConverter[] models) {
    this.loaderType = loaderType;
    this.interfaceData = interfaceData;
    this.spriteGroups = spriteGroups;
    this.models = models;
  }

  public final boolean packAssets(DefinitionCache repository, ProgressListener progressListener) {
    // Progress for assets covers the first half (0 to 0.5); packInterface reports from 0.5 upward.
    int assetCount = spriteGroups.length + models.length;
    int assetsLoaded = 0;
    try {
      /*
       * Import sprites.
       */
      for (SpriteGroup spriteGroup : spriteGroups) {
        if (progressListener != null) {
          progressListener.onProgress((double) assetsLoaded++ / assetCount * 0.5,
              "Preparing sprite " + (spriteGroup.name == null ? spriteGroup.id :
                "\"" + spriteGroup.name.substring(0, spriteGroup.name.indexOf(",")) + "\"") + "...");
        }
        
        Object spriteIdentifier;
        /*
         * Reuse an identical sprite if the repository already contains one.
         */
        if ((spriteIdentifier = findExistingSprite(repository, spriteGroup)) == null) {
          BufferedImage spriteImage;
          // An id of 0 marks a name that carries a frame index after its last comma; only loader
          // type 0 picks that frame, others use frame 0.
          if (spriteGroup.id == 0 && loaderType == 0) {
            String name = spriteGroup.name;
            int loc = name.lastIndexOf(",");
            int frame = Integer.parseInt(name.substring(loc + 1));
            spriteImage = spriteGroup.getSprite(frame).toImage();
          } else {
            spriteImage = spriteGroup.getSprite(0).toImage();
          }
          
          if (repository.is317()) {
            /*
             * File system.
             */
            SpriteGroup newSpriteGroup = repository.createSpriteGroup(null, spriteImage, false);
            // The new group holds the chosen image alone, as its frame 0.
            int frame = 0;
            // File-system identifiers take the form "name,frame" with the ".dat" suffix removed.
            spriteIdentifier = newSpriteGroup.name.replace(".dat", "") + "," + frame;
          } else {
            /*
             * Cache.
             */
            spriteIdentifier = repository.createSpriteGroup(null, spriteImage, spriteGroup.isRgb()).id;
          }
        }

        // Cache repositories yield Integer ids and file systems yield String names, so exactly one
        // branch applies.
        if (spriteIdentifier instanceof Integer) {
          int newId = (Integer) spriteIdentifier;
          if (newId != spriteGroup.id) {
            if (spriteGroup.name == null) {
              interfaceData.replaceSpriteId(spriteGroup.id, newId);
            } else {
              interfaceData.replaceSpriteIdByName(spriteGroup.name, newId);
            }
          }
        } else if (spriteIdentifier instanceof String) {
          String name = (String) spriteIdentifier;
          if (!name.equals(spriteGroup.name)) {
            if (spriteGroup.name == null) {
              interfaceData.setSpriteById(repository, spriteGroup.id, name);
            } else {
              interfaceData.setSpriteByName(repository, spriteGroup.name, name);
            }
          }
        }
      }
      
      /*
       * Import models.
       */
      for (ArrayConverter model : models) {
        if (progressListener != null) {
          progressListener.onProgress((double) assetsLoaded++ / assetCount * 0.5, "Preparing model " + model.id + "...");
        }
        
        int newId;
        // -1 means no archive held identical bytes, so a new archive is created in index 1 or 7.
        if ((newId = findExistingModel(repository, model)) == -1) {
          // Model doesn't already exist - write to cache/file system.
          Archive archive = repository.getIndex(
              repository.is317() ? 1 : 7).getNewArchive();
          archive.putFile(null, model.data);
          newId = archive.getId();
        }
        // References are rewritten only when the stored id differs from the one the model had.
        if (newId != model.id) {
          interfaceData.replaceModelId(model.id, newId);
        }
      }

      return true;
    } catch (Throwable t) {
      t.printStackTrace();
    }
    return false;
  }
  
  /**
   *  Writes a GI to the specified cache.
   *  @return if the write process was successful or not.
   */
  public final boolean packInterface(DefinitionCache repository, ProgressListener progressListener) {
    try {
      int writtenComponentCount = 0;
      
      int componentCount = interfaceData.getAllComponents().size();
      if (progressListener != null) {
        progressListener.onProgress(.5 + (double) writtenComponentCount / componentCount * 0.3,
            "Creating interface " + interfaceData.getId() + "...");
      }
      
      /*
       * File system.
       */
      if (repository.is317()) {
        InterfaceManager interfaceManager = Main.controller.interfaceGroup;
        GameInterface existingInterface = (GameInterface) interfaceManager.getInterface(interfaceData.getId());

        /*
         * The data for this interface will be uncompressed - repack the definition sets
         * (in this case, all of the components) into a single root.
         */
        List<Component> currentRoots = existingInterface.roots;
        // A GameInterface replaces every existing root with its first root; other definitions are
        // appended under the existing first root and renumbered.
        if (interfaceData instanceof GameInterface) {
          currentRoots.clear();
          currentRoots.add(new Component(interfaceData.roots.get(0)));
        } else {
          Component currentRoot = currentRoots.get(0);
          for (Component root : interfaceData.roots) {
            currentRoot.children.add(new Component(root));
          }
          currentRoot.assignIds(currentRoot.getId(), false);
          existingInterface.decode();
        }
        
        if (progressListener != null) {
          progressListener.onProgress(.8, "Writing components...");
        }
        // The interface manager is refreshed both before and after writing, around the write to
        // the repository.
        interfaceManager.refresh();
        interfaceManager.save(repository);
        interfaceManager.refresh();
        
        if (progressListener != null) {
          progressListener.onProgress(.99, "Updating indices...");
        }
        if (repository.getIndex(0).pack() &&
            repository.getIndex(1).pack()) {
          return true;
        }
        return false;
      }
      
      /*
       * Cache: open the archive the interface data will be written to.
       */
      ArchiveIndex index = repository.getIndex(
          ArchiveIds.workingIndex);
      
      Archive archive = index.getOrCreateArchive(interfaceData.getId(), -1);
      // The archive is emptied first so components removed from the interface do not remain.
      archive.clearFiles();
      
      /*
       * Clear all component data for decoded GIs.
       */
      if (interfaceData instanceof GameInterface) {
        ((GameInterface) interfaceData).encode();
      }
      
      /*
       * Write all components to the cache.
       */
      for (Component component : interfaceData.getAllComponents()) {
        archive.putFileData(component.getId(), repository.definitionLoader.encode(repository, component.definition), -1);
        
        if (progressListener != null) {
          // The counter goes up after each component is written, filling 0.5 to 0.8.
          progressListener.onProgress(.5 + (double) writtenComponentCount++ / componentCount * 0.3,
              "Writing component " + component.getId() + "...");
        }
      }
      if (progressListener != null) {
        progressListener.onProgress(.99, "Updating indices...");
      }
      // Short-circuit: later indices are not written once an earlier write fails.
      if (index.pack()
          && repository.getIndex(ArchiveIds.SPRITES).pack()
          && repository.getIndex( 7).pack()) {
        return true;
      }
    } catch (Throwable t) {
      t.printStackTrace();
    }
    return false;
  }

  /**
   *  Finds a sprite archive that matches the provided sprite group based on
   *  the pixels of the group's selected sprite (the named frame, or the first one). Returns a
   *  String representation for file system caches, and an Integer for normal caches.
   *  @return the file id of the existing sprite archive, or null if this sprite didn't already exist.
   */
  private static Object findExistingSprite(DefinitionCache repository, SpriteGroup spriteGroup) {
    int[] pixelData;
    String name = spriteGroup.name;
    // The frame comes from the text after the last comma in the name, e.g. "icons,3" selects frame
    // 3.
    if (spriteGroup.name != null) {
      int loc = name.lastIndexOf(",");
      int frame = Integer.parseInt(name.substring(loc + 1));
      pixelData = spriteGroup.getSprite(frame).getPixels();
    } else {
      pixelData = spriteGroup.getSprite(0).getPixels();
    }

    /*
     * File system.
     */
    if (repository.is317()) {
      for (int fileId : repository.getIndex(0).getArchive(4, false).fileIds) {
        SpriteGroup candidate = repository.loadSpriteGroup(fileId);
        // The index file itself is skipped, as it is not a sprite group, and so is a group whose
        // name is unknown, since components name the groups they use.
        if (candidate.name == null || candidate.name.equals("index.dat")) {
          continue;
        }
        List<Sprite2> sprites = candidate.sprites;
        for (int i = 0; i < sprites.size(); i++) {
          Sprite2 sprite = sprites.get(i);
          if (Arrays.equals(pixelData, sprite.getPixels())) {
            // Returns the matching frame index, so any frame of a stored group can match.
            return candidate.name.replace(".dat", "") + "," + i;
          }
        }
      }
    } else {

      /*
       * Cache.
       */
      for (int fileId : repository.getIndex(ArchiveIds.SPRITES).getArchiveIds()) {
        SpriteGroup candidate = repository.loadSpriteGroup(fileId);
        // Cache sprite groups are compared only by their first frame.
        Sprite2 sprite = candidate.getSprite(0);
        if (sprite == null) {
          continue;
        }
        if (Arrays.equals(pixelData, sprite.getPixels())) {
          return fileId;
        }
      }
    }
    return null;
  }
  
  /**
   * Finds a model archive that matches the provided model based on uncompressed archive content.
   * @return the id of the matching archive, or -1 if none matches.
   */
  private static int findExistingModel(DefinitionCache repository, ArrayConverter model) {
    ArchiveIndex index = repository.getIndex(repository.is317() ? 1 : 7);
    // All archives are loaded first so the comparison sees full file data.
    index.load();
    for (Archive archive : index.getArchives()) {
      // Only file 0 of each archive is compared against the model bytes.
      ArchiveFile file = archive.getFile(0);
      if (file != null) {
        byte[] data = file.data;
        if (data == null) {
          continue;
        }
        if (Arrays.equals(model.data, data)) {
          return archive.getId();
        }
      }
    }
    return -1;
  }

}
