package unnamed;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * An open cache directory: the data file, the idx file of every index and, in a JS5 cache, the
 * reference tables of idx255. A 317 cache has main_file_cache.dat and idx0 upwards; a JS5 cache has
 * main_file_cache.dat2 and idx255. Both store groups as chains of 520-byte sectors in the data file,
 * found through 6-byte idx entries (size, first sector).
 */
public class ArchiveSource {

    private static final int SECTOR_SIZE = 520;

    static final int REFERENCE_INDEX = 255;

    public boolean closed;

    protected final CacheMode mode;

    private final boolean classic;

    private final RandomAccessFile dataFile;

    final RandomAccessFile referenceFile;

    private final ArchiveIndex[] indices;

    /**
     * Opens the cache in the directory and reads the table of every index.
     *
     * @param path     the directory, with or without a trailing separator.
     * @param mode     whether packed groups keep their file data.
     * @param listener told of each index read; may be null.
     * @throws FileNotFoundException when the directory holds no cache.
     */
    public ArchiveSource(String path, CacheMode mode, ProgressListener listener) throws IOException {
        this.mode = mode;
        File directory = new File(path);
        File reference = new File(directory, "main_file_cache.idx" + REFERENCE_INDEX);
        // Whether idx255 exists decides between a JS5 cache and a 317 cache.
        classic = !reference.isFile();
        File data = new File(directory, classic ? "main_file_cache.dat" : "main_file_cache.dat2");
        if (!data.isFile()) {
            throw new FileNotFoundException("No cache found in " + directory);
        }
        dataFile = new RandomAccessFile(data, "rw");
        referenceFile = classic ? null : new RandomAccessFile(reference, "rw");
        int count = 0;
        if (classic) {
            // 317 stores are counted from idx0 up to the first missing idx file, so a gap ends the
            // count.
            while (new File(directory, "main_file_cache.idx" + count).isFile()) {
                count++;
            }
        } else {
            // Each index has one 6-byte entry in idx255.
            count = (int) (referenceFile.length() / 6);
        }
        indices = new ArchiveIndex[count];
        for (int id = 0; id < count; id++) {
            if (listener != null) {
                listener.onProgress((double) id / count, "Loading index " + id + "...");
            }
            File file = new File(directory, "main_file_cache.idx" + id);
            IndexEntry table = classic ? null : read(referenceFile, REFERENCE_INDEX, id);
            // An index whose idx file or reference table is missing stays null, and getIndex then
            // returns null.
            if (file.isFile() && (classic || table != null)) {
                indices[id] = new ArchiveIndex(this, id, new RandomAccessFile(file, "rw"), table);
            }
        }
        if (listener != null) {
            listener.onProgress(1, "Loaded " + count + " indices.");
        }
    }

    /**
     * @return the index, or null when the cache has no such index.
     */
    public ArchiveIndex getIndex(int id) {
        return id >= 0 && id < indices.length ? indices[id] : null;
    }

    public boolean is317() {
        return classic;
    }

    /**
     * A JS5 cache is taken for the OSRS flavour when it has at most 23 indices and the reference
     * table of its config index 2 has a revision of 300 or more.
     */
    public boolean isOsrs() {
        return !classic && indices.length <= 23 && getIndex(2) != null && getIndex(2).getRevision() >= 300;
    }

    /**
     * Reference tables of caches with more than 39 indices use the extended layout.
     */
    public boolean hasExtendedHeaders() {
        return !classic && indices.length > 39;
    }

    /**
     * Closes the cache's files; a failure is only printed.
     */
    public void close() {
        closed = true;
        try {
            for (ArchiveIndex index : indices) {
                if (index != null) {
                    index.file.close();
                }
            }
            if (referenceFile != null) {
                referenceFile.close();
            }
            dataFile.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the sector chain of one group.
     *
     * @param indexFile the idx file that holds the group's entry.
     * @param indexByte the index byte each sector of the chain carries.
     * @return the entry with the group's bytes, or null when the entry is empty or absent.
     * @throws IOException when a sector of the chain belongs to something else.
     */
    synchronized IndexEntry read(RandomAccessFile indexFile, int indexByte, int id) throws IOException {
        // An entry past the end of the idx file is absent.
        if (indexFile.length() < id * 6L + 6) {
            return null;
        }
        byte[] pointer = new byte[6];
        indexFile.seek(id * 6L);
        indexFile.readFully(pointer);
        ByteReader reader = new ByteReader(pointer);
        int size = reader.readMedium();
        int sector = reader.readMedium();
        // A size or first sector of 0 marks an empty entry.
        if (size <= 0 || sector <= 0) {
            return null;
        }
        // Ids above 0xFFFF need a 4-byte id in the sector header, giving a 10-byte header instead
        // of 8. Each sector then carries 510 or 512 bytes of data, so 1000 bytes with 8-byte
        // headers span sectors of 512 and 488 bytes.
        IndexEntry entry = new IndexEntry(id > 0xFFFF ? 1 : 0, size, sector, id, indexByte);
        int headerSize = entry.type == 0 ? 8 : 10;
        byte[] buffer = new byte[SECTOR_SIZE];
        for (int done = 0, chunk = 0; done < size; chunk++) {
            // Sector 0 is never used, and a sector at or past the end of the data file means the
            // chain is broken.
            if (entry.position <= 0 || entry.position * (long) SECTOR_SIZE >= dataFile.length()) {
                throw new IOException("The sectors of group " + id + " leave the data file.");
            }
            int amount = Math.min(size - done, SECTOR_SIZE - headerSize);
            dataFile.seek(entry.position * (long) SECTOR_SIZE);
            // Only the header and the bytes in use are read, because the last sector in the file
            // may be short.
            dataFile.readFully(buffer, 0, headerSize + amount);
            entry.decode(new ByteReader(buffer));
            // Every sector must name this group, the expected chunk number and the index, so a
            // chain never runs on into another group's data.
            if (entry.id != id || entry.chunk != chunk || entry.index != indexByte) {
                throw new IOException("Sector " + entry.position + " does not belong to group " + id + ".");
            }
            System.arraycopy(buffer, headerSize, entry.data, done, amount);
            done += amount;
            entry.position = entry.nextSector;
        }
        return entry;
    }

    /**
     * Writes one group over its old sector chain, going on at the end of the data file where the
     * old chain ends, then points its idx entry at the chain.
     */
    synchronized void write(RandomAccessFile indexFile, int indexByte, int id, byte[] data) throws IOException {
        IndexEntry entry = new IndexEntry(id > 0xFFFF ? 1 : 0, 0, 0, id, indexByte);
        int headerSize = entry.type == 0 ? 8 : 10;
        if (indexFile.length() >= id * 6L + 6) {
            byte[] pointer = new byte[6];
            indexFile.seek(id * 6L);
            indexFile.readFully(pointer);
            ByteReader reader = new ByteReader(pointer);
            reader.readMedium();
            entry.position = reader.readMedium();
        }
        // With no old chain, or one starting past the file's end, the whole group goes at the end
        // of the data file.
        boolean extending = entry.position <= 0 || entry.position * (long) SECTOR_SIZE >= dataFile.length();
        int first = extending ? endSector() : entry.position;
        int sector = first;
        byte[] header = new byte[headerSize];
        int done = 0;
        // The chunk == 0 test writes at least one sector even for empty data, so the entry always
        // points at a written sector.
        for (int chunk = 0; chunk == 0 || done < data.length; chunk++) {
            int amount = Math.min(data.length - done, SECTOR_SIZE - headerSize);
            int next = 0;
            // A next sector is chosen only while data remains; the last sector's next stays 0.
            if (done + amount < data.length) {
                if (!extending) {
                    dataFile.seek(sector * (long) SECTOR_SIZE);
                    dataFile.readFully(header);
                    IndexEntry previous = new IndexEntry(entry.type, 0, 0);
                    previous.decode(new ByteReader(header));
                    // The old chain is followed only while its headers still name this group and
                    // chunk and point inside the file. Once it breaks, extending never turns false
                    // again, so the rest goes at the end.
                    extending = previous.id != id || previous.chunk != chunk || previous.index != indexByte
                            || previous.nextSector <= 0 || previous.nextSector * (long) SECTOR_SIZE >= dataFile.length();
                    next = previous.nextSector;
                }
                if (extending) {
                    // When the current sector is itself the end of the file it is not written yet,
                    // so endSector equals it; sector + 1 keeps the chain from pointing back at
                    // itself.
                    next = Math.max(endSector(), sector + 1);
                }
            }
            entry.chunk = chunk;
            entry.nextSector = next;
            dataFile.seek(sector * (long) SECTOR_SIZE);
            dataFile.write(entry.encode(new ByteWriter(headerSize)));
            dataFile.write(data, done, amount);
            done += amount;
            sector = next;
        }
        // The idx entry is written only after the whole chain.
        ByteWriter pointer = new ByteWriter(6);
        pointer.writeMedium(data.length);
        pointer.writeMedium(first);
        indexFile.seek(id * 6L);
        indexFile.write(pointer.toByteArray());
    }

    private int endSector() throws IOException {
        // Rounds a partial last sector up and never gives sector 0: a 1041-byte file ends at
        // sector 3, and an empty one at sector 1.
        return (int) Math.max(1, (dataFile.length() + SECTOR_SIZE - 1) / SECTOR_SIZE);
    }
}
