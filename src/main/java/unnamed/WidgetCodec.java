/*
 * Converts interface component definitions to and from bytes whose layout is chosen by the type
 * and optionType bytes near the start. readWidget, reached through decode, is the reader, and
 * encode writes the same fields in the same order, so each type-specific block in one has a mirror
 * in the other and both must change together. readWidget begins at the type byte and does not read
 * the id header that encode writes first. Font bytes pass through the repository's fontIds table,
 * and sprite names are resolved in archive 4 of store 0 for 317 caches.
 */
package unnamed;

public final class WidgetCodec implements Codec<ComponentDefinition> {

	/**
	 * The type blocks below are separate ifs, not a chain, so one type can hit several: type 1
	 * reads its own block, the shared text style and the text colour, in that order.
	 */
	public static void readWidget(DefinitionCache repository, ComponentDefinition widget, ByteReader buffer) {
		widget.active = true;
		widget.type = buffer.readUnsignedByte();
		widget.optionType = buffer.readUnsignedByte();
		widget.contentType = buffer.readShort() & 0xFFFF;
		widget.originalWidth = buffer.readShort() & 0xFFFF;
		widget.originalHeight = buffer.readShort() & 0xFFFF;
		widget.alpha = buffer.readUnsignedByte();
		int hover = buffer.readUnsignedByte();
		// A zero byte means no hover (-1); otherwise the id is (byte - 1) << 8 plus a second byte,
		// so bytes 3 and 16 give (2 << 8) | 16 = 528.
		widget.hoverId = hover != 0 ? (hover - 1 << 8) | buffer.readUnsignedByte() : -1;
		int operators;
		// Each operator is a byte with a short default; a count of 0 leaves both arrays null,
		// which encode writes back as a zero count.
		if ((operators = buffer.readUnsignedByte()) > 0) {
			widget.scriptOperators = new int[operators];
			widget.scriptDefaults = new int[operators];
			for (int index = 0; index < operators; index++) {
				widget.scriptOperators[index] = buffer.readUnsignedByte();
				widget.scriptDefaults[index] = buffer.readShort() & 0xFFFF;
			}
		}
		int scripts;
		if ((scripts = buffer.readUnsignedByte()) > 0) {
			widget.scriptInstructions = new int[scripts][];
			// Each script is a short instruction count followed by that many unsigned shorts.
			for (int script = 0; script < scripts; script++) {
				int instructionCount = buffer.readShort() & 0xFFFF;
				widget.scriptInstructions[script] = new int[instructionCount];
				for (int instruction = 0; instruction < instructionCount; instruction++) {
					widget.scriptInstructions[script][instruction] = buffer.readShort() & 0xFFFF;
				}
			}
		}
		// Type 0 holds children: ids are unsigned, while x and y are read without the 0xFFFF mask
		// so they can be negative offsets.
		if (widget.type == 0) {
			widget.scrollHeight = buffer.readShort() & 0xFFFF;
			widget.hidden = buffer.readUnsignedByte() == 1;
			int children = buffer.readShort() & 0xFFFF;
			widget.children = new int[children];
			widget.childX = new int[children];
			widget.childY = new int[children];
			for (int index = 0; index < children; index++) {
				widget.children[index] = buffer.readShort() & 0xFFFF;
				widget.childX[index] = buffer.readShort();
				widget.childY[index] = buffer.readShort();
			}
		}
		if (widget.type == 1) {
			widget.unknown1 = buffer.readShort() & 0xFFFF;
			widget.unknown2 = buffer.readUnsignedByte();
		}
		if (widget.type == 2) {
			// One inventory slot per grid cell, from the width and height read above.
			widget.inventoryIds = new int[widget.originalWidth * widget.originalHeight];
			widget.inventoryAmounts = new int[widget.originalWidth * widget.originalHeight];
			widget.swappableItems = buffer.readUnsignedByte() == 1;
			widget.hasActions = buffer.readUnsignedByte() == 1;
			widget.usableItems = buffer.readUnsignedByte() == 1;
			widget.replaceItems = buffer.readUnsignedByte() == 1;
			widget.paddingX = buffer.readUnsignedByte();
			widget.paddingY = buffer.readUnsignedByte();
			// Each of the 20 sprite slots is flagged by a byte; unflagged slots keep 0, 0 and
			// null, the exact state encode tests to rebuild the flag.
			widget.inventorySpriteX = new int[20];
			widget.inventorySpriteY = new int[20];
			widget.inventorySpriteNames = new String[20];
			for (int index = 0; index < 20; index++) {
				if (buffer.readUnsignedByte() == 1) {
					widget.inventorySpriteX[index] = buffer.readShort();
					widget.inventorySpriteY[index] = buffer.readShort();
					widget.inventorySpriteNames[index] = buffer.readLine();
				}
			}
			widget.configActions = new String[5];
			// An empty action is stored as null; encode writes null back as an empty line, so
			// actions survive a round trip.
			for (int index = 0; index < 5; index++) {
				widget.configActions[index] = buffer.readLine();
				if (widget.configActions[index].isEmpty()) {
					widget.configActions[index] = null;
				}
			}
		}
		if (widget.type == 3) {
			widget.filled = buffer.readUnsignedByte() == 1;
		}
		if (widget.type == 4 || widget.type == 1) {
			widget.centeredText = buffer.readUnsignedByte() == 1;
			int font = buffer.readUnsignedByte();
			// The stored byte is an index into fontIds when the repository has them; otherwise it
			// is the font id itself. The encoder maps it back with fontIndex.
			widget.fontId = repository.hasFontIds() ? repository.fontIds[font] : font;
			widget.shaded = buffer.readUnsignedByte() == 1;
		}
		if (widget.type == 4) {
			widget.text = buffer.readLine();
			widget.secondaryText = buffer.readLine();
		}
		if (widget.type == 1 || widget.type == 3 || widget.type == 4) {
			widget.textColor = buffer.readInt();
		}
		// From here the branches form an else-if chain, so types 3/4, 5, 6 and 7 each read only
		// one of these blocks.
		if (widget.type == 3 || widget.type == 4) {
			widget.secondaryColor = buffer.readInt();
			widget.defaultHoverColor = buffer.readInt();
			widget.secondaryHoverColor = buffer.readInt();
		} else if (widget.type == 5) {
			// Sprite names are resolved to file ids in archive 4 of store 0.
			// A 317 file read into another cache keeps only the names, which the import packs.
			Archive archive = repository.is317() ? repository.getIndex(0).getArchive(4, false) : null;
			String name = buffer.readLine();
			widget.spriteIdName = name;
			if (name.length() > 0) {
				// sprite names are stored as "<file>,<index>"
				int index = name.lastIndexOf(",");
				// For a name such as "a,3", lastIndexOf gives 1, so the file looked up is "a.dat"
				// and spriteIndex is 3; an empty name leaves both fields unchanged.
				widget.spriteId = archive == null ? -1 : archive.getFileId(name.substring(0, index) + ".dat");
				widget.spriteIndex = Integer.parseInt(name.substring(index + 1));
			}
			name = buffer.readLine();
			widget.secondarySpriteIdName = name;
			if (name.length() > 0) {
				int index = name.lastIndexOf(",");
				widget.secondarySpriteId = archive == null ? -1 : archive.getFileId(name.substring(0, index) + ".dat");
				widget.secondarySpriteIndex = Integer.parseInt(name.substring(index + 1));
			}
		} else if (widget.type == 6) {
			int content;
			// The model and animation ids use the same scheme as the hover id; a zero byte skips
			// the model and leaves its type unset, while animations get -1.
			if ((content = buffer.readUnsignedByte()) != 0) {
				widget.modelType = 1;
				widget.modelId = ((content - 1) << 8) + buffer.readUnsignedByte();
			}
			if ((content = buffer.readUnsignedByte()) != 0) {
				widget.secondaryModelType = 1;
				widget.secondaryModelId = ((content - 1) << 8) + buffer.readUnsignedByte();
			}
			content = buffer.readUnsignedByte();
			widget.animationId = content != 0 ? ((content - 1) << 8) + buffer.readUnsignedByte() : -1;
			content = buffer.readUnsignedByte();
			widget.secondaryAnimationId = content != 0 ? ((content - 1) << 8) + buffer.readUnsignedByte() : -1;
			widget.modelZoom = buffer.readShort() & 0xFFFF;
			widget.rotationX = buffer.readShort() & 0xFFFF;
			widget.rotationY = buffer.readShort() & 0xFFFF;
		} else if (widget.type == 7) {
			// Type 7 is a grid like type 2 but stores its text style inline and its padding as
			// shorts rather than bytes.
			widget.inventoryIds = new int[widget.originalWidth * widget.originalHeight];
			widget.inventoryAmounts = new int[widget.originalWidth * widget.originalHeight];
			widget.centeredText = buffer.readUnsignedByte() == 1;
			int font = buffer.readUnsignedByte();
			widget.fontId = repository.hasFontIds() ? repository.fontIds[font] : font;
			widget.shaded = buffer.readUnsignedByte() == 1;
			widget.textColor = buffer.readInt();
			widget.paddingX = buffer.readShort();
			widget.paddingY = buffer.readShort();
			widget.hasActions = buffer.readUnsignedByte() == 1;
			widget.configActions = new String[5];
			for (int index = 0; index < 5; index++) {
				widget.configActions[index] = buffer.readLine();
				if (widget.configActions[index].isEmpty()) {
					widget.configActions[index] = null;
				}
			}
		}
		// Read for optionType 2 or type 2, so an inventory always carries a target verb, spell
		// name and attributes.
		if (widget.optionType == 2 || widget.type == 2) {
			widget.targetVerb = buffer.readLine();
			widget.spellName = buffer.readLine();
			widget.optionAttributes = buffer.readShort() & 0xFFFF;
		}
		if (widget.type == 8) {
			widget.text = buffer.readLine();
		}
		if (widget.optionType == 1 || widget.optionType == 4 || widget.optionType == 5 || widget.optionType == 6) {
			widget.writtenTooltip = buffer.readLine();
			// When tooltip is empty it gets a default by option type: 1 gives "Ok", 4 and 5 give
			// "Select", 6 gives "Continue".
			if (widget.tooltip.isEmpty()) {
				if (widget.optionType == 1) {
					widget.tooltip = "Ok";
				} else if (widget.optionType == 4) {
					widget.tooltip = "Select";
				} else if (widget.optionType == 5) {
					widget.tooltip = "Select";
				} else if (widget.optionType == 6) {
					widget.tooltip = "Continue";
				}
			}
		}
	}

	@Override
	public final byte[] encode(DefinitionCache repository, ComponentDefinition widget) {
		ByteWriter buffer = new ByteWriter(200);
		// when the ids match, a 65535 marker is written followed by both values
		boolean startsGroup = widget.id == widget.noFuckingIdea;
		buffer.writeShort(startsGroup ? 65535 : widget.id);
		if (startsGroup) {
			buffer.writeShort(widget.noFuckingIdea);
			buffer.writeShort(widget.id);
		}
		buffer.writeUnsignedByte(widget.type);
		buffer.writeUnsignedByte(widget.optionType);
		buffer.writeShort(widget.contentType);
		buffer.writeShort(widget.originalWidth);
		buffer.writeShort(widget.originalHeight);
		buffer.writeUnsignedByte(widget.alpha);
		int hoverId;
		// Inverse of the hover read: id 528 writes (528 >> 8) + 1 = 3, then 528 & 0xFF = 16.
		if ((hoverId = widget.hoverId) == -1) {
			buffer.writeUnsignedByte(0);
		} else {
			buffer.writeUnsignedByte((hoverId >> 8) + 1);
			buffer.writeUnsignedByte(hoverId & 0xFF);
		}
		// scriptDefaults must be at least as long as scriptOperators, since it is indexed by the
		// operator count.
		int operatorCount = widget.scriptOperators == null ? 0 : widget.scriptOperators.length;
		buffer.writeUnsignedByte(operatorCount);
		if (operatorCount > 0) {
			for (int index = 0; index < operatorCount; index++) {
				buffer.writeUnsignedByte(widget.scriptOperators[index]);
				buffer.writeShort(widget.scriptDefaults[index]);
			}
		}
		int scriptCount = widget.scriptInstructions == null ? 0 : widget.scriptInstructions.length;
		buffer.writeUnsignedByte(scriptCount);
		if (scriptCount > 0) {
			for (int script = 0; script < scriptCount; script++) {
				int[] instructions = widget.scriptInstructions[script];
				buffer.writeShort(instructions.length);
				for (int instruction = 0; instruction < instructions.length; instruction++) {
					buffer.writeShort(instructions[instruction]);
				}
			}
		}
		if (widget.type == 0) {
			buffer.writeShort(widget.scrollHeight);
			buffer.writeBoolean(widget.hidden);
			int[] children = widget.children;
			// Null children are written as count 0; when present, childX and childY must be as
			// long as children.
			buffer.writeShort(children == null ? 0 : children.length);
			if (children != null) {
				for (int index = 0; index < children.length; index++) {
					buffer.writeShort(children[index]);
					buffer.writeShort(widget.childX[index]);
					buffer.writeShort(widget.childY[index]);
				}
			}
		}
		if (widget.type == 1) {
			buffer.writeShort(widget.unknown1);
			buffer.writeUnsignedByte(widget.unknown2);
		}
		if (widget.type == 2) {
			buffer.writeBoolean(widget.swappableItems);
			buffer.writeBoolean(widget.hasActions);
			buffer.writeBoolean(widget.usableItems);
			buffer.writeBoolean(widget.replaceItems);
			buffer.writeUnsignedByte(widget.paddingX);
			buffer.writeUnsignedByte(widget.paddingY);
			// Type 2 expects all three sprite arrays to hold 20 entries and configActions 5, as
			// readWidget allocates them.
			for (int index = 0; index < 20; index++) {
				boolean hasSprite = widget.inventorySpriteX[index] != 0 || widget.inventorySpriteY[index] != 0 || widget.inventorySpriteNames[index] != null;
				buffer.writeBoolean(hasSprite);
				if (hasSprite) {
					buffer.writeShort(widget.inventorySpriteX[index]);
					buffer.writeShort(widget.inventorySpriteY[index]);
					buffer.writeLine(widget.inventorySpriteNames[index] == null ? "" : widget.inventorySpriteNames[index]);
				}
			}
			for (int index = 0; index < 5; index++) {
				String action = widget.configActions[index];
				buffer.writeLine(action == null ? "" : action);
			}
		}
		if (widget.type == 3) {
			buffer.writeBoolean(widget.filled);
		}
		if (widget.type == 4 || widget.type == 1) {
			buffer.writeBoolean(widget.centeredText);
			// Written through fontIndex so that the font byte reads back to the same id through
			// readWidget's fontIds lookup.
			buffer.writeUnsignedByte(fontIndex(repository, widget.fontId));
			buffer.writeBoolean(widget.shaded);
		}
		if (widget.type == 4) {
			buffer.writeLine(widget.text);
			buffer.writeLine(widget.secondaryText);
		}
		if (widget.type == 1 || widget.type == 3 || widget.type == 4) {
			buffer.writeInt(widget.textColor);
		}
		if (widget.type == 3 || widget.type == 4) {
			buffer.writeInt(widget.secondaryColor);
			buffer.writeInt(widget.defaultHoverColor);
			buffer.writeInt(widget.secondaryHoverColor);
		} else if (widget.type == 5) {
			buffer.writeLine(widget.spriteIdName == null ? "" : widget.spriteIdName);
			buffer.writeLine(widget.secondarySpriteIdName == null ? "" : widget.secondarySpriteIdName);
		} else if (widget.type == 6) {
			// Each of the four ids is a single zero byte when -1, otherwise a high byte plus one
			// and a low byte, as readWidget expects.
			int[] ids = { widget.modelId, widget.secondaryModelId, widget.animationId, widget.secondaryAnimationId };
			for (int index = 0; index < 4; index++) {
				int id;
				if ((id = ids[index]) == -1) {
					buffer.writeUnsignedByte(0);
				} else {
					buffer.writeUnsignedByte((id >> 8) + 1);
					buffer.writeUnsignedByte(id & 0xFF);
				}
			}
			buffer.writeShort(widget.modelZoom);
			buffer.writeShort(widget.rotationX);
			buffer.writeShort(widget.rotationY);
		} else if (widget.type == 7) {
			buffer.writeBoolean(widget.centeredText);
			buffer.writeUnsignedByte(fontIndex(repository, widget.fontId));
			buffer.writeBoolean(widget.shaded);
			buffer.writeInt(widget.textColor);
			buffer.writeShort(widget.paddingX);
			buffer.writeShort(widget.paddingY);
			buffer.writeBoolean(widget.hasActions);
			for (int index = 0; index < 5; index++) {
				String action = widget.configActions[index];
				buffer.writeLine(action == null ? "" : action);
			}
		}
		if (widget.optionType == 2 || widget.type == 2) {
			buffer.writeLine(widget.targetVerb);
			buffer.writeLine(widget.spellName);
			buffer.writeShort(widget.optionAttributes);
		}
		if (widget.type == 8) {
			buffer.writeLine(widget.text);
		}
		if (widget.optionType == 1 || widget.optionType == 4 || widget.optionType == 5 || widget.optionType == 6) {
			// Only writtenTooltip is stored, so the defaults readWidget may put in tooltip are
			// never written out.
			buffer.writeLine(widget.writtenTooltip);
		}
		return buffer.toByteArray();
	}

	@Override
	public final void decode(DefinitionCache repository, ComponentDefinition widget, ByteReader buffer) {
		WidgetCodec.readWidget(repository, widget, buffer);
	}

	/**
	 * The stored font byte: the index of the font in the cache's font ids, the inverse of
	 * readWidget. A font that is not among them is written as is when it is already such an
	 * index, and as the first font otherwise, so the data stays readable.
	 */
	private static int fontIndex(DefinitionCache repository, int fontId) {
		// Without font ids readWidget takes the byte as the id itself, so it passes through
		// unchanged.
		if (!repository.hasFontIds()) {
			return fontId;
		}
		// With fontIds {7, 9}, id 9 gives index 1; id 1 is absent but in range, so it is written
		// as 1; id 5 is neither, so 0.
		int index = SpriteGroup.indexOf(repository.fontIds, fontId);
		if (index != -1) {
			return index;
		}
		return fontId >= 0 && fontId < repository.fontIds.length ? fontId : 0;
	}
}
