/*
 * Holds one archive's table of files, keyed by id, and moves their data between a packed byte
 * buffer and per-file arrays. readFiles splits a buffer whose trailing table gives a chunk count
 * and per-file size deltas. writeFiles packs the data back as a single chunk with the same kind of
 * trailer. putFile and putFileData add or replace files, and touch keeps fileIds and files sorted
 * by id in step, raises the revision and sets dirty. Name hashes use NameHash.hash for
 * CompressedFileGroup instances and the lowercase String.hashCode otherwise.
 */
package unnamed;

import java.util.Arrays;
import java.util.Comparator;

public class Archive {
    private final int id;
    public int nameHash;
    /**
     * Always 64 bytes; CacheIndex.read fills it only when the table carries digests, and
     * CacheIndex.write writes it back unchanged.
     */
    public byte[] digest = new byte[64];
    public int crc;
    public int revision;
    public int[] fileIds;
    public ArchiveFile[] files;
    protected boolean loaded;
    /**
     * Set by touch and clearFiles; no method in this class clears it.
     */
    public boolean dirty;
    /**
     * Marks an archive with no stored data to load, so CacheIndex.getArchive returns it as is
     * instead of reading the library.
     */
    public boolean fresh;
    public int uncompressedCrc;
    public int compressedSize;
    public int uncompressedSize;

    public Archive(int id) {
        this.id = id;
    }

    public Archive(int id, int name) {
        this.id = id;
        this.nameHash = name;
    }

    /**
     * Needs fileIds sized and files filled with one ArchiveFile per id, as CacheIndex.read leaves
     * them. With one file the whole buffer becomes its data. Otherwise the buffer ends with a
     * chunk-count byte, preceded by chunks times files four-byte ints. Always returns true and
     * sets loaded.
     */
    public boolean readFiles(ByteReader inputStream) {

        if (fileIds.length == 1) {
            files[0].data = inputStream.getBuffer();
        } else {
            int offsetPosition = inputStream.getBuffer().length;
            int amtOfChunks = inputStream.getBuffer()[--offsetPosition] & 0xFF;
            // Example: 2 files in 1 chunk with deltas 3 and 2 in a 17-byte buffer. The count is at
            // byte 16, the table starts at 16 - 1*8 = 8, and data fills bytes 0 to 7.
            offsetPosition -= amtOfChunks * (fileIds.length << 2);
            int[] filesSize = new int[fileIds.length];
            inputStream.setPosition(offsetPosition);
            // Within a chunk each int is a delta from the previous file's size in that chunk, so
            // deltas 3 and 2 give sizes 3 and 5. This first pass only totals each file's size
            // across chunks.
            for (int i = 0; i < amtOfChunks; i++) {
                int off = 0;
                for (int j = 0; j < fileIds.length; j++) {
                    off += inputStream.readInt();
                    filesSize[j] += off;
                }
            }
            byte[][] filesData = new byte[fileIds.length][];
            for (int i = 0; i < fileIds.length; i++) {
                filesData[i] = new byte[filesSize[i]];
                filesSize[i] = 0;
            }
            // The second pass rereads the same table and copies data in order from the start of
            // the buffer, appending to each file's array. filesSize now serves as each file's
            // write offset.
            inputStream.setPosition(offsetPosition);
            int off = 0;
            for (int i = 0; i < amtOfChunks; i++) {
                int chunkSize = 0;
                for (int j = 0; j < fileIds.length; j++) {
                    chunkSize += inputStream.readInt();
                    System.arraycopy(inputStream.getBuffer(), off, filesData[j], filesSize[j], chunkSize);
                    off += chunkSize;
                    filesSize[j] += chunkSize;
                }
            }
            // Assigns by id, so each fileIds entry needs a matching file.
            for (int i = 0; i < fileIds.length; i++) {
                ArchiveFile file = getFile(fileIds[i]);
                file.data = filesData[i];
            }
        }

        loaded = true;
        return true;
    }

    /**
     * With one file its data is returned as is and outputStream is left unwritten. Otherwise the
     * file data goes out in fileIds order, then one size delta per file, then a chunk count of 1.
     * That is the layout readFiles expects, so sizes 3 and 5 are written as 3 then 2.
     */
    public byte[] writeFiles(ByteWriter outputStream) {
        if (files.length == 1) {
            return files[0].data;
        }
        for (int i = 0; i < fileIds.length; i++) {
            ArchiveFile file = getFile(fileIds[i]);
            if (file == null || file.data == null) {
                continue;
            }
            outputStream.writeBytes(file.data);
        }

        // A file without data is written with size 0, so every file keeps its place in the table.
        for (int i = 0; i < files.length; i++) {
            ArchiveFile file = getFile(fileIds[i]);
            outputStream.writeInt((file == null || file.data == null ? 0 : file.data.length) - (i == 0 || getFile(fileIds[i - 1]) == null || getFile(fileIds[i - 1]).data == null ? 0 : getFile(fileIds[i - 1]).data.length));
        }

        // chunk count
        outputStream.writeByte(1);
        return outputStream.toByteArray();
    }


    /**
     * Modifies all the files in this archive to the argued files.
     *
     * @param files The new files.
     */
    public final void putFiles(ArchiveFile[] files) {
        for (ArchiveFile source : files) {
            putFileData(source.getId(), source.data, source.name);
        }
    }

    /**
     * Modifies the file in this archive to the argued name and data. If the
     * name doesn't exist, a new file is created.
     *
     * @param name The file name.
     * @param data The file data.
     * @return The new file.
     */
    public final ArchiveFile putFile(String name, byte[] data) {
        // A null name never matches, so it always adds a new file with name hash -1. An unknown
        // name gets the id one past the last file, or 0 if there are none, so ids 0, 1, 4 lead to
        // 5.
        int fileId = getFileId(name);
        int hashedName = name == null ? -1
                : (this instanceof CompressedFileGroup) ? NameHash.hash(name) : name.toLowerCase().hashCode();
        return putFileData(fileId == -1 ? (getLastFile() == null ? 0 : getLastFile().getId() + 1) : fileId, data,
                hashedName);
    }

    /**
     * Modifies the file in this archive to the argued id and data. If the id
     * doesn't exist, a new file is created.
     *
     * @param id   The file id.
     * @param data The file data.
     * @param name The file name hash, or -1 to keep the current one.
     * @return The new file.
     */
    public final ArchiveFile putFileData(int id, byte[] data, int name) {
        // An existing file is touched only when its data differs by content or a different name
        // other than -1 is given, so repeating an identical put leaves revision and dirty
        // unchanged. A new id grows both arrays by one, and touch re-sorts them.
        ArchiveFile file = getFile(id);
        if (file != null) {
            boolean dirty = false;
            if (!Arrays.equals(file.data, data)) {
                file.data = data;
                dirty = true;
            }
            if (name != -1 && file.name != name) {
                file.name = name;
                dirty = true;
            }
            if (dirty)
                touch();
            return file;
        }
        fileIds = Arrays.copyOf(fileIds, fileIds.length + 1);
        fileIds[fileIds.length - 1] = id;
        files = Arrays.copyOf(files, files.length + 1);
        ArchiveFile newFile = new ArchiveFile(id, data, name);
        files[files.length - 1] = newFile;
        touch();
        return newFile;
    }

    /**
     * Ascending ids keep the delta-coded id lists that CacheIndex.write emits non-negative, and
     * getLastFile relies on that order. Each call raises revision by exactly one.
     */
    public final void touch() {
        sortFiles();
        ++revision;
        dirty = true;
    }

    private void sortFiles() {
        Arrays.sort(fileIds);
        Arrays.sort(files, Comparator.comparingInt(ArchiveFile::getId));
    }

    /**
     * Leaves empty arrays rather than null, so later getFile and putFileData calls work; revision
     * is left unchanged.
     */
    public final void clearFiles() {
        files = new ArchiveFile[0];
        fileIds = new int[0];
        dirty = true;
    }

    /**
     * Drops file data but keeps the id table. Since loaded and fresh are both false afterwards,
     * the next non-direct CacheIndex.getArchive reads the data again; dirty is left as is.
     */
    public final void reset() {
        for (ArchiveFile file : files)
            file.data = null;
        loaded = false;
        fresh = false;
    }

    /**
     * Files are copied through ArchiveFile.copy and the digest is copied. Loaded, dirty, fresh and
     * the sizes and uncompressed CRC are not carried over.
     */
    public final Archive copy() {

        Archive copy = new Archive(id, nameHash);

        copy.fileIds = Arrays.copyOf(fileIds, fileIds.length);
        copy.files = new ArchiveFile[files.length];
        for (int index = 0; index < files.length; index++) {
            copy.files[index] = files[index].copy();
        }
        copy.revision = revision;
        copy.crc = crc;
        copy.digest = Arrays.copyOf(digest, digest.length);
        return copy;

    }

    public int getId() {
        return id;
    }

    public int getCrc() {
        return crc;
    }

    public int getRevision() {
        return revision;
    }

    /**
     * Slots stay null until filled, and getFile and getFileId dereference every slot, so they must
     * be filled before any lookup.
     */
    public final void allocateFiles(int length) {

        files = new ArchiveFile[length];
    }

    /**
     * Returns the id of the first file whose stored hash equals the name's hash, or -1 for a null
     * name, a null files array or no match.
     */
    public final int getFileId(String name) {
        if (files == null)
            return -1;
        boolean is317 = this instanceof CompressedFileGroup;

        for (ArchiveFile file : files)
            if (name != null
                    && (is317 ? file.name == NameHash.hash(name) : file.name == name.toLowerCase().hashCode()))
                return file.getId();

        return -1;
    }

    public final ArchiveFile getFile(int id) {
        if (files == null) {
            return null;
        }
        for (ArchiveFile file : files) {
            if (file.getId() == id) {
                return file;
            }
        }
        return null;
    }

    public final ArchiveFile getFileByName(String name) {
        return getFile(getFileId(name));
    }

    public final ArchiveFile getLastFile() {
        // This is the highest id only because touch keeps files sorted.
        return files == null ? null : files.length == 0 ? null : files[files.length - 1];
    }

    public final void setLoaded(boolean read) {
        loaded = read;
    }

    public final boolean isLoaded() {
        return loaded;
    }

    @Override
    public String toString() {
        return "Archive " + id;
    }

}
