/*
 * Parses and rebuilds an index's reference table of archives and their file ids, and gives access
 * to archives whose file data is loaded lazily from the ArchiveSource. read fills archiveIds,
 * archives and each archive's file table from the encoded bytes. write emits the same fields in
 * the same order, reusing the version and flags found by read. getArchive decompresses a stored
 * sector on first use and passes it to Archive.readFiles. getOrCreateArchive and removeArchive
 * edit the arrays, and refresh re-sorts them by id and sets dirty. Archive lookups are linear
 * scans.
 */
package unnamed;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class CacheIndex {

    protected int id;
    private int version;
    protected int revision;
    private boolean hasNames;
    private boolean hasDigests;
    private boolean hasSizes;
    private boolean hasUncompressedCrcs;
    protected int[] archiveIds;
    protected Archive[] archives;
    protected boolean dirty;

    protected ArchiveSource library;

    /**
     * Name hashes in table order as read, plus names set through getOrCreateArchive; removeArchive
     * does not update it.
     */
    protected List<Integer> archiveNameHashes = new ArrayList<>();

    /**
     * Throws IllegalAccessError when the library is already closed, so no index is built on it.
     */
    public CacheIndex(ArchiveSource origin, int id) throws IllegalAccessError {
        if (origin.closed)
            throw new IllegalAccessError("Cache library has been closed.");

        this.library = origin;
        this.id = id;
    }

    /**
     * Sections have no markers between them, so fields must be consumed in exactly this order.
     * Only versions 5 to 7 are accepted; 7 reads counts and ids as big smarts, 5 and 6 as unsigned
     * shorts. Returns true or throws on an unknown version.
     */
    public boolean read(ByteReader inputStream) {
        version = inputStream.readUnsignedByte() & 0xFF;
        if (version < 5 || version > 7)
            throw new RuntimeException("Unknown version=" + version);
        revision = version >= 6 ? inputStream.readInt() : 0;
        // Flag bits: 0x1 names, 0x2 64-byte digests, 0x4 compressed and uncompressed sizes, 0x8
        // uncompressed CRCs.
        int flag = inputStream.readUnsignedByte();
        hasNames = (flag & 0x1) != 0;
        hasDigests = (flag & 0x2) != 0;
        hasSizes = (flag & 0x4) != 0;
        hasUncompressedCrcs = (flag & 0x8) != 0;
        archiveIds = new int[version >= 7 ? inputStream.readBigSmart() : inputStream.readShort() & 0xFFFF];
        for (int i = 0; i < archiveIds.length; i++) {
            // Each id is a delta from the previous id, so 0, 2, 3 decode to 0, 2, 5.
            archiveIds[i] = (version >= 7 ? inputStream.readBigSmart() : inputStream.readShort() & 0xFFFF) + (i == 0 ? 0 : archiveIds[i - 1]);
        }

        archives = new Archive[archiveIds.length];
        for (int i = 0; i < archives.length; i++)
            archives[i] = new Archive(archiveIds[i]);

        if (hasNames) for (int i = 0; i < archives.length; i++) {
            archives[i].nameHash = inputStream.readInt();
            archiveNameHashes.add(archives[i].nameHash);
        }


        // Section order depends on the library. With extended headers the CRCs come first, then
        // the optional uncompressed CRCs, digests and sizes. Without them, the optional digests
        // precede the CRCs and the other two sections are absent.
        if (library.hasExtendedHeaders()) {
            for (int i = 0; i < archives.length; i++)
                archives[i].crc = inputStream.readInt();
            if (hasUncompressedCrcs) for (int i = 0; i < archives.length; i++)
                archives[i].uncompressedCrc = inputStream.readInt();

            if (hasDigests) for (int i = 0; i < archives.length; i++)
                inputStream.readBytes(archives[i].digest, 64);

            if (hasSizes) for (int i = 0; i < archives.length; i++) {
                archives[i].compressedSize = inputStream.readInt();
                archives[i].uncompressedSize = inputStream.readInt();
            }

        } else {
            if (hasDigests) for (int i = 0; i < archives.length; i++)
                inputStream.readBytes(archives[i].digest, 64);

            for (int i = 0; i < archives.length; i++)
                archives[i].crc = inputStream.readInt();
        }

        for (int i = 0; i < archives.length; i++)
            archives[i].revision = inputStream.readInt();

        // Every archive's file count comes before any file ids, so all counts are read first.
        for (int i = 0; i < archives.length; i++)
            archives[i].fileIds = new int[version >= 7 ? inputStream.readBigSmart() : inputStream.readShort() & 0xFFFF];


        for (int i = 0; i < archives.length; i++) {
            Archive archive = archives[i];
            for (int j = 0; j < archive.fileIds.length; j++)
                archive.fileIds[j] = (version >= 7 ? inputStream.readBigSmart() : inputStream.readShort() & 0xFFFF) + (j == 0 ? 0 : archive.fileIds[j - 1]);

            // Each archive gets one ArchiveFile per id with no data yet, which Archive.readFiles
            // later fills by id.
            archive.allocateFiles(archive.fileIds.length);
            for (int j = 0; j < archive.fileIds.length; j++)
                archive.files[j] = new ArchiveFile(archive.fileIds[j]);
        }


        // Name hashes come archive by archive, then file by file in id order.
        if (hasNames) for (int i = 0; i < archives.length; i++) {
            Archive archive = archives[i];
            for (int j = 0; j < archive.fileIds.length; j++)
                archive.getFile(archive.fileIds[j]).name = inputStream.readInt();
        }


        return true;
    }

    /**
     * Mirrors read field for field, using the version and flags from the last read; an index never
     * read writes version 0 and no flags. Ids are written as differences from the previous id, so
     * archiveIds and each fileIds must be ascending, as refresh and Archive.touch keep them.
     */
    public byte[] write(ByteWriter outputStream) {

        outputStream.writeByte(version);
        if (version >= 6)
            outputStream.writeInt(revision);

        int flag = 0;
        // hasNames is tested first, so plain assignment is enough; the later flags are OR-ed in.
        if (hasNames)
            flag = 0x1;
        if (hasDigests)
            flag |= 0x2;
        if (hasSizes)
            flag |= 0x4;
        if (hasUncompressedCrcs)
            flag |= 0x8;

        outputStream.writeByte(flag);
        //Archive IDs
        if (version >= 7)
            outputStream.writeSmart(archives.length);
        else outputStream.writeShort(archives.length);

        // Indexes archiveIds by archives.length, so both arrays must have the same length, as read
        // and the edit methods keep them.
        for (int i = 0; i < archives.length; i++)
            if (version >= 7)
                outputStream.writeSmart(archiveIds[i] - (i == 0 ? 0 : archiveIds[i - 1]));
            else outputStream.writeShort(archiveIds[i] - (i == 0 ? 0 : archiveIds[i - 1]));

        if (hasNames)
            for (int i = 0; i < archives.length; i++)
                outputStream.writeInt(archives[i].nameHash);


        if (library.hasExtendedHeaders()) {
            for (int i = 0; i < archives.length; i++)
                outputStream.writeInt(archives[i].getCrc());

            if (hasUncompressedCrcs) for (int i = 0; i < archives.length; i++)
                outputStream.writeInt(archives[i].uncompressedCrc);

            if (hasDigests) for (int i = 0; i < archives.length; i++)
                outputStream.writeBytes(archives[i].digest);

            if (hasSizes) for (int i = 0; i < archives.length; i++) {
                outputStream.writeInt(archives[i].compressedSize);
                outputStream.writeInt(archives[i].uncompressedSize);
            }
        } else {
            if (hasDigests)
                for (int i = 0; i < archives.length; i++)
                    outputStream.writeBytes(archives[i].digest);

            for (int i = 0; i < archives.length; i++)
                outputStream.writeInt(archives[i].getCrc());
        }

        for (int i = 0; i < archives.length; i++)
            outputStream.writeInt(archives[i].getRevision());

        for (int i = 0; i < archives.length; i++) {
            if (version >= 7)
                outputStream.writeSmart(archives[i].fileIds.length);
            else outputStream.writeShort(archives[i].fileIds.length);
        }

        for (int i = 0; i < archives.length; i++) {
            Archive archive = archives[i];
            for (int j = 0; j < archive.fileIds.length; j++) {
                if (version >= 7)
                    outputStream.writeSmart(archive.fileIds[j] - (j == 0 ? 0 : archive.fileIds[j - 1]));
                else outputStream.writeShort(archive.fileIds[j] - (j == 0 ? 0 : archive.fileIds[j - 1]));
            }
        }

        if (hasNames) for (int i = 0; i < archives.length; i++) {
            Archive archive = archives[i];
            for (int j = 0; j < archive.fileIds.length; j++)
                outputStream.writeInt(archive.getFile(archive.fileIds[j]).name);

        }

        return outputStream.toByteArray();
    }

    public final int getRevision() {
        return revision;
    }

    public final void setRevision(int revision) {
        this.revision = revision;
    }

    public final int[] getArchiveIds() {
        return this.archiveIds;
    }

    public final Archive[] getArchives() {
        return archives;
    }

    /**
     * Creates an archive one past the highest id (id 0 in an empty index). This relies on
     * archives being sorted.
     */
    public final Archive getNewArchive() {
        return getOrCreateArchive(getLastArchive().getId() + 1, -1);
    }


    /**
     * Looks the archive up without loading it. If it is neither loaded, fresh nor dirty, it is
     * loaded so its stored files are kept before the caller edits it. Either way it is touched,
     * raising its revision, and the index is refreshed. A missing id gets a new empty archive
     * marked fresh, so getArchive will not try to read it from the library.
     */
    public Archive getOrCreateArchive(int id, int name) {
        Archive archive = getArchive(id, true);

        if (archive != null && !archive.isLoaded() && !archive.fresh && !archive.dirty) {
            archive = getArchive(id, false);
        }

		/*
		 * Attempt to refresh the archive. If it cannot be found, initialize a
		 * partially new archive and refresh the library too.
		 */
        if (archive != null) {
            if (name != -1 && archive.nameHash != name) {
                // The cached hash list is changed in place when it holds the old hash, and gets the
                // new one otherwise, as for an archive created here.
                int listed = archiveNameHashes.indexOf(archive.nameHash);
                if (listed != -1) {
                    archiveNameHashes.set(listed, name);
                } else {
                    archiveNameHashes.add(name);
                }
                archive.nameHash = name;
            }
            refresh();
            archive.touch();
            return archive;
        }
        // New entries go at the end, then refresh puts them back in id order.
        archiveIds = Arrays.copyOf(archiveIds, archiveIds.length + 1);
        archiveIds[archiveIds.length - 1] = id;
        archives = Arrays.copyOf(archives, archives.length + 1);
        archive = newArchive(id, name);
        archive.clearFiles();
        archive.fresh = true;
        archive.touch();
        archives[archives.length - 1] = archive;
        refresh();
        return archive;
    }

    /**
     * Makes the archive that getOrCreateArchive adds.
     */
    protected Archive newArchive(int id, int name) {
        return new Archive(id, name);
    }

    /**
     * A missing id raises FileNotFoundException, which the catch below prints, leaving the index
     * unchanged. The new arrays have room for removing exactly one entry, so each id is expected
     * to appear once.
     */
    public final void removeArchive(int id) {
        try {
            boolean absent = true;
            for (Archive a : this.archives) {
                if (a.getId() == id) {
                    absent = false;
                }
            }
            if (absent) {
                throw new FileNotFoundException("The argued archive id=" + id + " could not be removed as it is not stored in this index.");
            }

            int[] newIds = new int[this.archiveIds.length - 1];
            Archive[] newArchives = new Archive[this.archives.length - 1];

            int idsCount = 0;
            for (int index = 0; index < this.archiveIds.length; index++) {
                if (this.archiveIds[index] == id) {
                    continue;
                }
                newIds[idsCount++] = this.archiveIds[index];
            }
            this.archiveIds = newIds;
            idsCount = 0;
            for (int index = 0; index < this.archives.length; index++) {
                if (this.archives[index].getId() == id) {
                    continue;
                }
                newArchives[idsCount++] = this.archives[index];
            }
            this.archives = newArchives;
            refresh();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sorting keeps the last entry the highest id for getLastArchive and keeps the delta-coded ids
     * in write non-negative.
     */
    public final void refresh() {
        sortIndex();
        dirty = true;
    }

    private void sortIndex() {
        Arrays.sort(archiveIds);
        Arrays.sort(archives, Comparator.comparingInt(Archive::getId));
    }

    /**
     * An unmatched name gives id -1, which returns null unless an archive has id -1.
     */
    public final Archive getArchiveByName(String name) {
        return getArchive(getArchiveId(name), false);
    }

    /**
     * Gets the archive, loading its files from the library if they are not
     * loaded yet.
     *
     * @param id     The archive id.
     * @param direct Whether the archive is returned as stored, without loading
     *               its files.
     * @return The archive, or <code>null</code> if this index does not hold it
     * or the library has been closed.
     */
    public Archive getArchive(int id, boolean direct) {
        // A closed library returns null even for archives already loaded.
        if (library.closed) {
            return null;
        }
        for (Archive archive : archives) {
            if (archive.getId() == id) {
                if (direct || archive.isLoaded() || archive.fresh)
                    return archive;
                // With no stored sector the archive is treated as new and empty, marked loaded and
                // fresh so later calls return it directly.
                IndexEntry sector = library.getIndex(this.id).getEntry(id);
                if (sector == null) {
                    archive.setLoaded(true);
                    archive.fresh = true;
                    archive.clearFiles();
                    return archive;
                }
                byte[] archiveData = Compression.decompress(sector);
                archive.readFiles(new ByteReader(archiveData));
                // For index 5, an archive whose files all came back without data is left unloaded
                // and its revision is not read, so the next non-direct call decodes it again.
                if (this.id == 5) {
                    boolean loaded = archive.files != null && Arrays.stream(archive.files).anyMatch(file -> file != null && file.data != null);
                    if (!loaded) {
                        archive.setLoaded(false);
                        return archive;
                    }
                }
                // Skips the first byte and takes the low 24 bits of the next int, plus the header
                // (5 bytes, 9 when compressed), as the length in use. When 2 or more bytes remain past it,
                // the last two are the revision. For example, a 100-byte sector with a length of
                // 98 has its revision in bytes 98 to 99.
                ByteReader inputStream = new ByteReader(sector.data);
                inputStream.setPosition(1);
                int containerLength = (inputStream.readInt() & 0xFFFFFF) + inputStream.getPosition() + (sector.compression == Compression.CompressionType.NONE ? 0 : 4);
                int footerLen = inputStream.getBuffer().length - containerLength;
                if (footerLen >= 2) {
                    inputStream.setPosition(inputStream.getBuffer().length - 2);
                    archive.revision = inputStream.readShort() & 0xFFFF;
                }
                return archive;
            }
        }
        return null;
    }

    public final int getArchiveId(String name) {
        // The library's is317 flag picks the hash, and the first matching archive wins.
        boolean is317 = library.is317();
        for (Archive archive : archives)
            if (name != null
                    && (is317 ? archive.nameHash == NameHash.hash(name) : archive.nameHash == name.toLowerCase().hashCode()))
                return archive.getId();

        return -1;
    }

    /**
     * Returns the highest-id archive and loads it if needed. An empty index gives a stand-in archive
     * with id -1, so the next id is 0.
     */
    public final Archive getLastArchive() {
        if (archives.length == 0) {
            return new Archive(-1);
        }
        Archive archive = archives[archives.length - 1];
        if (!archive.isLoaded()) {
            archive = getArchive(archive.getId(), false);
        }
        return archive;
    }

}
