/*
 * Tests ArchiveSource against cache files built in a temporary folder. Helpers lay down the files
 * that opening needs (an empty data file and zeroed idx files) and write reference tables through
 * ArchiveSource itself. The tests then write groups, pack indices, close and open a fresh source
 * over the same files, and check that data, revisions, CRCs and container types come back. The
 * cases are a JS5 cache, a classic cache with named files, the edges of the table and container
 * format, a group rewrite among its neighbours, and a folder with no cache in it.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import java.util.zip.CRC32;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unnamed.Compression.CompressionType;

class CacheTest {

    @TempDir
    Path dir;

    /**
     * Reference-table payload given to every index of the first test; after one pack each reopened
     * index reports revision 1.
     */
    private static final byte[] EMPTY_TABLE = {6, 0, 0, 0, 0, 0, 0, 0};

    /**
     * A fixed seed makes Random produce the same sequence, so a length and seed always rebuild the
     * same bytes. The tests can therefore regenerate expected data after a reopen, e.g. bytes(30,
     * i + 9) is both written and compared.
     */
    private static byte[] bytes(int length, int seed) {
        byte[] bytes = new byte[length];
        new Random(seed).nextBytes(bytes);
        return bytes;
    }

    /**
     * Opens uncached with no progress listener. The first test also opens the folder without the
     * trailing slash, so both forms are exercised.
     */
    private ArchiveSource open() throws IOException {
        return new ArchiveSource(dir + "/", CacheMode.UN_CACHED, null);
    }

    /** An empty data file and idx files of zeroed entries: all that the code cannot create. */
    private void seed(String data, int... entries) throws IOException {
        Files.write(dir.resolve(data), new byte[0]);
        for (int i = 0; i < entries.length; i++) {
            // An idx file is sized at 6 bytes per entry. For example, seed("main_file_cache.dat",
            // 5, 0) gives a 30-byte idx0 and an empty idx1, and the empty file still yields index
            // 1 while index 2 stays null.
            Files.write(dir.resolve("main_file_cache.idx" + i), new byte[entries[i] * 6]);
        }
    }

    /** A JS5 cache whose index i has the reference table tables[i] in a container of type types[i]. */
    private void js5(byte[][] tables, CompressionType... types) throws IOException {
        // One empty idx file per container type, so the cache has exactly as many indices as
        // types.
        seed("main_file_cache.dat2", new int[types.length]);
        // One zeroed entry in idx255 per index, to hold that index's reference table.
        Files.write(dir.resolve("main_file_cache.idx255"), new byte[types.length * 6]);
        ArchiveSource source = open();
        for (int i = 0; i < types.length; i++) {
            // Table i becomes group i of index 255, wrapped in a container of types[i].
            source.write(source.referenceFile, 255, i, Compression.compress(tables[i], types[i], -1));
        }
        // Closing here lets the test's own open read the tables back.
        source.close();
    }

    @Test
    void js5GroupsSurvivePackAndReopen() throws IOException {
        js5(new byte[][] {EMPTY_TABLE, EMPTY_TABLE, EMPTY_TABLE}, CompressionType.NONE, CompressionType.BZIP2,
                CompressionType.GZIP);
        double[] progress = {0};
        // The listener records the last progress value; it must reach 1 by the time the
        // constructor returns.
        ArchiveSource source = new ArchiveSource(dir.toString(), CacheMode.UN_CACHED, (done, message) -> progress[0] = done);
        assertEquals(1, progress[0]);
        for (int i = 0; i < 3; i++) {
            ArchiveIndex index = source.getIndex(i);
            Archive files = index.getNewArchive();
            files.putFileData(0, bytes(100, i), -1);
            // A file with null data still keeps its id: the reopened group lists ids 0, 1 and 3.
            files.putFileData(1, null, -1);
            files.putFileData(3, bytes(30, i + 9), -1);
            // A second new archive becomes group 1, holding one unnamed 2000-byte file.
            index.getNewArchive().putFile(null, bytes(2000, i));
            assertEquals(true, index.pack());
        }
        source.close();

        source = open();
        // Only idx0 to idx2 exist, so index 3 is absent.
        assertNull(source.getIndex(3));
        for (int i = 0; i < 3; i++) {
            ArchiveIndex index = source.getIndex(i);
            assertEquals(1, index.getRevision());
            Archive files = index.getArchive(0, false);
            assertArrayEquals(new int[] {0, 1, 3}, files.fileIds);
            assertArrayEquals(bytes(30, i + 9), files.getFile(3).data);
            assertArrayEquals(bytes(2000, i), index.getArchive(1, false).getFile(0).data);
            IndexEntry entry = index.getEntry(1);
            CRC32 crc = new CRC32();
            // The group CRC excludes the last two bytes of the stored entry.
            crc.update(entry.data, 0, entry.data.length - 2);
            assertEquals((int) crc.getValue(), index.getArchive(1, true).crc);
            Compression.decompress(entry);
            // Types were given as NONE, BZIP2, GZIP, so index i must keep the container type of
            // its reference table, in enum order.
            assertEquals(CompressionType.values()[i], entry.compression);

            // Two further packs, one after clearing group 0 and one after replacing group 1, take
            // each index from revision 1 to the 3 checked below.
            files.clearFiles();
            assertEquals(true, index.pack());
            index.getArchive(1, false).putFileData(0, bytes(3000, i), -1);
            assertEquals(true, index.pack());
        }
        source.close();

        source = open();
        for (int i = 0; i < 3; i++) {
            assertEquals(3, source.getIndex(i).getRevision());
            assertEquals(0, source.getIndex(i).getArchive(0, false).fileIds.length);
            assertArrayEquals(bytes(3000, i), source.getIndex(i).getArchive(1, false).getFile(0).data);
        }
        // A named new archive is renamed, then packed, which drops its data, and copied.
        source.getIndex(0).getOrCreateArchive(5, 1);
        Archive renamed = source.getIndex(0).getOrCreateArchive(5, 2);
        renamed.putFileData(0, bytes(10, 5), -1);
        assertEquals(true, source.getIndex(0).pack());
        assertNull(renamed.copy().files[0].data);
        source.close();
    }

    @Test
    void classicArchivesSurvivePackAndReopen() throws IOException {
        // Five zeroed entries in idx0 and an empty idx1; the .dat data file marks the cache as
        // classic (is317).
        seed("main_file_cache.dat", 5, 0);
        // A one-file archive table: file count, the name hash of index.dat, two sizes of 40, then
        // the 40 bytes.
        ByteWriter writer = new ByteWriter();
        writer.writeShort(1);
        writer.writeInt(NameHash.hash("index.dat"));
        writer.writeMedium(40);
        writer.writeMedium(40);
        writer.writeBytes(bytes(40, 1));
        byte[] table = writer.toByteArray();
        byte[] compressed = Compressor.compress(table);
        writer.writeMedium(table.length);
        writer.writeMedium(compressed.length);
        writer.writeBytes(compressed);
        ArchiveSource source = open();
        // Stored as group 4 of index 0, the one id getArchiveIds reports afterwards.
        source.write(source.getIndex(0).file, 1, 4, writer.toByteArray());
        source.close();

        source = open();
        assertEquals(true, source.is317());
        assertArrayEquals(new int[] {4}, source.getIndex(0).getArchiveIds());
        assertNull(source.getIndex(2));
        Archive media = source.getIndex(0).getArchive(4, false);
        assertArrayEquals(bytes(40, 1), media.getFileByName("index.dat").data);
        media.putFile("scrollbar.dat", bytes(700, 2));
        source.getIndex(0).getOrCreateArchive(3, -1).putFile("data", bytes(900, 3));
        assertEquals(true, source.getIndex(0).pack());
        source.getIndex(1).getNewArchive().putFileData(0, bytes(1200, 4), -1);
        assertEquals(true, source.getIndex(1).pack());
        source.close();

        source = open();
        media = source.getIndex(0).getArchive(4, false);
        assertArrayEquals(bytes(40, 1), media.getFileByName("index.dat").data);
        assertArrayEquals(bytes(700, 2), media.getFileByName("scrollbar.dat").data);
        ByteReader header = new ByteReader(source.getIndex(0).getEntry(4).data);
        // After repacking, the two size fields at the head of group 4 differ.
        assertNotEquals(header.readMedium(), header.readMedium());
        assertArrayEquals(bytes(900, 3), source.getIndex(0).getArchive(3, false).getFileByName("data").data);
        assertArrayEquals(bytes(1200, 4), source.getIndex(1).getArchive(0, false).getFile(0).data);
        source.close();
    }

    @Test
    void tableAndContainerRulesHoldAtTheirEdges() throws IOException {
        // Protocol 7: one group, id 32767 in 2 bytes, CRC 0, version 5, one file; its container has
        // no version trailer.
        byte[] table = {7, 0, 0, 0, 0, 0, 0, 1, 0x7F, -1, 0, 0, 0, 0, 0, 0, 0, 5, 0, 1, 0, 0};
        js5(new byte[][] {table}, CompressionType.NONE);
        ArchiveSource source = open();
        // The two-byte id 32767 is read from the table unchanged.
        assertArrayEquals(new int[] {32767}, source.getIndex(0).getArchiveIds());
        // The group's data is written as a GZIP container, which must decode to the 10 bytes while
        // the version still comes from the table (5).
        source.write(source.getIndex(0).file, 0, 32767, Compression.compress(bytes(10, 5), CompressionType.GZIP, -1));
        Archive group = source.getIndex(0).getArchive(32767, false);
        assertArrayEquals(bytes(10, 5), group.getFile(0).data);
        assertEquals(5, group.getRevision());
        source.close();
    }

    @Test
    void rewritingAGroupKeepsToItsOwnSectors() throws IOException {
        seed("main_file_cache.dat", 300);
        ArchiveSource source = open();
        // Writes 300 one-byte groups, one per idx entry; the byte for id 255 reads back as (byte)
        // 255.
        for (int id = 0; id < 300; id++) {
            source.write(source.getIndex(0).file, 1, id, new byte[] {(byte) id});
        }
        // Rewriting group 0 must leave the others intact, checked here on group 255.
        source.write(source.getIndex(0).file, 1, 0, new byte[] {7});
        assertArrayEquals(new byte[] {7}, source.read(source.getIndex(0).file, 1, 0).data);
        assertArrayEquals(new byte[] {(byte) 255}, source.read(source.getIndex(0).file, 1, 255).data);
        source.close();
    }

    @Test
    void aFolderWithoutACacheIsRefused() {
        // Nothing is seeded, so the constructor throws FileNotFoundException.
        assertThrows(FileNotFoundException.class, this::open);
    }
}
