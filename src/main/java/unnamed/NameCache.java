/*
 * Keeps three static tables, recent cache directory paths (at most ten, newest first), names keyed
 * by their NameHash.hash value, and component names keyed by parent interface and component id,
 * and stores them in ./recent_paths.dat. load fills the tables from that file and should come
 * first, since every add rewrites the whole file from memory. The file holds an unsigned byte
 * count of UTF paths, an unsigned short count of int-hash and UTF pairs, then an unsigned short
 * count of long-key and UTF pairs, and the last two sections may be absent. A reset merges in the
 * names listed in the bundled 317_hash_names.txt resource.
 */
package unnamed;

import etc.Main;
import javafx.application.Platform;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class NameCache {

    /**
     * The recent paths of selected cache directories.
     */
    private static LinkedList<String> recentPaths = new LinkedList<>();

    /**
     * A map of name hashes to names.
     */
    private static final Map<Integer, String> hashedNames = new HashMap<>();

    /**
     * The loaded component names.
     */
    private static final Map<Long, String> componentNames = new HashMap<>();


    /**
     * Adds a recent path to the file.
     */
    public static void addRecentPath(String path) {
        // A path already in the list stays where it is rather than moving to the front.
        if (recentPaths.contains(path))
            return;

        // Dropping the oldest path keeps at most ten, which also fits the single byte the file
        // uses for the count.
        if (recentPaths.size() >= 10)
            recentPaths.removeLast();

        recentPaths.addFirst(path);
        writeFile(false);

        // Update the menu items on the FX thread, since the caches are loaded on a worker thread
        Platform.runLater(Main.controller::refreshRecentMenu);
    }

    /**
     * Adds a name to the hashed names, optionally writing the file.
     */
    public static void addHashedName(String name, boolean save) {
        if (name == null || name.isEmpty()) {
            return;
        }

        int realHash = NameHash.hash(name);

        // The first name stored for a hash wins; a later name with the same hash is ignored and
        // nothing is written.
        if (hashedNames.containsKey(realHash)) {
            return;
        }

        hashedNames.put(realHash, name);
        if (save) {
            writeFile(false);
        }
    }

    /**
     * Adds a component name to the list.
     */
    public static void addComponentName(int parentId, int id, String name) {
        if (name != null && !name.isEmpty()) {
            // The key is parentId shifted left 16 bits plus id, e.g. parent 3 and id 5 give
            // 3*65536+5 = 196613; getComponentName builds the same key.
            long updatedId = (parentId << 16) + id;
            componentNames.put(updatedId, name);

            writeFile(false);
        }
    }

    /**
     * Loads the recent paths and names from the file.
     */
    public static void load() {
        // On a read error the catch resets the file from memory with the bundled names merged in,
        // and the loop reads it again.
        while (true) {
            File file = new File("./recent_paths.dat");
            RandomAccessFile raf = null;
            try {
                // With no file the bundled names are merged in and an empty file is created;
                // writeFile returns before writing to a new file, so content first appears on a
                // later save.
                if (!file.exists()) {
                    writeFile(true);
                    return;
                }

                recentPaths.clear();
                hashedNames.clear();

                raf = new RandomAccessFile(file, "r");
                int recentPathSize = raf.readUnsignedByte();

                for (int i = 0; i < recentPathSize; i++) {
                    recentPaths.add(raf.readUTF());
                }

                // A file ending after the paths gets the bundled names merged in and is rewritten;
                // one ending after the hash names is rewritten by save, which adds the component
                // section.
                if (raf.getFilePointer() == raf.length()) {
                    writeFile(true);
                } else {
                    int count = raf.readUnsignedShort();

                    for (int index = 0; index < count; index++) {
                        int hash = raf.readInt();
                        String name = raf.readUTF();

                        hashedNames.put(hash, name);
                    }

                    if (raf.getFilePointer() == raf.length()) {
                        save();
                    } else {
                        count = raf.readUnsignedShort();

                        for (int index = 0; index < count; index++) {
                            long hash = raf.readLong();
                            String name = raf.readUTF();

                            componentNames.put(hash, name);
                        }
                    }

                }
                raf.close();
                return;
            } catch (IOException ex) {
                try {
                    if (raf != null)
                        raf.close();
                } catch (IOException closing) {
                }
                writeFile(true);
            }
        }
    }

    /**
     * Writes the file to the disk.
     */
    public static void save() {
        writeFile(false);
    }


    private static void writeFile(boolean reset) {
        // reset merges every bundled name into hashedNames, replacing entries with the same hash;
        // failures there are printed and the file is still written.
        if (reset) {
            try {
                List<String> names = SpriteGroup.readResourceLines("317_hash_names.txt");
                if (names == null)
                    throw new IllegalStateException("No 317 hash names found to load.");
                for (String name : names) {
                    if (name == null || name.isEmpty()) {
                        continue;
                    }

                    // A line "name:hash" uses the given decimal hash, e.g. "a.dat:42" stores 42
                    // for "a.dat"; any other line is hashed with NameHash.hash.
                    String[] data = name.split(":");
                    if (data.length > 1) {
                        int hash = Integer.parseInt(data[1]);
                        name = data[0];
                        hashedNames.put(hash, name);
                    } else {
                        int hash = NameHash.hash(name);
                        hashedNames.put(hash, name);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        File file = new File("./recent_paths.dat");
        try {
            if (!file.exists()) {
                file.createNewFile();
                return;
            }

            // Every section is written in full from the in-memory tables, starting at the
            // beginning of the file.
            RandomAccessFile raf = new RandomAccessFile(file, "rw");
            raf.writeByte(recentPaths.size());

            for (String path : recentPaths) {
                raf.writeUTF(path);
            }

            raf.writeShort(hashedNames.size());
            for (int hash : hashedNames.keySet()) {
                raf.writeInt(hash);
                raf.writeUTF(hashedNames.get(hash));
            }

            raf.writeShort(componentNames.size());
            for (long hash : componentNames.keySet()) {
                raf.writeLong(hash);
                raf.writeUTF(componentNames.get(hash));
            }

            raf.close();
        } catch (IOException ex) {
            InterfaceTools.showException(ex);
        }
    }

    /**
     * Gets the name by a hash.
     *
     * @param hash The hash.
     * @param trim TRUE if the ".dat" extension should be removed.
     * @return The name.
     */
    public static String getName(int hash, boolean trim, int id) {
        // An unknown hash falls back to "group_<id>.dat" when that name hashes to the same value,
        // otherwise the text "null" is returned; trim removes every ".dat", e.g. "group_7.dat"
        // becomes "group_7".
        String name = hashedNames.get(hash);

        if (name == null) {
            name = "group_" + id + ".dat";
            if (hash != NameHash.hash(name))
                name = null;
        }

        if (name == null) {
            return "null";
        } else if (trim) {
            return name.replace(".dat", "");
        }
        return name;
    }

    /**
     * Gets a cached component name by interface and id.
     *
     * @param parentId Parent interface.
     * @param id       Component ID.
     * @return The name.
     */
    public static String getComponentName(int parentId, int id) {
        long updatedId = (parentId << 16) + id;
        return componentNames.get(updatedId);
    }

    /**
     * Gets the most recently opened paths.
     * @return The paths.
     */
    public static List<String> getRecentPaths() {
        // Callers get the stored list itself, so changes they make alter the recent paths.
        return recentPaths;
    }
}
