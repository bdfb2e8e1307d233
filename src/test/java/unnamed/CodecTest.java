/*
 * Tests the component codecs by round trip. For each revision and each component type 0 to 9,
 * builders fill a ComponentDefinition by reflection. The component is then encoded and decoded
 * into a fresh definition, and the test requires every byte consumed, every field equal and an
 * identical re-encoding. Two DefinitionCache instances over generated caches, one JS5 and one 317,
 * are shared by all tests. Each test sets the JS5 revision before encoding, since the layout
 * follows it. The builders stack: placed sets id and position, legacy adds the values IF1 and 317
 * share, if1 adds the click mask and if3 the newer layout.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Objects;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The component codecs, one test per codec: a component of every type, with a value other than
 * the default in each field the layout stores at the revision (and the values decoding derives),
 * is read back whole with every field equal; a new component of every type is read back whole.
 */
class CodecTest {

    @TempDir
    static Path dir;

    /**
     * Shared across tests; its revision is changed by each parameterised test before use.
     */
    private static DefinitionCache js5;
    private static DefinitionCache cache317;

    @BeforeAll
    static void open() throws IOException {
        TestCaches.createJs5(dir.resolve("js5"));
        js5 = new DefinitionCache(dir.resolve("js5").toString());
        // Revision 414 stores a font as the index of its name among these groups.
        String[] fonts = { "p11_full", "p12_full", "b12_full", "q8_full" };
        for (int font = 0; font < fonts.length; font++) {
            // Creates groups 600 to 603 in the sprites index, named by String.hashCode of each
            // font name; at 414, if1 uses 602, the third.
            js5.getIndex(ArchiveIds.SPRITES).getOrCreateArchive(600 + font, fonts[font].hashCode());
        }
        TestCaches.create317(dir.resolve("317"));
        cache317 = new DefinitionCache(dir.resolve("317").toString());
        // 317 fonts are stored as their index among the font ids, which are not 0 to 3 in a cache.
        cache317.fontIds = new Integer[] { 7, 4, 9, 5 };
    }

    @AfterAll
    static void close() {
        js5.close();
        cache317.close();
    }

    @ParameterizedTest
    @ValueSource(ints = { 568, 581, 621, 669, 670, 671 })
    void componentDecoderRoundTrips(int revision) throws IllegalAccessException {
        // The revision must be set first because encode and decode both consult the cache.
        js5.setRevision(revision);
        for (int type = 0; type <= 9; type++) {
            // if3 with rs2 true builds the ComponentDecoder layout for this revision.
            roundTrip(DefinitionCache.componentDecoder, js5, if3(type, revision, true));
        }
        // Key slots the keys editor set up but left empty are written as no keys.
        int slots = revision >= 581 ? 11 : 10;
        // All slots are allocated but every entry is null, so the decoded keyCodes must be null.
        assertNull(readBack(DefinitionCache.componentDecoder, js5, set(new ComponentDefinition(), "keyCodes",
                new byte[slots][], "keyModifiers", new byte[slots][], "keyRepeats", new int[slots])).keyCodes);
    }

    @ParameterizedTest
    @ValueSource(ints = { 534, 562 })
    void conditionalCodecRoundTripsBothLayouts(int revision) throws IllegalAccessException {
        js5.setRevision(revision);
        for (int type = 0; type <= 9; type++) {
            // The same codec must handle both layouts: if3 sets active, if1 does not.
            roundTrip(new ConditionalDefinitionCodec(), js5, if3(type, revision, true));
            roundTrip(new ConditionalDefinitionCodec(), js5, if1(type, revision));
        }
    }

    /**
     * OSRS (-1), 464 (no resize and position modes), 498 and 414 (IF1 only, fonts by name).
     */
    @ParameterizedTest
    @ValueSource(ints = { -1, 414, 464, 498 })
    void componentCodecRoundTripsBothLayouts(int revision) throws IllegalAccessException {
        js5.setRevision(revision);
        for (int type = 0; type <= 9; type++) {
            ComponentDefinition definition = if1(type, revision);
            roundTrip(DefinitionCache.componentCodec, js5, definition);
            if (revision == 414) {
                // An IF3 component is written in the only layout 414 reads.
                byte[] data = DefinitionCache.componentCodec.encode(js5, definition);
                definition.active = true;
                assertArrayEquals(data, DefinitionCache.componentCodec.encode(js5, definition));
            } else {
                // rs2 false gives the ComponentCodec form of the IF3 layout.
                roundTrip(DefinitionCache.componentCodec, js5, if3(type, revision, false));
            }
        }
    }

    @Test
    void widgetCodecRoundTrips() throws IllegalAccessException {
        for (int type = 0; type <= 9; type++) {
            // The font is fontIds[2], i.e. 9. noFuckingIdea 20 matches the interface that readBack
            // assumes when no group marker precedes the id.
            ComponentDefinition definition = legacy(type, cache317.fontIds[2], "active", true, "noFuckingIdea", 20,
                    "alpha", 200, "originalX", 0, "originalY", 0, "parentId", -1, "interfaceProperties",
                    new ComponentSettings());
            // Component 20 + type of interface 20; type 0 is its own container, written after a group marker.
            definition.id = 20 + type;
            set(definition, "optionAttributes", definition.optionType == 2 || type == 2 ? 0x25 : 0, "hasActions",
                    type == 2 || type == 7);
            // The children 22 and 23 are the ids given here to components of types 2 and 3, since
            // each id is 20 + type.
            if (type == 0) {
                set(definition, "children", new int[] { 22, 23 }, "childX", new int[] { 5, -6 }, "childY",
                        new int[] { 7, 8 });
            } else if (type == 1 || type == 4 || type == 7) {
                set(definition, "centeredText", true, "horizontalTextAlignment", 0, "verticalTextAlignment", 0,
                        "lineHeight", 0);
            } else if (type == 2) {
                definition.inventorySpriteNames[3] = "tile,0";
                set(definition, "swappableItems", true, "usableItems", true, "replaceItems", true);
            } else if (type == 5) {
                // Sprite ids are the file ids of the named .dat files in group 4 of index 0, so
                // names and ids agree.
                Archive media = cache317.getIndex(0).getArchive(4, false);
                set(definition, "spriteIdName", "tile,3", "spriteId", media.getFileId("tile.dat"), "spriteIndex", 3,
                        "secondarySpriteIdName", "mod_icons,1", "secondarySpriteId", media.getFileId("mod_icons.dat"),
                        "secondarySpriteIndex", 1);
            } else if (type == 6) {
                definition.modelId = 300;
            }
            roundTrip(DefinitionCache.widgetCodec, cache317, definition);
        }
    }

    /**
     * Encodes the component and reads it back (a 317 record after its id header, as
     * InterfaceManager reads it): every byte is read, every field comes back and the copy
     * encodes to the same bytes. Then a new component of the type is read back whole.
     */
    private static void roundTrip(Codec<ComponentDefinition> codec, DefinitionCache cache,
            ComponentDefinition definition) throws IllegalAccessException {
        ComponentDefinition copy = readBack(codec, cache, definition);
        for (Field field : definition.getFields()) {
            // Static fields are compared as null to null, so only instance values take part.
            Object value = Modifier.isStatic(field.getModifiers()) ? null : field.get(definition);
            Object read = Modifier.isStatic(field.getModifiers()) ? null : field.get(copy);
            // The message carries the type, revision, field name and both values so that a failure
            // shows which field drifted.
            assertTrue(Objects.deepEquals(value, read), () -> "type " + definition.type + " at " + cache.getRevision()
                    + ": " + field.getName() + " " + Arrays.deepToString(new Object[] { value, read }));
        }
        // Revision 414 stores a font only as one of the four named ones.
        readBack(codec, cache, set(new ComponentDefinition(definition.id), "noFuckingIdea", definition.noFuckingIdea,
                "type", definition.type, "fontId", cache.getRevision() == 414 ? definition.fontId : -1));
    }

    private static ComponentDefinition readBack(Codec<ComponentDefinition> codec, DefinitionCache cache,
            ComponentDefinition definition) {
        byte[] data = codec.encode(cache, definition);
        ByteReader reader = new ByteReader(data);
        ComponentDefinition copy = new ComponentDefinition(definition.id);
        if (codec instanceof WidgetCodec) {
            // The widget header starts with an unsigned short. 0xFFFF marks a group marker
            // followed by the interface id and then the component id; otherwise the interface
            // defaults to 20.
            int id = reader.readShort() & 0xFFFF;
            copy.noFuckingIdea = 20;
            if (id == 0xFFFF) {
                copy.noFuckingIdea = reader.readShort() & 0xFFFF;
                id = reader.readShort() & 0xFFFF;
            }
            assertEquals(definition.id, id);
        }
        codec.decode(cache, copy, reader);
        // Any unread byte means decode and encode disagree on the layout.
        assertEquals(0, reader.remaining(), () -> "type " + definition.type + " at " + cache.getRevision());
        // Re-encoding the copy must reproduce the original bytes exactly, catching fields that
        // decode sets but encode writes differently.
        assertArrayEquals(data, codec.encode(cache, copy));
        return copy;
    }

    /**
     * A component in the IF3 layout of ComponentDecoder (rs2) or ComponentCodec.
     */
    private static ComponentDefinition if3(int type, int revision, boolean rs2) {
        // Revision 464 is the only one without resize and position modes.
        boolean modes = revision != 464;
        // Below 669 the RS2 layout stores ids of -1 as 0xFFFF.
        boolean none = rs2 && revision < 669;
        ComponentDefinition definition = set(placed(type), "active", true, "hidden", true, "applyText", "Apply",
                "options", new String[] { "Open", "Close" }, "dragDeadZone", 5, "dragDeadTime", 6, "dragRenderBehavior",
                true, "targetVerb", "Cast", "onLoadListener", new Object[] { 1, "test", 2 }, "onScrollWheelListener",
                new Object[] { 4 }, "varTransmitTriggers", new int[] { 1, 2 }, "statTransmitTriggers", new int[] { 3 },
                "scrollable", type == 0 && modes || rs2 && revision >= 581, "interfaceProperties",
                new ComponentSettings(0x1802, rs2 && revision >= 562 ? 7 : -1));
        if (modes) {
            set(definition, "horizontalResizeMode", revision >= 671 ? 4 : 1, "verticalResizeMode", 2,
                    "horizontalPositionMode", 1, "verticalPositionMode", 2);
        }
        if (type == 0) {
            set(definition, "scrollWidth", 300, "scrollHeight", 400);
        } else if (type == 3) {
            set(definition, "textColor", 0xFF00FF, "filled", true, "alpha", 60);
        } else if (type == 4) {
            set(definition, "fontId", none ? -1 : TestCaches.FONT, "text", "Hello", "lineHeight", 12,
                    "horizontalTextAlignment", 1, "verticalTextAlignment", 2, "shaded", true, "textColor", 0xFFFFFF);
        } else if (type == 5) {
            set(definition, "spriteId", 500, "spriteRotation", 90, "repeatSprite", true, "tileSprite", rs2, "alpha",
                    100, "borderThickness", 2, "shadowColor", 0x123456, "flipVertically", true, "flipHorizontally",
                    true);
        } else if (type == 6) {
            boolean flag = !rs2 || revision < 621;
            set(definition, "modelType", 1, "modelId", none ? -1 : rs2 ? 70000 : 7, "offsetX", -4, "offsetY", 5,
                    "rotationX", 100, "rotationY", 200, "rotationZ", 300, "modelZoom", 600, "modelFlag", flag,
                    "modelHeightOverride", modes && flag ? -3 : 0, "viewportWidth", modes ? 40 : 0, "viewportHeight",
                    modes ? 50 : 0);
        } else if (type == 9) {
            set(definition, "originalHeight", rs2 ? 20 : -20, "lineWidth", 3, "textColor", 0x20E020, "mirrored", modes);
        }
        // The ComponentCodec layout stops here, with an animation only on models (12 for type 6,
        // else -1).
        if (!rs2) {
            return set(definition, "animationId", type == 6 ? 12 : -1);
        }
        // A newer component (magic 3) is written and read as magic -1 below 581.
        set(definition, "magic", 3, "keyCodes", new byte[][] { { 5, 9 } }, "onDragListener", new Object[] { "drag" },
                "globalStringChangedScript", new Object[] { 7 }, "globalStringTrigger", new int[] { 4 });
        if (type == 5 && revision >= 562) {
            // From 562 a sprite component also carries a text colour.
            definition.textColor = 0xABCDEF;
        }
        if (type == 6 && revision < 621) {
            set(definition, "secondaryModelId", -1, "modelShortY", 8, "modelFlag2", true);
        } else if (type == 6) {
            // Both transforms: six values, or the offset mode with a z offset.
            boolean offset = revision == 621 || revision == 671;
            set(definition, "secondaryModelId", none ? -1 : 12, "modelOffsetMode", offset, "modelOffsetZ",
                    offset ? 7 : 0, "modelRotateFlag", true, "modelFlag3", true);
        }
        if (revision >= 562) {
            // 11 key slots from 581, 10 before; only slots 1 and 4 are filled, the rest stay null.
            int slots = revision >= 581 ? 11 : 10;
            set(definition, "extraText", "Extra", "optionCursors", new int[] { -1, 42, -1, 43 }, "targetName", "Target",
                    "minSetting", -1, "maxSetting", 20, "keyCodes", new byte[slots][], "keyModifiers",
                    new byte[slots][], "keyRepeats", new int[slots]);
            for (int slot : new int[] { 1, 4 }) {
                definition.keyCodes[slot] = new byte[] { (byte) (slot + 4) };
                definition.keyModifiers[slot] = new byte[] { (byte) slot };
                // Slot 1 repeats at 300 and slot 4 at -1, so both a set and an unset repeat are
                // covered.
                definition.keyRepeats[slot] = slot == 1 ? 300 : -1;
            }
        }
        if (revision >= 581) {
            // The map holds one integer value and one string value, under keys 1 and 70000.
            definition.map.put(1, 5);
            definition.map.put(70000, "text");
            set(definition, "minWidth", revision >= 671 ? 16 : 0, "minHeight", revision >= 671 ? 9 : 0,
                    "transparentSprite", type == 5, "textFlag", type == 4, "alpha", type == 4 ? 50 : definition.alpha,
                    "textExtra", type == 4 ? 3 : 0, "settingHash", 1234, "itemOnItemScript", new Object[] { 3 });
        }
        return definition;
    }

    /**
     * A component in the IF1 layout (ComponentCodec.encodeLegacy), with the click mask decoding
     * builds from its flags, actions, spell and option type.
     */
    private static ComponentDefinition if1(int type, int revision) {
        // At 414 the font is 602, one of the named groups made in open; elsewhere it is
        // TestCaches.FONT.
        ComponentDefinition definition = legacy(type, revision == 414 ? 602 : TestCaches.FONT);
        // The mask starts from the permission legacy set: bits 23 and 25 for types 2 and 7, else
        // 0.
        int mask = definition.interfaceProperties.permission;
        if (type == 2) {
            definition.inventorySpriteIds[3] = 77;
            // Type 2 adds the top four bits and type 7 bit 30, matching what decoding derives from
            // inventory flags.
            mask |= 0xF0000000;
        } else if (type == 5) {
            set(definition, "spriteId", 500, "secondarySpriteId", 501);
        } else if (type == 6) {
            set(definition, "secondaryModelType", 1, "modelId", 7);
        } else if (type == 7) {
            mask |= 0x40000000;
        }
        // 0x25 << 11 is 0x12800. Type 1 (option type 2) gets only this, while type 0 (option type
        // 1) instead gets 0x400000 below.
        mask |= definition.optionType == 2 || type == 2 ? 0x25 << 11 : 0;
        if (definition.optionType != 2 && revision != 414) {
            // Option type 1 adds 0x400000 and option type 6 adds 1; revision 414 adds neither.
            mask |= definition.optionType == 1 ? 0x400000 : 1;
        }
        return set(definition, "interfaceProperties", new ComponentSettings(mask, -1));
    }

    /**
     * A component with the values the IF1 and 317 layouts share for its type, then the values.
     */
    private static ComponentDefinition legacy(int type, int font, Object... values) {
        // Option types cycle by type: 0→1, 1→2, 2→6, 3→1, so each value appears on at least three
        // types.
        int optionType = new int[] { 1, 2, 6 }[type % 3];
        ComponentDefinition definition = set(placed(type), "optionType", optionType, "alpha", 100, "hoverId", 300,
                "scriptOperators", new int[] { 1, 2 }, "scriptDefaults", new int[] { 10, 40000 }, "scriptInstructions",
                new int[][] { { 5, 300, 0 }, {} }, "filled", type == 3, "interfaceProperties",
                new ComponentSettings(type == 2 || type == 7 ? 1 << 23 | 1 << 25 : 0, -1));
        if (type == 0) {
            set(definition, "scrollHeight", 300, "hidden", true);
        } else if (type == 1) {
            set(definition, "unknown1", 7, "unknown2", 3);
        } else if (type == 2 || type == 7) {
            set(definition, "inventoryIds", new int[28], "inventoryAmounts", new int[28], "paddingX",
                    type == 2 ? 4 : -3, "paddingY", 5, "configActions",
                    new String[] { "Use", null, "Drop", null, null });
        } else if (type == 6) {
            set(definition, "modelType", 1, "animationId", 12, "modelZoom", 600, "rotationX", 100, "rotationY", 200);
        } else if (type == 8) {
            definition.text = "Tooltip";
        }
        if (type == 2) {
            // Slot 3 is the same slot that if1 and the widget test give a sprite id or name.
            definition.inventorySpriteX[3] = 10;
            definition.inventorySpriteY[3] = -2;
        }
        if (type == 1 || type == 4 || type == 7) {
            set(definition, "horizontalTextAlignment", 1, "verticalTextAlignment", type == 7 ? 0 : 2, "lineHeight",
                    type == 7 ? 0 : 12, "fontId", font, "shaded", true);
        }
        if (type == 1 || type == 3 || type == 4 || type == 7) {
            definition.textColor = 0xFF00FF;
        }
        if (type == 3 || type == 4) {
            set(definition, "secondaryColor", 0x00FF00, "defaultHoverColor", 0x0000FF, "secondaryHoverColor", 0xFFFF00);
        }
        if (type == 4) {
            set(definition, "text", "Hello", "secondaryText", "Bye");
        }
        // A spell verb and name are set where the mask gains 0x25 << 11.
        if (optionType == 2 || type == 2) {
            set(definition, "targetVerb", "Cast", "spellName", "Spell");
        }
        // Option type 1 gets the tooltip "Ok", option type 6 "Continue".
        if (optionType != 2) {
            set(definition, "writtenTooltip", "Press", "tooltip", optionType == 1 ? "Ok" : "Continue");
        }
        // The extra pairs are applied last, so they override any value set above.
        return set(definition, values);
    }

    /**
     * A component of the type in interface 1, its parent (for types other than 0) component 2.
     */
    private static ComponentDefinition placed(int type) {
        // Interface 1 sits in the high 16 bits: the id is 65541 + type and the parent is 65538.
        return set(new ComponentDefinition((1 << 16) + 5 + type), "parentId", type == 0 ? -1 : (1 << 16) + 2, "type",
                type, "contentType", 40000, "originalX", -12, "originalY", 34, "originalWidth", 4, "originalHeight", 7);
    }

    /**
     * Sets the named fields to the values, given in pairs.
     */
    private static ComponentDefinition set(ComponentDefinition definition, Object... values) {
        try {
            for (int index = 0; index < values.length; index += 2) {
                // getField finds public fields only; each even index names a field and the next
                // one holds its value.
                ComponentDefinition.class.getField((String) values[index]).set(definition, values[index + 1]);
            }
        } catch (ReflectiveOperationException e) {
            // Reflection's checked exceptions become unchecked so the builders can be chained in
            // expressions.
            throw new IllegalStateException(e);
        }
        return definition;
    }
}
