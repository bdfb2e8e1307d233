package unnamed;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.stream.IntStream;
import java.util.zip.CRC32;

import unnamed.Compression.CompressionType;

/**
 * One index of an open cache, with its idx file. In a JS5 cache its table is the reference table
 * read from idx255, and each group is a container. In a 317 cache (a store) there is no table: the
 * groups are the idx entries that hold data, each a {@link CompressedFileGroup}, bzip2 archives in
 * store 0 and gzip files in the others.
 */
public class ArchiveIndex extends CacheIndex {

    final RandomAccessFile file;

    /**
     * The container type of the reference table; groups are packed with it too.
     */
    public CompressionType compression = CompressionType.GZIP;

    /**
     * @param table the entry of the reference table in idx255, or null for a 317 store.
     */
    public ArchiveIndex(ArchiveSource library, int id, RandomAccessFile file, IndexEntry table) throws IOException {
        super(library, id);
        this.file = file;
        if (table != null) {
            read(new ByteReader(Compression.decompress(table)));
            compression = table.compression;
        } else {
            // An entry of size 0 holds no group.
            byte[] entries = new byte[(int) file.length()];
            file.seek(0);
            file.readFully(entries);
            // Each idx entry is 6 bytes, a 3-byte size then a 3-byte first sector, so a 60-byte
            // idx file holds 10 entries; only entries with a nonzero size become groups.
            archiveIds = IntStream.range(0, entries.length / 6)
                    .filter(entry -> (entries[entry * 6] | entries[entry * 6 + 1] | entries[entry * 6 + 2]) != 0).toArray();
            archives = new Archive[archiveIds.length];
            for (int archive = 0; archive < archives.length; archive++) {
                archives[archive] = newArchive(archiveIds[archive], 0);
            }
        }
    }

    @Override
    protected Archive newArchive(int id, int name) {
        if (!library.is317()) {
            return super.newArchive(id, name);
        }
        CompressedFileGroup group = new CompressedFileGroup(id, name);
        // Store 0 holds bzip2 archives and every other store holds gzip files.
        group.compression = this.id == 0 ? CompressionType.BZIP2 : CompressionType.GZIP;
        return group;
    }

    /**
     * A 317 group is read straight from its sectors, with no container around it.
     */
    @Override
    public Archive getArchive(int id, boolean direct) {
        // In a 317 cache the base lookup is always made direct, and the files are read below from
        // the raw sectors.
        Archive archive = super.getArchive(id, direct || library.is317());
        if (direct || archive == null || archive.isLoaded() || archive.fresh || !library.is317()) {
            return archive;
        }
        IndexEntry entry = getEntry(id);
        // A group with no sectors is marked loaded and fresh with no files, so later lookups
        // return it as it is instead of reading again.
        if (entry == null) {
            archive.setLoaded(true);
            archive.fresh = true;
            archive.clearFiles();
            return archive;
        }
        archive.readFiles(new ByteReader(entry.data));
        return archive;
    }

    /**
     * @return the group's bytes as stored, or null when it has no sectors.
     */
    public IndexEntry getEntry(int archiveId) {
        try {
            return library.read(file, indexByte(), archiveId);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Writes every dirty group and, in a JS5 cache, the reference table with a raised revision.
     *
     * @return false when writing failed.
     */
    public boolean pack() {
        try {
            boolean written = false;
            for (Archive archive : archives) {
                if (!archive.dirty) {
                    continue;
                }
                byte[] data = archive.writeFiles(new ByteWriter());
                if (!library.is317()) {
                    data = Compression.compress(data, compression, archive.revision & 0xFFFF);
                    CRC32 crc = new CRC32();
                    // The CRC covers all but the last two bytes of the packed container.
                    crc.update(data, 0, data.length - 2);
                    archive.crc = (int) crc.getValue();
                }
                library.write(file, indexByte(), archive.getId(), data);
                archive.dirty = false;
                // In UN_CACHED mode a packed group drops its file data and is read again on its
                // next use.
                if (library.mode == CacheMode.UN_CACHED) {
                    archive.reset();
                }
                written = true;
            }
            if (library.is317() && dirty) {
                // A removed group leaves the store: its idx entry is cleared, and the idx file ends
                // after the last group left.
                int[] ids = getArchiveIds();
                // The binary search needs getArchiveIds sorted ascending, and so does taking the
                // last id as the highest below.
                for (int entry = 0; entry < file.length() / 6; entry++) {
                    if (Arrays.binarySearch(ids, entry) < 0) {
                        file.seek(entry * 6L);
                        file.write(new byte[6]);
                    }
                }
                // The file only ever shrinks here: ids {0, 2, 5} keep 6 entries, 36 bytes.
                file.setLength(Math.min(file.length(), (ids.length == 0 ? 0 : ids[ids.length - 1] + 1) * 6L));
                dirty = false;
            }
            // The revision rises only when a group was written or the table itself changed.
            if (!library.is317() && (written || dirty)) {
                revision++;
                library.write(library.referenceFile, ArchiveSource.REFERENCE_INDEX, id, Compression.compress(write(new ByteWriter()), compression, -1));
                dirty = false;
            }
            return true;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reads every group.
     */
    public void load() {
        for (int archiveId : archiveIds) {
            getArchive(archiveId, false);
        }
    }

    /**
     * Drops the file data of every read group that holds no unpacked change.
     */
    public void unload() {
        for (Archive archive : archives) {
            if (archive.isLoaded() && !archive.dirty) {
                archive.reset();
            }
        }
    }

    public int getArchiveCount() {
        return archives.length;
    }

    private int indexByte() {
        // Sectors of a 317 store carry the store id plus one as their index byte.
        return library.is317() ? id + 1 : id;
    }
}
