/*
 * Converts a component definition to and from its binary form for one cache revision. decode fills
 * a ComponentDefinition from a ByteReader, and encode writes one into a new byte array. Both walk
 * the same field order, and each optional field is guarded by the same test: the revision taken
 * from the DefinitionCache, the component type, or the magic value. A change to one direction must
 * therefore be made to the other as well. The listener and int-array helpers are shared by both
 * directions, and countCursors packs the cursor count into the option byte that decode splits.
 */
package unnamed;

import java.util.Map;

public class ComponentDecoder implements Codec<ComponentDefinition> {

    /**
     * Reads one component's fields in a fixed order from the reader's current position. Every read
     * advances the reader, so a read that is skipped or added shifts every later field.
     */
    @Override
    public void decode(DefinitionCache repository, ComponentDefinition definition, ByteReader buffer) {
        definition.active = true;
        int revision = repository.getRevision();
        // old is true below revision 669 and is passed to every smart read here. encode computes
        // it the same way for its smart writes, so both sides agree on the form.
        boolean old = revision < 669;
        // From revision 581 a magic byte leads the record, and 255 is stored as -1. Later tests on
        // magic >= 0, >= 2 and >= 3 switch optional fields on, so -1 leaves all of them out.
        if(revision >= 581) {
            int magic = buffer.readByte() & 0xff;
            if(magic == 255) {
                magic = -1;
            }
            definition.magic = magic;
        } else {
            // Older records still carry this byte. It is skipped and magic is forced to -1, so
            // every magic-gated field below is read as for -1.
            buffer.skip(1);
            definition.magic = -1;
        }
        definition.type = buffer.readByte() & 0xff;
        // From revision 562 the top bit of the type byte marks a following extra-text string. For
        // example, 0x86 gives type 6 and reads extraText. Before 562 the whole byte is the type.
        if(revision >= 562 && (definition.type & 0x80) != 0) {
            definition.type &= 0x7f;
            definition.extraText = buffer.readCString();
        }
        definition.contentType = buffer.readShort() & 0xffff;
        // Positions are read as signed shorts, while the sizes around them are masked to the range
        // 0 to 65535.
        definition.originalX = buffer.readShort();
        definition.originalY = buffer.readShort();
        definition.originalWidth = buffer.readShort() & 0xffff;
        definition.originalHeight = buffer.readShort() & 0xffff;
        definition.horizontalResizeMode = buffer.readByte();
        definition.verticalResizeMode = buffer.readByte();
        definition.horizontalPositionMode = buffer.readByte();
        definition.verticalPositionMode = buffer.readByte();
        // Minimum sizes exist only from revision 671, and only when either resize mode is 4.
        // encode applies the same test.
        if(revision >= 671 && (definition.horizontalResizeMode == 4 || definition.verticalResizeMode == 4)) {
            definition.minWidth = buffer.readShort() & 0xffff;
            definition.minHeight = buffer.readShort() & 0xffff;
        }
        definition.parentId = buffer.readShort() & 0xffff;
        // 0xffff means no parent. Otherwise the stream holds only the low 16 bits, and the high
        // bits come from this component's own id: id 0x00120005 with a stored 3 gives parentId
        // 0x00120003. definition.id is read here, so it needs its value before decode is called.
        if(definition.parentId == '\uffff') {
            definition.parentId = -1;
        } else {
            definition.parentId += definition.id & ~0xffff;
        }

        // Bit 1 is hidden. Bit 2 counts as scrollable only when magic is non-negative; with magic
        // -1, a type 0 component carries scrollable in its own byte below.
        int flags = buffer.readByte() & 0xff;

        definition.hidden = (flags & 1) != 0;
        if(definition.magic >= 0) {
            definition.scrollable = (flags & 2) != 0;
        }

        // Type 0 carries the scroll area size, plus the separate scrollable byte when magic is -1.
        if(definition.type == 0) {
            definition.scrollWidth = buffer.readShort() & 0xffff;
            definition.scrollHeight = buffer.readShort() & 0xffff;
            if(definition.magic < 0) {
                definition.scrollable = (buffer.readByte() & 0xff) == 1;
            }
        }

        // Type 5 fields. The sprite flag byte holds repeatSprite in bit 1 and tileSprite in bit 2.
        // A trailing color int follows from revision 562, and a transparency byte follows when
        // magic is at least 3.
        if(definition.type == 5) {
            definition.spriteId = buffer.readInt();
            definition.spriteRotation = buffer.readShort() & 0xffff;
            int spriteFlags = buffer.readByte() & 0xff;
            definition.repeatSprite = (spriteFlags & 1) != 0;
            definition.tileSprite = (spriteFlags & 2) != 0;
            definition.alpha = buffer.readByte() & 0xff;
            definition.borderThickness = buffer.readByte() & 0xff;
            definition.shadowColor = buffer.readInt();
            definition.flipVertically = (buffer.readByte() & 0xff) == 1;
            definition.flipHorizontally = (buffer.readByte() & 0xff) == 1;
            if(revision >= 562) {
                definition.textColor = buffer.readInt();
            }
            if(definition.magic >= 3) {
                definition.transparentSprite = (buffer.readByte() & 0xff) == 1;
            }
        }

        // Type 6 fields. modelType is set to 1 without being read from the stream.
        if(definition.type == 6) {
            definition.modelType = 1;
            definition.modelId = buffer.readSmartOptional(old);
            // Before revision 621 the model block is a fixed run of shorts and flag bytes, with
            // 0xffff meaning no secondary model. From 621 a flag byte chooses which block follows,
            // and the secondary model id is a smart value.
            if(revision < 621) {
                definition.offsetX = buffer.readShort();
                definition.offsetY = buffer.readShort();
                definition.rotationX = buffer.readShort() & 0xffff;
                definition.rotationY = buffer.readShort() & 0xffff;
                definition.rotationZ = buffer.readShort() & 0xffff;
                definition.modelZoom = buffer.readShort() & 0xffff;
                definition.secondaryModelId = buffer.readShort() & 0xffff;
                if(definition.secondaryModelId == '\uffff') {
                    definition.secondaryModelId = -1;
                }
                definition.modelFlag = (buffer.readByte() & 0xff) == 1;
                definition.modelHeightOverride = buffer.readShort();
                definition.modelShortY = buffer.readShort();
                definition.modelFlag2 = (buffer.readByte() & 0xff) == 1;
            } else {
                // Bit 1 selects a six-short block and bit 2 a seven-short block that adds
                // modelOffsetZ; bit 1 wins if both are set. With neither bit set, offsets,
                // rotations and zoom keep whatever values the definition already held. Bits 4 and
                // 8 are plain booleans.
                int modelFlags = buffer.readByte() & 0xff;
                boolean hasOffset = 1 == (modelFlags & 1);
                definition.modelOffsetMode = 2 == (modelFlags & 2);
                definition.modelRotateFlag = 4 == (modelFlags & 4);
                definition.modelFlag3 = 8 == (modelFlags & 8);
                if(hasOffset) {
                    definition.offsetX = buffer.readShort();
                    definition.offsetY = buffer.readShort();
                    definition.rotationX = buffer.readShort() & 0xffff;
                    definition.rotationY = buffer.readShort() & 0xffff;
                    definition.rotationZ = buffer.readShort() & 0xffff;
                    definition.modelZoom = buffer.readShort() & 0xffff;
                } else if(definition.modelOffsetMode) {
                    definition.offsetX = buffer.readShort();
                    definition.offsetY = buffer.readShort();
                    definition.modelOffsetZ = buffer.readShort();
                    definition.rotationX = buffer.readShort() & 0xffff;
                    definition.rotationY = buffer.readShort() & 0xffff;
                    definition.rotationZ = buffer.readShort() & 0xffff;
                    // In this block modelZoom is read signed, unlike the masked read in the
                    // six-short block.
                    definition.modelZoom = buffer.readShort();
                }
                definition.secondaryModelId = buffer.readSmartOptional(old);
            }

            // A viewport size is present only when the resize mode on the matching axis is
            // non-zero.
            if(definition.horizontalResizeMode != 0) {
                definition.viewportWidth = buffer.readShort() & 0xffff;
            }

            if(definition.verticalResizeMode != 0) {
                definition.viewportHeight = buffer.readShort() & 0xffff;
            }
        }

        // Type 4 text fields. The text flag needs magic >= 2, the alpha byte needs revision 581,
        // and textExtra needs a non-negative magic.
        if(definition.type == 4) {
            definition.fontId = buffer.readSmartOptional(old);
            if(definition.magic >= 2) {
                definition.textFlag = (buffer.readByte() & 0xff) == 1;
            }
            definition.text = buffer.readCString();
            definition.lineHeight = buffer.readByte() & 0xff;
            definition.horizontalTextAlignment = buffer.readByte() & 0xff;
            definition.verticalTextAlignment = buffer.readByte() & 0xff;
            definition.shaded = (buffer.readByte() & 0xff) == 1;
            definition.textColor = buffer.readInt();
            if (revision >= 581) {
                definition.alpha = buffer.readByte() & 0xff;
            }
            if(definition.magic >= 0) {
                definition.textExtra = buffer.readByte() & 0xff;
            }
        }

        // Type 3 is a color, a fill flag and an alpha. textColor is shared by types 3, 4, 5 and 9,
        // and each type reads it at its own place in the record.
        if(definition.type == 3) {
            definition.textColor = buffer.readInt();
            definition.filled = (buffer.readByte() & 0xff) == 1;
            definition.alpha = buffer.readByte() & 0xff;
        }

        // Type 9 is a line width, a color and a mirrored flag.
        if(definition.type == 9) {
            definition.lineWidth = buffer.readByte() & 0xff;
            definition.textColor = buffer.readInt();
            definition.mirrored = (buffer.readByte() & 0xff) == 1;
        }

        // The 24-bit permission is read here but wrapped in ComponentSettings only further down,
        // after the setting shorts whose presence it decides.
        int permission = buffer.readMedium();
        int keyOffset = buffer.readByte() & 0xff;
        // From revision 562 this byte starts a linked list of key slots. Each link byte holds the
        // slot index plus one in its high nibble and the top four bits of a 12-bit repeat value in
        // its low nibble. A zero link ends the list.
        if (revision >= 562) {
            if (keyOffset != 0) {
                // The slot table has 11 entries from revision 581 and 10 before, and encode walks
                // the same count.
                int length = revision >= 581 ? 11 : 10;
                definition.keyCodes = new byte[length][];
                definition.keyModifiers = new byte[length][];
                definition.keyRepeats = new int[length];

                while (keyOffset != 0) {
                    int index = (keyOffset >> 4) - 1;
                    // Trace: link 0x23 followed by byte 0x45 gives index 1 and a repeat of 0x345,
                    // which is 837. The value 0xFFF is stored as -1.
                    keyOffset = (keyOffset << 8) | (buffer.readByte() & 0xff);
                    keyOffset &= 0xFFF;
                    if (keyOffset == 4095) {
                        keyOffset = -1;
                    }
                    byte keyCode = (byte) buffer.readByte();
                    // hasKeyModifier is set from the key code byte, not from the modifier byte
                    // read next.
                    if (keyCode != 0) {
                        definition.hasKeyModifier = true;
                    }
                    byte keyModifier = (byte) buffer.readByte();
                    definition.keyRepeats[index] = keyOffset;
                    definition.keyCodes[index] = new byte[] { keyCode };
                    definition.keyModifiers[index] = new byte[] { keyModifier };
                    // The next link byte comes after the two key bytes, so each slot in the stream
                    // is link, repeat low byte, code, modifier.
                    keyOffset = buffer.readByte() & 0xff;
                }
            }
        } else if (keyOffset > 0) {
            // Before revision 562 the byte is a count of raw key codes, all stored in keyCodes[0].
            // keyModifiers and keyRepeats stay unset.
            definition.keyCodes = new byte[1][keyOffset];
            for (int i = 0; i < keyOffset; i++) {
                definition.keyCodes[0][i] = (byte) buffer.readByte();
            }
        }

        definition.applyText = buffer.readCString();
        // The low nibble is the option count and the high nibble the cursor count, so 0x23 means
        // three options and two cursors.
        int optionByte = buffer.readByte() & 0xff;
        int optionLength = optionByte & 0xF;
        int cursorCount = optionByte >> 4;

        if(optionLength > 0) {
            definition.options = new String[optionLength];
            for(int i = 0; i < optionLength; ++i) {
                definition.options[i] = buffer.readCString();
            }
        }
        // At most two cursors are read, whatever the nibble says. The first index also sets the
        // array length to index plus one with every other slot -1, so a second index must fall
        // below it.
        if (revision >= 562) {
            if (cursorCount > 0) {
                int lastIndex = buffer.readByte() & 0xff;
                definition.optionCursors = new int[lastIndex + 1];
                for (int i = 0; i < definition.optionCursors.length; i++) {
                    definition.optionCursors[i] = -1;
                }
                definition.optionCursors[lastIndex] = buffer.readShort() & 0xffff;
            }
            if (cursorCount > 1) {
                int cursorIndex = buffer.readByte() & 0xff;
                definition.optionCursors[cursorIndex] = buffer.readShort() & 0xffff;
            }
            // An empty target name is stored as null, and encode writes null back as an empty
            // string.
            definition.targetName = buffer.readCString();
            if (definition.targetName.equals("")) {
                definition.targetName = null;
            }
        }

        // The three drag fields and the target verb are read at every revision.
        definition.dragDeadZone = buffer.readByte() & 0xff;
        definition.dragDeadTime = buffer.readByte() & 0xff;
        definition.dragRenderBehavior = (buffer.readByte() & 0xff) == 1;
        definition.targetVerb = buffer.readCString();
        // From revision 562 the setting, min and max shorts are present only when
        // ComponentSettings.getOptionType of the permission is non-zero. 0xffff in each of them
        // becomes -1.
        if(revision >= 562) {
            int setting = -1;
            if(ComponentSettings.getOptionType(permission) != 0) {
                setting = buffer.readShort() & 0xffff;
                if(setting == '\uffff') {
                    setting = -1;
                }
                definition.minSetting = buffer.readShort() & 0xffff;
                if(definition.minSetting == '\uffff') {
                    definition.minSetting = -1;
                }
                definition.maxSetting = buffer.readShort() & 0xffff;
                if(definition.maxSetting == '\uffff') {
                    definition.maxSetting = -1;
                }
            }
            // settingHash is present only for a non-negative magic, with 0xffff mapped to -1.
            if(definition.magic >= 0) {
                definition.settingHash = buffer.readShort() & 0xffff;
                if(definition.settingHash == '\uffff') {
                    definition.settingHash = -1;
                }
            }
            // Built once the setting is known. Before revision 562 the setting is always -1.
            definition.interfaceProperties = new ComponentSettings(permission, setting);
            if(definition.magic >= 0) {
                // The parameter map holds up to 255 integer entries followed by up to 255 string
                // entries. Keys are 24-bit values.
                int integerLength = buffer.readByte() & 0xff;
                for(int i = 0; i < integerLength; ++i) {
                    int key = buffer.readMedium();
                    int value = buffer.readInt();
                    definition.map.put(key, value);
                }
                int stringLength = buffer.readByte() & 0xff;
                for(int i = 0; i < stringLength; ++i) {
                    int key = buffer.readMedium();
                    // One byte before each string value is read and discarded; encode writes 0 in
                    // that place.
                    buffer.readByte();
                    String value = buffer.readCString();
                    definition.map.put(key, value);
                }
            }
        } else {
            definition.interfaceProperties = new ComponentSettings(permission, -1);
        }

        // Twenty listener lists are always read, plus the item-on-item list when magic is
        // non-negative. encode writes them in the same order, so a reordering must be made on both
        // sides.
        definition.onLoadListener = readListeners(definition, buffer);
        definition.onMouseOverListener = readListeners(definition, buffer);
        definition.onMouseLeaveListener = readListeners(definition, buffer);
        definition.onTargetLeaveListener = readListeners(definition, buffer);
        definition.onTargetEnterListener = readListeners(definition, buffer);
        definition.onVarTransmitListener = readListeners(definition, buffer);
        definition.onInvTransmitListener = readListeners(definition, buffer);
        definition.onStatTransmitListener = readListeners(definition, buffer);
        definition.onTimerListener = readListeners(definition, buffer);
        definition.onOpListener = readListeners(definition, buffer);
        if(definition.magic >= 0) {
            definition.itemOnItemScript = readListeners(definition, buffer);
        }
        definition.onMouseRepeatListener = readListeners(definition, buffer);
        definition.onClickListener = readListeners(definition, buffer);
        definition.onClickRepeatListener = readListeners(definition, buffer);
        definition.onReleaseListener = readListeners(definition, buffer);
        definition.onDragListener = readListeners(definition, buffer);
        definition.onHoldListener = readListeners(definition, buffer);
        definition.onDragCompleteListener = readListeners(definition, buffer);
        definition.onScrollWheelListener = readListeners(definition, buffer);
        definition.globalConfigChangedScript = readListeners(definition, buffer);
        definition.globalStringChangedScript = readListeners(definition, buffer);
        // Five trigger arrays end the record, each a byte count of ints, where a count of zero
        // gives null.
        definition.varTransmitTriggers = readIntArray(buffer);
        definition.invTransmitTriggers = readIntArray(buffer);
        definition.statTransmitTriggers = readIntArray(buffer);
        definition.globalConfigTrigger = readIntArray(buffer);
        definition.globalStringTrigger = readIntArray(buffer);
    }

    /**
     * Writes the fields in the order decode reads them, under the same revision, type and magic
     * tests, and returns the collected bytes. Fields are taken from the definition as they stand.
     */
    @Override
    public byte[] encode(DefinitionCache repository, ComponentDefinition definition) {
        int revision = repository.getRevision();
        boolean old = revision < 669;
        if(revision < 581) {
            // These revisions have no magic byte and decode reads every component as magic -1,
            // so the fields that depend on the magic are written as for -1.
            definition.magic = -1;
        }

        ByteWriter stream = new ByteWriter(100);
        // From revision 581 the magic is written as it is. Before that, a placeholder byte fills
        // the slot that decode skips.
        if(revision >= 581) {
            stream.writeUnsignedByte(definition.magic);
        } else {
            stream.writeUnsignedByte(-1);
        }
        // extraText is sent only from revision 562 and only when it is non-null. A null extraText
        // leaves the top bit of the type byte clear.
        boolean extraText = revision >= 562 && definition.extraText != null;
        stream.writeUnsignedByte(extraText ? definition.type | 0x80 : definition.type);
        // From revision 562 on, bit 0x80 of the type byte announces the extra-text string, as
        // decode expects.
        if(extraText) {
            stream.writeCString(definition.extraText == null ? "" : definition.extraText);
        }
        stream.writeShort(definition.contentType);
        stream.writeShort(definition.originalX);
        stream.writeShort(definition.originalY);
        stream.writeShort(definition.originalWidth);
        stream.writeShort(definition.originalHeight);
        stream.writeUnsignedByte(definition.horizontalResizeMode);
        stream.writeUnsignedByte(definition.verticalResizeMode);
        stream.writeUnsignedByte(definition.horizontalPositionMode);
        stream.writeUnsignedByte(definition.verticalPositionMode);
        if (revision >= 671 && (definition.horizontalResizeMode == 4 || definition.verticalResizeMode == 4)) {
            stream.writeShort(definition.minWidth);
            stream.writeShort(definition.minHeight);
        }
        // parentId is written as it is held. decode rebuilds the high bits from the component id
        // and reads 0xffff as -1.
        stream.writeShort(definition.parentId);

        // Same bit layout decode reads: 1 for hidden, and 2 for scrollable only when magic is
        // non-negative.
        int flag = 0;
        if(definition.hidden) {
            flag = 1;
        }
        if(definition.magic >= 0 && definition.scrollable) {
            flag |= 2;
        }
        stream.writeUnsignedByte(flag);

        if(definition.type == 0) {
            stream.writeShort(definition.scrollWidth);
            stream.writeShort(definition.scrollHeight);
            // With magic -1, scrollable gets its own byte instead of bit 2.
            if(definition.magic < 0) {
                stream.writeUnsignedByte(definition.scrollable ? 1 : 0);
            }
        }

        if(definition.type == 5) {
            stream.writeInt(definition.spriteId);
            stream.writeShort(definition.spriteRotation);
            // Packs repeatSprite into bit 1 and tileSprite into bit 2, the bits decode tests.
            int spriteFlags = 0;
            if(definition.repeatSprite) {
                spriteFlags = 1;
            }
            if(definition.tileSprite) {
                spriteFlags |= 2;
            }
            stream.writeUnsignedByte(spriteFlags);
            stream.writeUnsignedByte(definition.alpha);
            stream.writeUnsignedByte(definition.borderThickness);
            stream.writeInt(definition.shadowColor);
            stream.writeUnsignedByte(definition.flipVertically ? 1 : 0);
            stream.writeUnsignedByte(definition.flipHorizontally ? 1 : 0);
            if(revision >= 562) {
                stream.writeInt(definition.textColor);
            }
            if(definition.magic >= 3) {
                stream.writeUnsignedByte(definition.transparentSprite ? 1 : 0);
            }
        }

        if(definition.type == 6) {
            stream.writeSmartNullable(definition.modelId, old);

            // Pre-621 layout. secondaryModelId goes out as a plain short, which decode maps from
            // 0xffff to -1.
            if(revision < 621) {
                stream.writeShort(definition.offsetX);
                stream.writeShort(definition.offsetY);
                stream.writeShort(definition.rotationX);
                stream.writeShort(definition.rotationY);
                stream.writeShort(definition.rotationZ);
                stream.writeShort(definition.modelZoom);
                stream.writeShort(definition.secondaryModelId);
                stream.writeUnsignedByte(definition.modelFlag ? 1 : 0);
                stream.writeShort(definition.modelHeightOverride);
                stream.writeShort(definition.modelShortY);
                stream.writeUnsignedByte(definition.modelFlag2 ? 1 : 0);
            } else {
                int modelFlags = 0;
                // The six-short block is sent only when offset mode is off and some value differs
                // from zero offsets, zero rotations and zoom 100. All zeros with zoom 100 writes
                // no block, and decode then leaves those fields as the definition held them.
                // offset is false whenever modelOffsetMode is true, so bits 1 and 2 are never set
                // together.
                boolean offset = !definition.modelOffsetMode && (definition.offsetX != 0 || definition.offsetY != 0 || definition.rotationX != 0 ||
                        definition.rotationY != 0 || definition.rotationZ != 0 || definition.modelZoom != 100);
                if(offset) {
                    modelFlags = 1;
                }
                if (definition.modelOffsetMode) {
                    modelFlags |= 2;
                }
                if (definition.modelRotateFlag) {
                    modelFlags |= 4;
                }
                if (definition.modelFlag3) {
                    modelFlags |= 8;
                }
                stream.writeUnsignedByte(modelFlags);
                if (offset) {
                    stream.writeShort(definition.offsetX);
                    stream.writeShort(definition.offsetY);
                    stream.writeShort(definition.rotationX);
                    stream.writeShort(definition.rotationY);
                    stream.writeShort(definition.rotationZ);
                    stream.writeShort(definition.modelZoom);
                } else if(definition.modelOffsetMode) {
                    stream.writeShort(definition.offsetX);
                    stream.writeShort(definition.offsetY);
                    stream.writeShort(definition.modelOffsetZ);
                    stream.writeShort(definition.rotationX);
                    stream.writeShort(definition.rotationY);
                    stream.writeShort(definition.rotationZ);
                    stream.writeShort(definition.modelZoom);
                }
                // From revision 621 the secondary model is a smart value using the same old form
                // as modelId.
                stream.writeSmartNullable(definition.secondaryModelId, old);
            }
            if(definition.horizontalResizeMode != 0) {
                stream.writeShort(definition.viewportWidth);
            }
            if(definition.verticalResizeMode != 0) {
                stream.writeShort(definition.viewportHeight);
            }
        }

        // Type 4 fields, gated as in decode by magic >= 2, revision 581 and a non-negative magic.
        if(definition.type == 4) {
            stream.writeSmartNullable(definition.fontId, old);
            if(definition.magic >= 2) {
                stream.writeUnsignedByte(definition.textFlag ? 1 : 0);
            }
            stream.writeCString(definition.text);
            stream.writeUnsignedByte(definition.lineHeight);
            stream.writeUnsignedByte(definition.horizontalTextAlignment);
            stream.writeUnsignedByte(definition.verticalTextAlignment);
            stream.writeUnsignedByte(definition.shaded ? 1 : 0);
            stream.writeInt(definition.textColor);
            if(revision >= 581) {
                stream.writeUnsignedByte(definition.alpha);
            }
            if(definition.magic >= 0) {
                stream.writeUnsignedByte(definition.textExtra);
            }
        }

        if(definition.type == 3) {
            stream.writeInt(definition.textColor);
            stream.writeUnsignedByte(definition.filled ? 1 : 0);
            stream.writeUnsignedByte(definition.alpha);
        }

        if(definition.type == 9) {
            stream.writeUnsignedByte(definition.lineWidth);
            stream.writeInt(definition.textColor);
            stream.writeUnsignedByte(definition.mirrored ? 1 : 0);
        }

        // interfaceProperties must be non-null here. Its permission also decides below whether the
        // setting shorts are written.
        stream.writeMedium(definition.interfaceProperties.permission);
        if (revision >= 562) {
            // Offset of the first key slot, encoded as (index + 1) << 4
            int startOffset = 0;
            // startOffset starts at 16 for slot 0 and gains 16 for each leading null slot. With
            // slots 0 and 1 null and slot 2 set, it ends at 48, which is index 2.
            if (definition.keyCodes != null) {
                startOffset = 16;
                for (byte[] codes : definition.keyCodes) {
                    if (codes != null) {
                        break;
                    }
                    startOffset += 16;
                }
                // Slots that all hold no key, as the keys editor sets them up, are written as no
                // keys.
                if (startOffset >> 4 > definition.keyCodes.length) {
                    startOffset = 0;
                }
            }

            // The first link byte ORs the slot bits with the top nibble of that slot's 12-bit
            // repeat. A repeat of -1 gives nibble 0xF and low byte 0xFF, which decode reads as
            // 0xFFF and turns back into -1.
            stream.writeUnsignedByte(startOffset == 0 ? 0 : startOffset | definition.keyRepeats[(startOffset >> 4) - 1] >> 8 & 0xF);
            if (startOffset != 0) {
                int counter = (startOffset >> 4) - 1;
                // The slot count must match decode's for the revision. keyRepeats must hold an
                // entry for every slot that is written.
                int length = revision >= 581 ? 11 : 10;
                while (counter != length) {
                    // The low byte of keyRepeats. Its high nibble went out in the low nibble of
                    // the link byte before this slot, where decode reads it.
                    stream.writeUnsignedByte(definition.keyRepeats[counter]);
                    // A null code or modifier row writes 0, and only the first byte of each row is
                    // kept.
                    stream.writeByte(definition.keyCodes[counter] == null ? (byte) 0 : definition.keyCodes[counter][0]);
                    stream.writeByte(definition.keyModifiers[counter] == null ? (byte) 0 : definition.keyModifiers[counter][0]);

                    counter++;
                    // Skips null slots to the next used one and writes its link byte, or 0 when
                    // none remain, which ends decode's list.
                    for (; counter != length && definition.keyCodes[counter] == null; counter++);
                    stream.writeUnsignedByte(counter == length ? 0 : (counter + 1) << 4 | definition.keyRepeats[counter] >> 8 & 0xF);
                }
            }
        } else {
            // Before revision 562 only keyCodes[0] is written, as a count byte followed by the raw
            // bytes. decode reads that count from one byte.
            byte[][] codes = definition.keyCodes;
            stream.writeUnsignedByte(codes == null ? 0 : codes[0].length);
            if (codes != null) {
                for (byte code : codes[0]) {
                    stream.writeByte(code);
                }
            }
        }
        stream.writeCString(definition.applyText);
        // No options writes 0, which means zero options and zero cursors.
        if(definition.options == null) {
            stream.writeUnsignedByte(0);
        } else {
            // The number of cursors written is shifted into the high nibble. The combined value
            // must fit in a byte, so there can be at most 15 options.
            int totalLength = definition.options.length + (countCursors(definition.optionCursors, revision) << 4);
            stream.writeUnsignedByte(totalLength);
            for(String option : definition.options) {
                stream.writeCString(option);
            }
            if (revision >= 562 && definition.optionCursors != null) {
                // Cursors are written from the last index down, skipping empty (-1) slots, and at
                // most two, as decode reads them. The first cursor written sets the array size on
                // decode.
                for (int i = definition.optionCursors.length - 1, written = 0; i >= 0 && written < 2; i--) {
                    if (definition.optionCursors[i] == -1) {
                        continue;
                    }
                    written++;
                    stream.writeUnsignedByte(i);
                    stream.writeShort(definition.optionCursors[i]);
                }
            }
        }
        if (revision >= 562) {
            // From revision 562 the target name always takes a string slot, with null written as
            // empty.
            stream.writeCString(definition.targetName == null ? "" : definition.targetName);
        }

        // Drag fields and the target verb, written at every revision as decode reads them.
        stream.writeUnsignedByte(definition.dragDeadZone);
        stream.writeUnsignedByte(definition.dragDeadTime);
        stream.writeUnsignedByte(definition.dragRenderBehavior ? 1 : 0);
        stream.writeCString(definition.targetVerb);

        if(revision >= 562) {
            // Uses the same permission test as decode to decide whether setting, min and max are
            // present.
            if(ComponentSettings.getOptionType(definition.interfaceProperties.permission) != 0) {
                stream.writeShort(definition.interfaceProperties.setting);
                stream.writeShort(definition.minSetting);
                stream.writeShort(definition.maxSetting);
            }
            if(definition.magic >= 0) {
                stream.writeShort(definition.settingHash);
            }
            if(definition.magic >= 0) {
                // Entries are split by value type: Integer values count as ints and every other
                // value as a string. Each group is written in its own pass behind its own count
                // byte, so every non-Integer value must be a String for the cast below, and each
                // group is limited to what one count byte holds.
                int integerCount = 0;
                int stringCount = 0;
                for(Map.Entry<Integer, Object> entry : definition.map.entrySet()) {
                    if(entry.getValue() instanceof Integer) {
                        integerCount++;
                    } else {
                        stringCount++;
                    }
                }
                stream.writeUnsignedByte(integerCount);
                for(Map.Entry<Integer, Object> entry : definition.map.entrySet()) {
                    if(!(entry.getValue() instanceof Integer)) {
                        continue;
                    }
                    // Only the low 24 bits of the key are written.
                    stream.writeMedium(entry.getKey());
                    stream.writeInt((Integer) entry.getValue());
                }
                stream.writeUnsignedByte(stringCount);
                for(Map.Entry<Integer, Object> entry : definition.map.entrySet()) {
                    if(entry.getValue() instanceof Integer) {
                        continue;
                    }
                    stream.writeMedium(entry.getKey());
                    String value = (String) entry.getValue();
                    // A zero byte stands in the slot that decode reads and discards before each
                    // string.
                    stream.writeByte((byte) 0);
                    stream.writeCString(value);
                }
            }
        }

        // Listener lists, in decode's order, with the item-on-item list only for a non-negative
        // magic.
        writeListeners(definition.onLoadListener, stream);
        writeListeners(definition.onMouseOverListener, stream);
        writeListeners(definition.onMouseLeaveListener, stream);
        writeListeners(definition.onTargetLeaveListener, stream);
        writeListeners(definition.onTargetEnterListener, stream);
        writeListeners(definition.onVarTransmitListener, stream);
        writeListeners(definition.onInvTransmitListener, stream);
        writeListeners(definition.onStatTransmitListener, stream);
        writeListeners(definition.onTimerListener, stream);
        writeListeners(definition.onOpListener, stream);
        if(definition.magic >= 0) {
            writeListeners(definition.itemOnItemScript, stream);
        }
        writeListeners(definition.onMouseRepeatListener, stream);
        writeListeners(definition.onClickListener, stream);
        writeListeners(definition.onClickRepeatListener, stream);
        writeListeners(definition.onReleaseListener, stream);
        writeListeners(definition.onDragListener, stream);
        writeListeners(definition.onHoldListener, stream);
        writeListeners(definition.onDragCompleteListener, stream);
        writeListeners(definition.onScrollWheelListener, stream);
        writeListeners(definition.globalConfigChangedScript, stream);
        writeListeners(definition.globalStringChangedScript, stream);
        // Trigger arrays close the record, in decode's order.
        writeIntArray(definition.varTransmitTriggers, stream);
        writeIntArray(definition.invTransmitTriggers, stream);
        writeIntArray(definition.statTransmitTriggers, stream);
        writeIntArray(definition.globalConfigTrigger, stream);
        writeIntArray(definition.globalStringTrigger, stream);
        return stream.toByteArray();
    }

    /**
     * The number of option cursors encode writes: the slots other than -1, at most two, and none
     * before revision 562.
     */
    private static int countCursors(int[] cursors, int revision) {
        // Counts slots other than -1, stopping at two to match the encode loop that writes at most
        // two.
        int count = 0;
        if (revision >= 562 && cursors != null) {
            for (int cursor : cursors) {
                if (cursor != -1 && count < 2) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Reads a count byte, then that many typed entries: type 0 is an int and type 1 a string. Any
     * other type byte leaves its slot null and reads nothing more for it. A count of 0 returns
     * null and leaves hasListener untouched; any non-zero count sets hasListener to true.
     */
    protected static Object[] readListeners(ComponentDefinition definition, ByteReader buffer) {
        int count = buffer.readUnsignedByte();
        if(count == 0) {
            return null;
        }
        Object[] listeners = new Object[count];
        for(int i = 0; i < count; ++i) {
            int type = buffer.readUnsignedByte();
            if(type == 0) {
                listeners[i] = buffer.readInt();
            } else if(type == 1) {
                listeners[i] = buffer.readCString();
            }
        }
        definition.hasListener = true;
        return listeners;
    }

    /**
     * Reads a length byte, then that many ints. A length of 0 gives null rather than an empty
     * array.
     */
    private static int[] readIntArray(ByteReader stream) {
        int length = stream.readByte() & 0xff;
        if(length == 0) {
            return null;
        }
        int[] values = new int[length];
        for(int i = 0; i < length; ++i) {
            values[i] = stream.readInt();
        }
        return values;
    }

    /**
     * Writes the count byte, then for each element either type 1 with a string or type 0 with an
     * int parsed from the element's text. Every element must therefore be non-null and either a
     * String or a value whose toString is an int; other values make parseInt throw
     * NumberFormatException. A null array writes count 0, which readListeners turns back into
     * null.
     */
    protected static void writeListeners(Object[] array, ByteWriter stream) {
        stream.writeUnsignedByte(array == null ? 0 : array.length);
        if (array != null) {
            for (Object object : array) {
                stream.writeUnsignedByte((object instanceof String ? 1 : 0));
                if (object instanceof String) {
                    stream.writeCString(object.toString());
                } else {
                    stream.writeInt(Integer.parseInt(object.toString()));
                }
            }
        }
    }

    /**
     * A null array and an empty array both write a zero count, and readIntArray reads both back as
     * null.
     */
    protected static void writeIntArray(int[] array, ByteWriter stream) {
        stream.writeUnsignedByte(array == null ? 0 : array.length);
        if (array != null) {
            for (int value : array) {
                stream.writeInt(value);
            }
        }
    }
}
