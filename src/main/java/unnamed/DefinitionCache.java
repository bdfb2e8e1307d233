package unnamed;

import etc.Main;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;

/**
 * This class handles reading of cache files.
 *
 */
public final class DefinitionCache extends ArchiveSource {

    // Definition loaders
    private static final GlyphTableCodec glyphTableCodec = new GlyphTableCodec();
    public static final ComponentCodec componentCodec = new ComponentCodec();
    private static final MapDataDecoder fontMetricsLoader = new MapDataDecoder();
    public static final ComponentDecoder componentDecoder = new ComponentDecoder();
    private static ConditionalDefinitionCodec conditionalCodec = new ConditionalDefinitionCodec();
    public static final WidgetCodec widgetCodec = new WidgetCodec();
    private static final SpriteCodec spriteCodec = new SpriteCodec();

    // Loaders selected for the detected format
    private Codec<FontMetrics> fontLoader;
    public Codec<ComponentDefinition> definitionLoader;

    /**
     * The cached images of the name or mod icons
     */
    public Sprite[] spriteImages;

    /**
     * The cached images of the scroll bar
     */
    public Sprite[] scrollBarImages;

    /**
     * The cached ids of the fonts that are available in this cache
     */
    public Integer[] fontIds;

    /**
     * Contains integers used to store the revision of cache files
     */
    private final Map<Integer, Integer> revisionMap = new HashMap<>();

    /**
     * Contains information on sprites in this cache
     */
    private SpriteInfo[] spriteInfos;

    /**
     * Creates a new reference with the cache directory at the given path.
     */
    public DefinitionCache(String path) throws IOException {
        this(path, CacheMode.UN_CACHED, null);
    }

    /**
     * Creates a new reference with the cache directory at the given path and the specified cache mode.
     */
    public DefinitionCache(String path, CacheMode cacheMode, ProgressListener listener) throws IOException {
        super(path, cacheMode, listener);
    }

    /**
     * Initializes the data for this cache.
     *
     * @param toolkit the toolkit to use for image to Sprite operations
     * @return true if the initialization has completed successfully
     */
    @SuppressWarnings("CallToThreadDumpStack")
    public final boolean initialize(CanvasRenderer toolkit) {
        if (this.is317()) {
            this.fontLoader = spriteCodec;
            this.definitionLoader = widgetCodec;
        } else if (this.isOsrs()) {
            this.fontLoader = glyphTableCodec;
            this.definitionLoader = componentCodec;
        } else {
            this.fontLoader = fontMetricsLoader;
            this.definitionLoader = componentDecoder;
        }
        SpriteGroup group;
        // Newer caches keep these icons in a group named "name_icons"; classic and legacy caches
        // use "mod_icons". A missing group leaves spriteImages null.
        if ((group = this.loadSpriteGroupByName(!this.is317() && !this.isOsrs() ? "name_icons" : "mod_icons")) != null) {
            Sprite2[] images = group.getSprites();
            this.spriteImages = new Sprite[images.length];
            for (int k = 0; k < images.length; k++) {
                // Each icon is converted on its own, so one failing sprite leaves a null slot and
                // does not stop the rest.
                try {
                    this.spriteImages[k] = toolkit.loadSprite(images[k], true);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
        SpriteGroup scrollBarGroup;
        if ((scrollBarGroup = this.loadSpriteGroupByName("scrollbar")) != null) {
            Sprite2[] images = scrollBarGroup.getSprites();
            this.scrollBarImages = new Sprite[images.length];
            // Unlike the icons, a failure here propagates out of initialize, and scrollBarImages
            // is left partly filled.
            for (int k = 0; k < images.length; k++) {
                this.scrollBarImages[k] = toolkit.loadSprite(images[k], true);
            }
        }

        if (Main.controller != null) Platform.runLater(() -> Main.controller.statusText.setText("Analyzing cache..."));
        // detectRevision picks the definition and font loaders again, replacing the choice made
        // above for non-classic, non-legacy caches, and records the revision used by
        // loadFontMetrics.
        this.detectRevision();
        if (Main.controller != null) Platform.runLater(() -> Main.controller.statusText.setText("Reading materials..."));

        try {
            // Index 26 holds one table of per-sprite attributes laid out column by column: each
            // pass below reads one field for every flagged sprite, so the passes must keep this
            // order.
            if (this.getIndex(26) != null) {
                ByteReader sprStream = new ByteReader(this.getIndex(26).getArchive(0, false).getFile(0).data);
                // The count is read unsigned, so 0xFFFF gives 65535 entries, not -1.
                int count = sprStream.readShort() & 0xFFFF;
                this.spriteInfos = new SpriteInfo[count];
                // A table whose length is exactly 19 bytes per entry plus the 2-byte count has one
                // extra byte column, skipped below; for example 100 entries give 1902 bytes.
                boolean hasExtraColumn = count * 0x13 + 2 == sprStream.getBuffer().length;
                for (int k = 0; k < count; k++) {
                    // Only entries whose first byte is 1 get an object; every later column skips
                    // null slots and reads nothing for them.
                    if ((sprStream.readByte() & 0xFF) == 1) {
                        this.spriteInfos[k] = new SpriteInfo();
                    }
                }
                for (int k = 0; k < count; k++) {
                    if (null != this.spriteInfos[k]) {
                        this.spriteInfos[k].flagged = (sprStream.readByte() & 0xFF) == 0;
                    }
                }
                if (hasExtraColumn) {
                    for (int k = 0; k < count; k++) {
                        if (this.spriteInfos[k] != null) sprStream.readByte();
                    }
                }
                // Only the format check runs here; the byte is not kept.
                for (int k = 0; k < count; k++) {
                    if (this.spriteInfos[k] != null) CharacterMap.checkFormat(sprStream.readByte() & 0xFF);
                }
                for (int k = 0; k < count; k++) {
                    if (this.spriteInfos[k] != null) sprStream.readByte();
                }
                for (int k = 0; k < count; k++) {
                    if (null != this.spriteInfos[k]) sprStream.readByte();
                }
                for (int k = 0; k < count; k++) {
                    if (this.spriteInfos[k] != null) sprStream.readByte();
                }
                for (int k = 0; k < count; k++) {
                    if (this.spriteInfos[k] != null) sprStream.readByte();
                }
                for (int k = 0; k < count; k++) {
                    if (null != this.spriteInfos[k]) sprStream.readByte();
                }
                for (int k = 0; k < count; k++) {
                    if (null != this.spriteInfos[k]) sprStream.readShort();
                }
                for (int k = 0; k < count; k++) {
                    if (null != this.spriteInfos[k]) sprStream.readByte();
                }
                for (int k = 0; k < count; k++) {
                    if (this.spriteInfos[k] != null) sprStream.readByte();
                }
                for (int k = 0; k < count; k++) {
                    if (this.spriteInfos[k] != null) sprStream.readByte();
                }
                for (int k = 0; k < count; k++) {
                    if (null != this.spriteInfos[k]) sprStream.readByte();
                }
                for (int k = 0; k < count; k++) {
                    if (this.spriteInfos[k] != null) sprStream.readByte();
                }
                for (int k = 0; k < count; k++) {
                    if (this.spriteInfos[k] != null) sprStream.readByte();
                }
                for (int k = 0; k < count; k++) {
                    if (null != this.spriteInfos[k]) sprStream.readByte();
                }
                // Trailing columns exist only in some tables, so each group is read only while
                // bytes remain.
                if (sprStream.remaining() > 0) {
                    for (int k = 0; k < count; k++) {
                        if (this.spriteInfos[k] != null) sprStream.readByte();
                    }
                    for (int k = 0; k < count; k++) {
                        if (null != this.spriteInfos[k]) sprStream.readInt();
                    }
                    if (sprStream.remaining() > 0) {
                        for (int k = 0; k < count; k++) {
                            if (null != this.spriteInfos[k]) {
                                // The stored format is looked up from its unsigned byte id.
                                this.spriteInfos[k].format = CharacterMap.forId(CharacterMap.getFormats(), sprStream.readByte() & 0xFF);
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        if (Main.controller != null) Platform.runLater(() -> Main.controller.statusText.setText("Resolving fonts..."));
        this.loadFontIds();
        return true;
    }

    /**
     * Detects the revision of the cache by decoding its definitions with each known format
     * and picking the one with the fewest failures.
     * Note that if the cache is incompatible, a garbage revision may be returned, instead of a negative one.
     *
     * @return always true
     */
    @SuppressWarnings({"empty-statement", "CallToThreadDumpStack"})
    public final boolean detectRevision() {
        if (this.is317()) {
            this.fontLoader = spriteCodec;
            this.definitionLoader = widgetCodec;
            return true;
        } else if (this.isOsrs()) {
            this.fontLoader = glyphTableCodec;
            this.definitionLoader = componentCodec;
            return true;
        }

        // -1 marks "no candidate scored yet"; afterwards it holds the lowest failure count seen.
        long fails = -1L;
        int revision = -1;
        this.getIndex(ArchiveIds.workingIndex).load();
        // Candidate revisions are tried in ascending order, and ties keep the later one because of
        // the <= test below.
        for (int check : new int[]{414, 464, 498, 534, 562, 568, 569, 581, 621, 670, 671}) {
            int totalFails = 0;

            // Setting this entry makes the decoders see the candidate revision while they parse.
            setRevision(check);
            ArchiveIndex interfaceIndex = this.getIndex(ArchiveIds.workingIndex);
            Archive[] archives = interfaceIndex.getArchives();
            loop:
            for (int i = archives.length - 1; i >= 0; i--) {
                Archive archive = archives[i];
                for (ArchiveFile file : archive.files) {
                    // The id packs the archive id into the high 16 bits and the file id into the
                    // low ones: archive 3, file 5 gives 196613.
                    ComponentDefinition definition = new ComponentDefinition((archive.getId() << 16) + file.getId());
                    // One byte of padding: reading past the end yields zeros without moving, so
                    // only a read into the padding shows that a record was read too far.
                    ByteReader reader = new ByteReader(Arrays.copyOf(file.data, file.data.length + 1));
                    try {
                        if (check <= 498) {
                            componentCodec.decode(this, definition, reader);
                        } else if (check == 534 || check == 562) {
                            conditionalCodec.decode(this, definition, reader);
                        } else {
                            componentDecoder.decode(this, definition, reader);
                        }
                        // A record that leaves bytes unread, or reads past its end, was not
                        // written at this revision.
                        if (reader.getPosition() != file.data.length) {
                            totalFails++;
                        }
                    } catch (Exception ex) {
                        totalFails++;
                    }
                    // A candidate is dropped early once it is already worse than the best one, or
                    // after 200 failures, which bounds the scan on large caches.
                    if (fails != -1L && totalFails > fails || totalFails >= 200) {
                        break loop;
                    }
                }
            }
            if (fails == -1L || totalFails <= fails) {
                fails = totalFails;
                revision = check;
            }
        }
        // Entry 3 holds the cache revision read by getRevision.
        this.revisionMap.put(ArchiveIds.INTERFACES, revision);
        if (revision <= 498) {
            this.definitionLoader = componentCodec;
            if (revision == 414) {
                this.fontLoader = new IndexedSpriteCodec();
            } else {
                this.fontLoader = glyphTableCodec;
            }
        } else {
            if (revision != 534 && revision != 562) {
                this.definitionLoader = componentDecoder;
                this.fontLoader = fontMetricsLoader;
            } else {
                this.definitionLoader = conditionalCodec;
                ArchiveIndex fontIndex;
                // For 534 and 562 the font loader is replaced only when index 13 is missing or has
                // fewer than 32 archives; otherwise the loader chosen earlier is kept.
                boolean hasFonts = ((fontIndex = this.getIndex(13)) != null && fontIndex.getArchiveCount() >= 32);
                if (!hasFonts) {
                    this.fontLoader = glyphTableCodec;
                }
            }
        }
        // Releases the component index loaded at the start of detection.
        this.getIndex(ArchiveIds.workingIndex).unload();
        return true;
    }

    /**
     * Collects the ids of the fonts that are available in this cache.
     */
    public final void loadFontIds() {
        List<Integer> indices = new ArrayList<>();
        if (this.is317()) {
            // Classic fonts are files in archive 1 of index 0; only names that resolve (id other
            // than -1) are kept.
            Archive fonts = this.getIndex(0).getArchive(1, false);
            for (String str : new String[]{"p11_full", "p12_full", "b12_full", "q8_full"}) {
                int index = fonts.getFileId(str + ".dat");
                if (index != -1) {
                    indices.add(index);
                    // Main.controller may be null, for example when there is no UI, so status
                    // updates are skipped.
                    if (Main.controller != null) {
                        Platform.runLater(() -> Main.controller.statusText.setText("Loaded font " + str + "..."));
                    }
                }
            }
        } else if (this.isOsrs()) {
            this.getIndex(ArchiveIds.SPRITES).load();
            for (int id : this.getIndex(ArchiveIds.SPRITES).getArchiveIds()) {
                // In legacy caches a sprite group of 256 frames counts as a font.
                if (new SpriteGroup(id).loadFrom(this) == 256) {
                    indices.add(id);
                    if (Main.controller != null) {
                        Platform.runLater(() -> Main.controller.statusText.setText("Loaded font " + id + "..."));
                    }
                }
            }
            this.getIndex(ArchiveIds.SPRITES).unload();
        } else {
            ArchiveIndex spriteIndex = this.getIndex(ArchiveIds.SPRITES);
            for (int id : ArchiveIds.fonts.keySet()) {
                Archive archive;
                if ((archive = spriteIndex.getArchive(id, false)) != null) {
                    // An archive without file 0 holds no font, so it is not listed.
                    if (archive.getFile(0) != null) {
                        indices.add(id);
                        if (Main.controller != null) {
                            Platform.runLater(() -> Main.controller.statusText.setText("Loaded font " + id + "..."));
                        }
                    }
                }
            }
        }
        this.fontIds = indices.toArray(new Integer[0]);
    }

    /**
     * Reads an {@link ItemDefinition} for the specified <code>itemId</code>
     *
     * @param itemId the item id.
     * @return the item definition instance.
     */
    public final ItemDefinition loadItemDefinition(int itemId) {
        ItemDefinition item = new ItemDefinition(itemId);
        item.cache = this;
        boolean legacy = this.isOsrs();
        // Legacy items are files in archive 10 of index 2; newer ones are in index 19, with 256
        // items per archive: item 1000 is archive 3, file 232.
        ByteReader stream = new ByteReader(this.getIndex(legacy ? 2 : 19).getArchive(legacy ? 0xA : item.id >> 8, false).getFile(legacy ? item.id : item.id & 0xFF).data);

        while (true) {
            // Opcode 0 ends the definition; any opcode not listed here consumes no bytes, so later
            // fields would be misread.
            int opCode = stream.readUnsignedByte();

            if (0 == opCode) {
                break;
            }

            if (1 == opCode) {
                item.modelId = stream.readShort() & 0xffff;
            } else if (2 == opCode) {
                item.name = stream.readCString();
            } else if (4 == opCode) {
                item.modelZoom = stream.readShort() & 0xffff;
            } else if (5 == opCode) {
                item.rotationX = stream.readShort() & 0xffff;
            } else if (6 == opCode) {
                item.rotationY = stream.readShort() & 0xffff;
            } else if (7 == opCode) {
                item.offsetX = stream.readShort() & 0xffff;

                // Turns the unsigned 16-bit value into a signed one: 65535 becomes -1.
                if (item.offsetX > 32767) {
                    item.offsetX -= 65536;
                }
            } else if (8 == opCode) {
                item.offsetY = stream.readShort() & 0xffff;

                if (item.offsetY > 32767) {
                    item.offsetY -= 65536;
                }
            } else if (11 == opCode) {
                item.stackable = 1;
            } else if (12 == opCode) {
                // Opcodes that only skip their payload must still read the exact byte count to
                // keep the stream aligned.
                stream.readInt();
            } else if (13 == opCode) {
                stream.readUnsignedByte();
            } else if (14 == opCode) {
                stream.readUnsignedByte();
            } else if (16 == opCode) {
                // flag only, no payload
            } else if (18 == opCode) {
                stream.readShort();
            } else if (23 == opCode) {
                stream.readShort();
            } else if (24 == opCode) {
                stream.readShort();
            } else if (25 == opCode) {
                stream.readShort();
            } else if (26 == opCode) {
                stream.readShort();
            } else if (27 == opCode) {
                stream.readUnsignedByte();
            } else if (opCode >= 30 && opCode < 35) {
                // Opcodes 30 to 34 fill ground option slots 0 to 4; 35 to 39 fill inventory slots
                // the same way.
                item.groundOptions[opCode - 30] = stream.readCString();
            } else if (opCode >= 35 && opCode < 40) {
                item.inventoryOptions[opCode - 35] = stream.readCString();
            } else if (40 == opCode) {
                int count = stream.readUnsignedByte();
                short[] from = new short[count];
                short[] to = new short[count];

                for (int k = 0; k < count; ++k) {
                    from[k] = (short) stream.readShort();
                    to[k] = (short) stream.readShort();
                }

                item.recolorFrom = from;
                item.recolorTo = to;
            } else if (41 == opCode) {
                int count = stream.readUnsignedByte();
                short[] from = new short[count];
                short[] to = new short[count];

                for (int k = 0; k < count; ++k) {
                    from[k] = (short) stream.readShort();
                    to[k] = (short) stream.readShort();
                }

                item.retextureFrom = from;
                item.retextureTo = to;
            } else if (42 == opCode) {
                int count = stream.readUnsignedByte();
                byte[] indices = new byte[count];

                for (int k = 0; k < count; ++k) {
                    indices[k] = (byte) stream.readByte();
                }

                item.colorIndices = indices;
            } else if (43 == opCode) {
                stream.readInt();
            } else if (44 == opCode) {
                int flags = stream.readShort() & 0xffff;
                int mappedCount = 0;

                // mappedCount is the bit length of flags: 0b1011 gives 4.
                for (int k = flags; k > 0; k >>= 1) {
                    ++mappedCount;
                }

                byte[] maleModelMap = new byte[mappedCount];
                byte modelIndex = 0;

                for (int k = 0; k < mappedCount; ++k) {
                    // Each set bit gets the next model index and each clear bit gets -1: 0b1011
                    // maps to [0, 1, -1, 2].
                    if ((flags & 1 << k) > 0) {
                        maleModelMap[k] = modelIndex;
                        ++modelIndex;
                    } else {
                        maleModelMap[k] = -1;
                    }
                }

                item.maleModelMap = maleModelMap;
            } else if (45 == opCode) {
                int flags = stream.readShort() & 0xffff;
                int mappedCount = 0;

                for (int k = flags; k > 0; k >>= 1) {
                    ++mappedCount;
                }

                byte[] femaleModelMap = new byte[mappedCount];
                byte modelIndex = 0;

                for (int k = 0; k < mappedCount; ++k) {
                    if ((flags & 1 << k) > 0) {
                        femaleModelMap[k] = modelIndex;
                        ++modelIndex;
                    } else {
                        femaleModelMap[k] = -1;
                    }
                }

                item.femaleModelMap = femaleModelMap;
            } else if (65 == opCode) {
                // flag only, no payload
            } else if (78 == opCode) {
                stream.readShort();
            } else if (79 == opCode) {
                stream.readShort();
            } else if (90 == opCode) {
                stream.readShort();
            } else if (91 == opCode) {
                stream.readShort();
            } else if (92 == opCode) {
                stream.readShort();
            } else if (opCode == 93) {
                stream.readShort();
            } else if (95 == opCode) {
                item.rotationZ = stream.readShort() & 0xffff;
            } else if (96 == opCode) {
                stream.readUnsignedByte();
            } else if (97 == opCode) {
                item.notedId = stream.readShort() & 0xffff;
            } else if (98 == opCode) {
                item.notedTemplate = stream.readShort() & 0xffff;
            } else if (opCode >= 100 && opCode < 110) {
                // Both arrays are created together on the first 100 to 109 opcode, so they always
                // have the same length of 10.
                if (item.stackIds == null) {
                    item.stackIds = new int[10];
                    item.stackAmounts = new int[10];
                }

                item.stackIds[opCode - 100] = stream.readShort() & 0xffff;
                item.stackAmounts[opCode - 100] = stream.readShort() & 0xffff;
            } else if (110 == opCode) {
                item.resizeX = stream.readShort() & 0xffff;
            } else if (111 == opCode) {
                item.resizeY = stream.readShort() & 0xffff;
            } else if (112 == opCode) {
                item.resizeZ = stream.readShort() & 0xffff;
            } else if (113 == opCode) {
                item.ambient = stream.readByte();
            } else if (114 == opCode) {
                // The signed byte is scaled by 5: -2 becomes -10.
                item.contrast = stream.readByte() * 5;
            } else if (115 == opCode) {
                stream.readUnsignedByte();
            } else if (121 == opCode) {
                item.certId = stream.readShort() & 0xffff;
            } else if (122 == opCode) {
                item.certTemplateId = stream.readShort() & 0xffff;
            } else if (125 == opCode) {
                stream.readByte();
                stream.readByte();
                stream.readByte();
            } else if (126 == opCode) {
                stream.readByte();
                stream.readByte();
                stream.readByte();
            } else if (127 == opCode || 128 == opCode || 129 == opCode || 130 == opCode) {
                stream.readUnsignedByte();
                stream.readShort();
            } else if (132 == opCode) {
                int count = stream.readUnsignedByte();
                int[] ids = new int[count];
                item.linkedIds = ids;

                for (int i = 0; i < count; ++i) {
                    ids[i] = stream.readShort() & 0xffff;
                }
            } else if (134 == opCode) {
                stream.readUnsignedByte();
            } else if (139 == opCode) {
                item.placeholderId = stream.readShort() & 0xffff;
            } else if (140 == opCode) {
                item.placeholderTemplate = stream.readShort() & 0xffff;
            } else if (opCode >= 142 && opCode < 147) {
                // Opcodes 142 to 146 use only slots 0 to 4 of the six; the unused slot stays -1.
                if (item.wearOptions == null) {
                    item.wearOptions = new int[6];
                    Arrays.fill(item.wearOptions, -1);
                }

                item.wearOptions[opCode - 142] = stream.readShort() & 0xffff;
            } else if (opCode >= 150 && opCode < 155) {
                if (item.equipOptions == null) {
                    item.equipOptions = new int[5];
                    Arrays.fill(item.equipOptions, -1);
                }

                item.equipOptions[opCode - 150] = stream.readShort() & 0xffff;
            } else if (249 == opCode) {
                int count = stream.readUnsignedByte();

                if (item.params == null) {
                    // The table is created only once, so a second 249 opcode adds to the existing
                    // entries.
                    item.params = new Hashtable<>(count);
                }

                for (int i = 0; i < count; ++i) {
                    boolean isString = 1 == stream.readUnsignedByte();
                    int key = stream.readMedium();
                    Object value;

                    if (isString) {
                        value = stream.readCString();
                    } else {
                        value = stream.readInt();
                    }

                    // The 24-bit id is the key of the decoded string or int.
                    item.params.put(key, value);
                }
            }
        }

        return item;
    }


    /**
     * Loads a sprite group from this cache for the provided identifier.
     *
     * @param id the file identifier for the group you want to load.
     * @return the SpriteGroup instance for the specified group.
     */
    public final SpriteGroup loadSpriteGroup(int id) {
        SpriteGroup group;
        (group = new SpriteGroup(id)).loadFrom(this);
        return group;
    }

    public static SpriteGroup decodeSpriteGroup(Archive archive, int fileId) {
        ArchiveFile file = archive.getFile(fileId);
        SpriteGroup group;
        (group = new SpriteGroup(fileId)).decodeFrames(
                new ByteReader(file.data),
                new ByteReader(archive.getFileByName("index.dat").data)
        );
        return group;
    }


    /**
     * Loads a sprite group from this cache for the provided name.
     *
     * @param name the name of the image/group to load
     * @return the SpriteGroup instance for the specified group.
     */
    public final SpriteGroup loadSpriteGroupByName(String name) {
        if (this.is317()) {
            ArchiveFile file;
            // Classic sprite groups are ".dat" files in archive 4 of index 0.
            if ((file = this.getIndex(0).getArchive(4, false).getFileByName(name + ".dat")) != null) {
                SpriteGroup group;
                (group = new SpriteGroup(file.getId())).loadFrom(this);
                return group;
            }
        } else {
            ArchiveIndex index;
            if ((index = this.getIndex(ArchiveIds.SPRITES)) != null) {
                Archive archive;
                if ((archive = index.getArchiveByName(name)) != null) {
                    SpriteGroup group = new SpriteGroup(archive.getId());
                    ArchiveFile file;
                    // Newer caches keep the whole group in file 0 of the named archive; null is
                    // returned when any step is missing.
                    if ((file = archive.getFile(0)) != null) {
                        group.decode(new ByteReader(file.data));
                        return group;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Reads the FontMetrics for the specified <code>fontId</code>
     *
     * @param fontId the font id.
     * @return the fontdef instance.
     */
    public final FontMetrics loadFontMetrics(int fontId) {
        FontMetrics font = new FontMetrics(fontId);

        // classic caches and revision 414 decode from an empty stream
        boolean empty = this.is317() || this.getRevision() == 414;
        this.fontLoader.decode(this, font, new ByteReader(empty ? new byte[0] : this.getIndex(13).getArchive(font.id, false).getFile(0).data));

        return font;
    }

    /**
     * Loads a model from this cache.
     *
     * @param modelId the id of the model.
     * @return the {@link ArrayConverter} instance.
     */
    public final ArrayConverter loadModelDefinition(int modelId) {
        ArrayConverter modelDefinition = new ArrayConverter(modelId);

        try {
            // An id of -1 means no model; an empty definition is returned rather than null.
            if (modelDefinition.id == -1) {
                return modelDefinition;
            }

            byte[] data;
            if (this.is317()) {
                data = this.getIndex(1).getArchive(modelDefinition.id, false).getFile(0).data;
            } else {
                Archive archive;
                if ((archive = this.getIndex(7).getArchive(modelDefinition.id, false)) == null) {
                    return modelDefinition;
                }

                ArchiveFile file;
                if ((file = archive.getFile(0)) == null) {
                    return modelDefinition;
                }

                data = file.data;
            }

            modelDefinition.decode(data);
            return modelDefinition;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Creates a new sprite group and adds a sprite from the specified <code>img</code>.
     *
     * @param name the name.
     * @param img  the image.
     */
    public final SpriteGroup createSpriteGroup(String name, BufferedImage img, boolean rgb) throws IllegalAccessException {
        int id;
        if (this.is317()) {
            // New ids follow the current last file of the media archive, so a media archive with
            // no files fails here.
            id = this.getIndex(0).getArchive(4, false).getLastFile().getId() + 1;

            if (name == null || name.isEmpty()) {
                // Only classic groups get a default name; the name is used for their file lookup.
                name = "group_" + id + ".dat";
            }
        } else {
            id = this.getIndex(ArchiveIds.SPRITES).getLastArchive().getId() + 1;
        }
        SpriteGroup group;
        (group = new SpriteGroup(id)).name = name;

        if (img != null) {
            // Legacy caches get different image encoding, and an image that cannot be added
            // cancels creation before anything is written.
            if (!group.addImage(img, rgb, isOsrs())) {
                return null;
            }
        }
        if (this.is317()) {
            // Reserves the classic file slot before saveSpriteGroup writes into it.
            this.getIndex(0).getArchive(4, false).putFileData(id, null, -1);
        }

        if (!this.saveSpriteGroup(group)) {
            return null;
        }
        return group;
    }

    /**
     * Saves a sprite group to the cache.
     *
     * @param group the group.
     * @return true on success.
     */
    public final boolean saveSpriteGroup(SpriteGroup group) {
        if (this.is317()) {
            // The classic index stores the palette size, slot 0 included, in one byte, so a
            // group with 256 entries cannot be written there.
            if (!group.sprites.isEmpty() && group.sprites.get(0) instanceof IndexedSprite && ((IndexedSprite) group.sprites.get(0)).palette.length > 255) {
                return false;
            }
            // The name hash is recorded only after the index is saved successfully.
            group.writeToArchive(this);
            if (!this.getIndex(0).pack()) {
                return false;
            }

            NameCache.addHashedName(group.name, true);
            return true;
        } else {
            // A group is stored as file 0 of its own archive, matching what loadSpriteGroupByName
            // reads.
            this.getIndex(ArchiveIds.SPRITES).getOrCreateArchive(group.id, -1).putFileData(0, group.encode(this), -1);

            if (!this.getIndex(ArchiveIds.SPRITES).pack()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Whether this cache is older than revision 464: its sprite groups carry no alpha planes and
     * its interfaces have no line components.
     *
     * @return true for older revisions, and for caches whose revision is unknown.
     */
    public final boolean isOldRevision() {
        return this.getRevision() < 464;
    }

    /**
     * Whether this cache may only be viewed. Every cache opened here can be written.
     *
     * @return false
     */
    public final boolean isReadOnly() {
        return false;
    }

    /**
     * Whether interfaces of this cache can be exported to files. Every format can.
     *
     * @return true
     */
    public final boolean supportsExport() {
        return true;
    }

    /**
     * The option used when images are imported into sprite groups: fully transparent pixels take
     * the transparent palette slot.
     *
     * @return true
     */
    public final boolean getImportOptions() {
        return true;
    }

    /**
     * The revision of this cache, or -1 if the revision is currently unknown.
     *
     * @return the revision
     */
    public final int getRevision() {
        Integer rev;
        return (rev = this.revisionMap.get(ArchiveIds.INTERFACES)) == null ? -1 : rev;
    }

    /**
     * Sets the revision of this cache.
     *
     * @param rev the value to set to
     */
    public final void setRevision(int rev) {
        this.revisionMap.put(ArchiveIds.INTERFACES, rev);
    }

    /**
     * Whether the font ids of this cache are known; 317 components then store a font as an index
     * into them.
     */
    public final boolean hasFontIds() {
        return fontIds != null && fontIds.length > 0;
    }

    /**
     * Returns sprite information corresponding to the provided file id.
     *
     * @param index the index requested
     * @return the sprite information.
     */
    public final SpriteInfo getSpriteInfo(int index) {
        if (spriteInfos == null) {
            return null;
        }
        // Out-of-range ids and sprites not flagged in the table both give null.
        if (index >= 0 && index < this.spriteInfos.length) {
            return spriteInfos[index];
        }
        return null;
    }
}
