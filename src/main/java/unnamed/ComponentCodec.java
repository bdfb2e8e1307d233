/*
 * Converts component definitions between bytes and ComponentDefinition objects in two layouts: a
 * newer one that starts with a 255 marker byte, and a legacy one with no marker. decode picks the
 * layout from the first byte and the repository revision, and sets the active flag to match.
 * encode picks the layout from that flag and the revision, so a decoded definition is written back
 * in the layout it came from. Revision 414 always uses the legacy layout and stores fonts as
 * positions in a four-name table, and revision 464 leaves out several fields of the newer layout.
 * Legacy click flags are packed into the ComponentSettings permission value on decode and taken
 * back out of it on encode.
 */
package unnamed;

public final class ComponentCodec extends ComponentDecoder
{
	/**
	 * Revision 414 legacy data stores a font as a position in this array. decodeLegacy turns the
	 * name into a sprite-index archive id, and encodeLegacy maps back by comparing the archive's
	 * name hash with each entry's String.hashCode(), so the order of entries is part of the
	 * format.
	 */
	private static final String[] fontNames = { "p11_full", "p12_full", "b12_full", "q8_full" };

	@Override
	public final void decode(DefinitionCache repository, ComponentDefinition definition, ByteReader data)
	{
		// The first byte is only peeked: skip(-1) rewinds so the chosen decoder reads it again.
		// The byte is compared as signed, so the 255 marker shows up here as -1.
		int firstByte = data.readByte();
		data.skip(-1);

		int revision;
		// Any first byte other than the marker means legacy, where that byte is the type; for
		// example, a legacy text component begins with 4. Revision 414 ignores the byte and is
		// always legacy.
		if ((revision = repository.getRevision()) == 414 || firstByte != -1)
		{
			decodeLegacy(repository, definition, data, revision);
		}
		else
		{
			// Consumes the marker byte that was peeked above.
			data.readUnsignedByte(); // start marker
			// Marks the definition as newer-layout so that encode writes it back with the marker.
			definition.active = true;
			definition.type = data.readUnsignedByte();
			// Masking with 0xFFFF turns the signed short into 0..65535; fields read without the
			// mask stay signed.
			definition.contentType = data.readShort() & 0xFFFF;
			definition.originalX = data.readShort();
			definition.originalY = data.readShort();
			definition.originalWidth = data.readShort() & 0xFFFF;
			// Only type 9 keeps a signed height; every other type reads it as unsigned. Encode
			// writes the same short either way.
			if(definition.type == 9)
				definition.originalHeight = data.readShort();
			else
				definition.originalHeight = data.readShort() & 0xFFFF;
			// Revision 464 data has no resize or position mode bytes, and encode skips them for
			// 464 too, so these fields keep whatever value they already had.
			if (revision != 464)
			{
				definition.horizontalResizeMode = data.readByte();
				definition.verticalResizeMode = data.readByte();
				definition.horizontalPositionMode = data.readByte();
				definition.verticalPositionMode = data.readByte();
			}
			definition.parentId = data.readShort() & 0xFFFF;

			// 65535 means no parent and becomes -1. Otherwise the stored value is the parent's low
			// 16 bits, combined with this component's own high 16 bits: id 0x00A30005 with a
			// stored 2 gives parent 0x00A30002.
			if (definition.parentId == 65535)
				definition.parentId = -1;
			else
				definition.parentId += definition.id & 0xFFFF0000;

			definition.hidden = data.readUnsignedByte() == 1;

			// The type sections follow in this fixed order, and encode writes them in the same
			// order. Each type reads only its own block.
			if (definition.type == 0)
			{
				definition.scrollWidth = data.readShort() & 0xFFFF;
				definition.scrollHeight = data.readShort() & 0xFFFF;
				if (revision != 464) definition.scrollable = data.readUnsignedByte() == 1;
			}

			if (definition.type == 5)
			{
				definition.spriteId = data.readInt();
				definition.spriteRotation = data.readShort() & 0xFFFF;
				definition.repeatSprite = data.readUnsignedByte() == 1;
				definition.alpha = data.readUnsignedByte();
				definition.borderThickness = data.readUnsignedByte();
				definition.shadowColor = data.readInt();
				definition.flipVertically = data.readUnsignedByte() == 1;
				definition.flipHorizontally = data.readUnsignedByte() == 1;
			}

			if (definition.type == 6)
			{
				// The model type is not in the stream; it is fixed at 1 for every newer-layout
				// model.
				definition.modelType = 1;
				definition.modelId = data.readShort() & 0xFFFF;

				// 65535 is the stored "none" value and becomes -1, as with animationId below.
				if (definition.modelId == 65535)
					definition.modelId = -1;

				definition.offsetX = data.readShort();
				definition.offsetY = data.readShort();
				definition.rotationX = data.readShort() & 0xFFFF;
				definition.rotationY = data.readShort() & 0xFFFF;
				definition.rotationZ = data.readShort() & 0xFFFF;
				definition.modelZoom = data.readShort() & 0xFFFF;
				definition.animationId = data.readShort() & 0xFFFF;

				if (definition.animationId == 65535)
					definition.animationId = -1;

				definition.modelFlag = data.readUnsignedByte() == 1;
				if (revision != 464)
				{
					definition.modelHeightOverride = data.readShort();
					// The viewport sizes are present only when the matching resize mode read
					// earlier is non-zero, so the mode bytes must be decoded before this block.
					if (definition.horizontalResizeMode != 0) definition.viewportWidth = data.readShort() & 0xFFFF;
					if (definition.verticalResizeMode != 0) definition.viewportHeight = data.readShort() & 0xFFFF;
				}
			}

			if (definition.type == 4)
			{
				definition.fontId = data.readShort() & 0xFFFF;

				if (definition.fontId == 65535)
					definition.fontId = -1;

				definition.text = data.readCString();
				definition.lineHeight = data.readUnsignedByte();
				definition.horizontalTextAlignment = data.readUnsignedByte();
				definition.verticalTextAlignment = data.readUnsignedByte();
				definition.shaded = data.readUnsignedByte() == 1;
				definition.textColor = data.readInt();
			}

			if (definition.type == 3)
			{
				definition.textColor = data.readInt();
				definition.filled = data.readUnsignedByte() == 1;
				definition.alpha = data.readUnsignedByte();
			}

			if (definition.type == 9)
			{
				definition.lineWidth = data.readUnsignedByte();
				definition.textColor = data.readInt();
				if (revision != 464) definition.mirrored = data.readUnsignedByte() == 1;
			}
			// The permission bits take three bytes here; the legacy layout builds the same object
			// from flag bytes instead.
			definition.interfaceProperties = new ComponentSettings(data.readMedium(), -1);

			definition.applyText = data.readCString();

			// A count of zero leaves options as it was. Encode writes 0 when options is null, so
			// null round-trips as zero options.
			int optCount = data.readUnsignedByte();

			if (optCount > 0)
			{
				definition.options = new String[optCount];

				for (int i = 0; i < optCount; i++)
				{
					definition.options[i] = data.readCString();
				}
			}

			definition.dragDeadZone = data.readUnsignedByte();
			definition.dragDeadTime = data.readUnsignedByte();
			definition.dragRenderBehavior = data.readUnsignedByte() == 1;
			definition.targetVerb = data.readCString();

			// Eighteen listener lists follow back to back. They have no tags, so this order must
			// match the writeListeners calls in encode exactly.
			definition.onLoadListener = readListeners(definition, data);
			definition.onMouseOverListener = readListeners(definition, data);
			definition.onMouseLeaveListener = readListeners(definition, data);
			definition.onTargetLeaveListener = readListeners(definition, data);
			definition.onTargetEnterListener = readListeners(definition, data);
			definition.onVarTransmitListener = readListeners(definition, data);
			definition.onInvTransmitListener = readListeners(definition, data);
			definition.onStatTransmitListener = readListeners(definition, data);
			definition.onTimerListener = readListeners(definition, data);
			definition.onOpListener = readListeners(definition, data);
			definition.onMouseRepeatListener = readListeners(definition, data);
			definition.onClickListener = readListeners(definition, data);
			definition.onClickRepeatListener = readListeners(definition, data);
			definition.onReleaseListener = readListeners(definition, data);
			definition.onHoldListener = readListeners(definition, data);
			definition.onDragListener = readListeners(definition, data);
			definition.onDragCompleteListener = readListeners(definition, data);
			definition.onScrollWheelListener = readListeners(definition, data);

			// The three trigger arrays come through readIntArray, so an empty array decodes as
			// null.
			definition.varTransmitTriggers = readIntArray(data);
			definition.invTransmitTriggers = readIntArray(data);
			definition.statTransmitTriggers = readIntArray(data);
		}
	}

	@Override
	public final byte[] encode(DefinitionCache repository, ComponentDefinition definition)
	{
		ByteWriter stream = new ByteWriter();
		int revision = repository.getRevision();

		// The active flag selects the layout. The legacy layout has no marker, so its first byte
		// is the type. That type must not be 255, or decode would take it for the newer layout's
		// marker. Revision 414 is always written in the legacy layout, as decode reads it.
		if (definition.active && revision != 414)
		{
			// Writing -1 as an unsigned byte gives the 255 marker that decode looks for.
			stream.writeUnsignedByte(-1); // start marker
			stream.writeUnsignedByte(definition.type);
			stream.writeShort(definition.contentType);
			stream.writeShort(definition.originalX);
			stream.writeShort(definition.originalY);
			stream.writeShort(definition.originalWidth);
			stream.writeShort(definition.originalHeight);

			// Matches decode, which does not read the four mode bytes at revision 464.
			if(revision != 464)
	        {
				stream.writeUnsignedByte(definition.horizontalResizeMode);
				stream.writeUnsignedByte(definition.verticalResizeMode);
				stream.writeUnsignedByte(definition.horizontalPositionMode);
				stream.writeUnsignedByte(definition.verticalPositionMode);
	        }
			stream.writeShort(definition.parentId);
			stream.writeBoolean(definition.hidden);

			if (definition.type == 0)
			{
				stream.writeShort(definition.scrollWidth);
				stream.writeShort(definition.scrollHeight);
				if(revision != 464)
		            stream.writeBoolean(definition.scrollable);
			}

			if (definition.type == 5)
			{
				stream.writeInt(definition.spriteId);
				stream.writeShort(definition.spriteRotation);
				stream.writeBoolean(definition.repeatSprite);
				stream.writeUnsignedByte(definition.alpha);
				stream.writeUnsignedByte(definition.borderThickness);
				stream.writeInt(definition.shadowColor);
				stream.writeBoolean(definition.flipVertically);
				stream.writeBoolean(definition.flipHorizontally);
			}

			if (definition.type == 6)
			{
				// modelType is not written; decode sets it to 1 on read.
				stream.writeShort(definition.modelId);
				stream.writeShort(definition.offsetX);
				stream.writeShort(definition.offsetY);
				stream.writeShort(definition.rotationX);
				stream.writeShort(definition.rotationY);
				stream.writeShort(definition.rotationZ);
				stream.writeShort(definition.modelZoom);
				stream.writeShort(definition.animationId);
				stream.writeBoolean(definition.modelFlag);
				if(revision != 464)
		        {
					stream.writeShort(definition.modelHeightOverride);
					// These conditions mirror decode, which uses the already-written mode values
					// to decide whether the viewport shorts exist.
					if (definition.horizontalResizeMode != 0) stream.writeShort(definition.viewportWidth);
					if (definition.verticalResizeMode != 0) stream.writeShort(definition.viewportHeight);
		        }
			}

			if (definition.type == 4)
			{
				stream.writeShort(definition.fontId);
				stream.writeCString(definition.text);
				stream.writeUnsignedByte(definition.lineHeight);
				stream.writeUnsignedByte(definition.horizontalTextAlignment);
				stream.writeUnsignedByte(definition.verticalTextAlignment);
				stream.writeBoolean(definition.shaded);
				stream.writeInt(definition.textColor);
			}

			if (definition.type == 3)
			{
				stream.writeInt(definition.textColor);
				stream.writeBoolean(definition.filled);
				stream.writeUnsignedByte(definition.alpha);
			}

			if (definition.type == 9)
			{
				stream.writeUnsignedByte(definition.lineWidth);
				stream.writeInt(definition.textColor);
				if(revision != 464)
		            stream.writeBoolean(definition.mirrored);
			}
			// interfaceProperties must be set before encoding; only its permission value is
			// stored.
			stream.writeMedium(definition.interfaceProperties.permission);

			stream.writeCString(definition.applyText);

			// The option count is one byte, and null options are written as a count of 0.
			stream.writeUnsignedByte(definition.options == null ? 0 : definition.options.length);

			if (definition.options != null)
			{
				for (String option : definition.options)
				{
					stream.writeCString(option);
				}
			}

			stream.writeUnsignedByte(definition.dragDeadZone);
			stream.writeUnsignedByte(definition.dragDeadTime);
			stream.writeBoolean(definition.dragRenderBehavior);
			stream.writeCString(definition.targetVerb);

			// This order must match the readListeners calls in decode, since the lists carry no
			// tags.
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
			writeListeners(definition.onMouseRepeatListener, stream);
			writeListeners(definition.onClickListener, stream);
			writeListeners(definition.onClickRepeatListener, stream);
			writeListeners(definition.onReleaseListener, stream);
			writeListeners(definition.onHoldListener, stream);
			writeListeners(definition.onDragListener, stream);
			writeListeners(definition.onDragCompleteListener, stream);
			writeListeners(definition.onScrollWheelListener, stream);

			// These pair with the readIntArray calls in decode, which turn a zero length back into
			// null.
			writeIntArray(definition.varTransmitTriggers, stream);
			writeIntArray(definition.invTransmitTriggers, stream);
			writeIntArray(definition.statTransmitTriggers, stream);
		}
		else encodeLegacy(repository, definition, stream, revision);

		return stream.toByteArray();
	}

	/**
	 * Reads the markerless layout. clickMask collects flag bits from several type sections and
	 * becomes the permission value at the end, so the inventory, action and spell flags all end up
	 * in one int.
	 */
	public static void decodeLegacy(DefinitionCache repository, ComponentDefinition definition, ByteReader data, int revision)
	{
		int clickMask = 0;
		// A false active flag sends encode to encodeLegacy, so the layout is kept on a round trip.
		definition.active = false;
		definition.type = data.readUnsignedByte();
		// optionType decides the spell and tooltip sections near the end of the record.
		definition.optionType = data.readUnsignedByte();
		definition.contentType = data.readShort() & 0xFFFF;
		definition.originalX = data.readShort();
		definition.originalY = data.readShort();
		definition.originalWidth = data.readShort() & 0xFFFF;
		definition.originalHeight = data.readShort() & 0xFFFF;
		definition.alpha = data.readUnsignedByte();
		definition.parentId = data.readShort() & 0xFFFF;

		if (definition.parentId == 65535)
			definition.parentId = -1;
		else
			definition.parentId += definition.id & 0xFFFF0000;

		// As with parentId, 65535 means none and becomes -1.
		definition.hoverId = data.readShort() & 0xFFFF;

		if (definition.hoverId == 65535)
			definition.hoverId = -1;

		// Each operator byte is paired with a default short, so both arrays have the same length,
		// which encodeLegacy relies on.
		int operatorCount = data.readUnsignedByte();
		if (operatorCount > 0)
		{
			definition.scriptOperators = new int[operatorCount];
			definition.scriptDefaults = new int[operatorCount];

			for (int i = 0; i < operatorCount; i++)
			{
				definition.scriptOperators[i] = data.readUnsignedByte();
				definition.scriptDefaults[i] = data.readShort() & 0xFFFF;
			}
		}

		// Each instruction list has its own 16-bit length prefix, and inside a list 65535 is
		// turned into -1.
		int instructionCount = data.readUnsignedByte();
		if (instructionCount > 0)
		{
			definition.scriptInstructions = new int[instructionCount][];

			for (int i = 0; i < instructionCount; i++)
			{
				int length = data.readShort() & 0xFFFF;
				definition.scriptInstructions[i] = new int[length];

				for (int j = 0; j < length; j++)
				{
					definition.scriptInstructions[i][j] = data.readShort() & 0xFFFF;

					if (definition.scriptInstructions[i][j] == 65535)
						definition.scriptInstructions[i][j] = -1;
				}
			}
		}

		// In this layout the hidden flag exists only for type 0 containers, after the scroll
		// height.
		if (definition.type == 0)
		{
			definition.scrollHeight = data.readShort() & 0xFFFF;
			definition.hidden = data.readUnsignedByte() == 1;
		}

		if (definition.type == 1)
		{
			definition.unknown1 = data.readShort() & 0xFFFF;
			definition.unknown2 = data.readUnsignedByte();
		}

		if (definition.type == 2)
		{
			// The slot arrays are sized width times height, for example 4 by 7 gives 28 slots.
			// Their contents are not in the stream.
			definition.inventoryIds = new int[definition.originalWidth * definition.originalHeight];
			definition.inventoryAmounts = new int[definition.originalWidth * definition.originalHeight];
			// Four flag bytes set bits 28, 30, 31 and 29 in that order, and encodeLegacy reads
			// them back in the same order.
			if (data.readUnsignedByte() == 1) clickMask |= 0x10000000;
			if (data.readUnsignedByte() == 1) clickMask |= 0x40000000;
			if (data.readUnsignedByte() == 1) clickMask |= 0x80000000;
			if (data.readUnsignedByte() == 1) clickMask |= 0x20000000;

			definition.paddingX = data.readUnsignedByte();
			definition.paddingY = data.readUnsignedByte();
			// There are exactly 20 sprite slots. A flag of 1 means x, y and sprite id follow. An
			// absent slot gets sprite -1 with x and y left at 0, which is the exact case
			// encodeLegacy treats as empty.
			definition.inventorySpriteX = new int[20];
			definition.inventorySpriteY = new int[20];
			definition.inventorySpriteIds = new int[20];

			int i;

			for (i = 0; i < 20; i++)
			{
				if (data.readUnsignedByte() == 1)
				{
					definition.inventorySpriteX[i] = data.readShort();
					definition.inventorySpriteY[i] = data.readShort();
					definition.inventorySpriteIds[i] = data.readInt();
				}
				else
				{
					definition.inventorySpriteIds[i] = -1;
				}
			}

			// Empty action strings stay null. Each non-empty action i sets bit 23+i, because +
			// binds tighter than <<: i = 2 sets bit 25 (0x2000000), so actions use bits 23 to 27.
			definition.configActions = new String[5];

			for (i = 0; i < 5; i++)
			{
				String action = data.readCString();

				if (action.length() > 0)
				{
					definition.configActions[i] = action;
					clickMask |= 1 << 23 + i;
				}
			}
		}

		if (definition.type == 3)
			definition.filled = data.readUnsignedByte() == 1;

		// Types 1 and 4 share the alignment, line height, font and shaded fields, in this order.
		if (definition.type == 4 || definition.type == 1)
		{
			definition.horizontalTextAlignment = data.readUnsignedByte();
			definition.verticalTextAlignment = data.readUnsignedByte();
			definition.lineHeight = data.readUnsignedByte();

			if (revision == 414)
			{
				// The byte is a position in fontNames; a value of 4 or more throws
				// ArrayIndexOutOfBoundsException.
				String fontName = fontNames[data.readUnsignedByte()];

				// revision 414 stores the font by name; look it up in index 8
				definition.fontId = repository.getIndex(ArchiveIds.SPRITES).getArchiveId(fontName);
			}
			else
				definition.fontId = data.readShort() & 0xFFFF;

			// This check also applies to an id found by name at revision 414.
			if (definition.fontId == 65535)
				definition.fontId = -1;

			definition.shaded = data.readUnsignedByte() == 1;
		}

		if (definition.type == 4)
		{
			definition.text = data.readCString();
			definition.secondaryText = data.readCString();
		}

		// The primary colour is shared by types 1, 3 and 4; types 3 and 4 add three more colours
		// below.
		if (definition.type == 1 || definition.type == 3 || definition.type == 4)
			definition.textColor = data.readInt();

		if (definition.type == 3 || definition.type == 4)
		{
			definition.secondaryColor = data.readInt();
			definition.defaultHoverColor = data.readInt();
			definition.secondaryHoverColor = data.readInt();
		}

		if (definition.type == 5)
		{
			definition.spriteId = data.readInt();
			definition.secondarySpriteId = data.readInt();
		}

		// Model components hold a primary and a secondary model and animation, each using 65535
		// for none; both model types are fixed at 1.
		if (definition.type == 6)
		{
			definition.modelType = 1;
			definition.modelId = data.readShort() & 0xFFFF;

			if (definition.modelId == 65535)
				definition.modelId = -1;

			definition.secondaryModelType = 1;
			definition.secondaryModelId = data.readShort() & 0xFFFF;

			if (definition.secondaryModelId == 65535)
				definition.secondaryModelId = -1;

			definition.animationId = data.readShort() & 0xFFFF;

			if (definition.animationId == 65535)
				definition.animationId = -1;

			definition.secondaryAnimationId = data.readShort() & 0xFFFF;

			if (definition.secondaryAnimationId == 65535)
				definition.secondaryAnimationId = -1;

			definition.modelZoom = data.readShort() & 0xFFFF;
			definition.rotationX = data.readShort() & 0xFFFF;
			definition.rotationY = data.readShort() & 0xFFFF;
		}

		if (definition.type == 7)
		{
			// Type 7 sizes its slot arrays from the dimensions in the same way as type 2.
			definition.inventoryIds = new int[definition.originalHeight * definition.originalWidth];
			definition.inventoryAmounts = new int[definition.originalWidth * definition.originalHeight];
			definition.horizontalTextAlignment = data.readUnsignedByte();

			if (revision == 414)
			{
				String fontName = fontNames[data.readUnsignedByte()];

				definition.fontId = repository.getIndex(ArchiveIds.SPRITES).getArchiveId(fontName);
			}
			else
				definition.fontId = data.readShort() & 0xFFFF;

			if (definition.fontId == 65535)
				definition.fontId = -1;
			definition.shaded = data.readUnsignedByte() == 1;
			definition.textColor = data.readInt();
			// Type 7 stores its padding as signed shorts, while type 2 stores it as unsigned
			// bytes.
			definition.paddingX = data.readShort();
			definition.paddingY = data.readShort();
			// Type 7 has a single flag byte, and it maps only to bit 30.
			if (data.readUnsignedByte() == 1) clickMask |= 0x40000000;

			definition.configActions = new String[5];

			for (int i = 0; i < 5; i++)
			{
				String action = data.readCString();

				if (action.length() > 0)
				{
					definition.configActions[i] = action;
					clickMask |= 1 << 23 + i;
				}
			}
		}

		if (definition.type == 8)
			definition.text = data.readCString();

		// This section appears for option type 2 or component type 2. Only the low six bits of the
		// short are kept, moved to bits 11 to 16: 0x0025 becomes 0x25 << 11 = 0x12800.
		if (definition.optionType == 2 || definition.type == 2)
		{
			definition.targetVerb = data.readCString();
			definition.spellName = data.readCString();
			int spellBits = data.readShort() & 0xFFFF & 0x3F;

			clickMask |= spellBits << 11;
		}

		// The string is stored in writtenTooltip. tooltip gets a default for its option type only
		// while it is empty, so a tooltip that is already set is kept.
		if (definition.optionType == 1 || definition.optionType == 4 || definition.optionType == 5 || definition.optionType == 6)
		{
			definition.writtenTooltip = data.readCString();
			if (definition.tooltip.length() == 0)
			{
				if (definition.optionType == 1)
					definition.tooltip = "Ok";

				if (definition.optionType == 4)
					definition.tooltip = "Select";

				if (definition.optionType == 5)
					definition.tooltip = "Select";

				if (definition.optionType == 6)
					definition.tooltip = "Continue";
			}
		}

		// Outside revision 414, option types 1, 4 and 5 add bit 22 and type 6 adds bit 0. These
		// bits come from optionType alone and are never written back.
		if (revision != 414)
		{
			if (definition.optionType == 1 || definition.optionType == 4 || definition.optionType == 5)
				clickMask |= 0x400000;

			if (definition.optionType == 6)
				clickMask |= 0x1;
		}

		// The collected flags become the permission value, with -1 as the second argument, as in
		// the newer layout.
		definition.interfaceProperties = new ComponentSettings(clickMask, -1);
	}

	/**
	 * The length is one unsigned byte, so an array holds at most 255 ints, and a length of zero
	 * gives null rather than an empty array.
	 */
	private static int[] readIntArray(ByteReader data)
	{
		int length = data.readUnsignedByte();

		if (length == 0) return null;

		int[] array = new int[length];

		for (int i = 0; i < length; i++)
		{
			array[i] = data.readInt();
		}

		return array;
	}

	/**
	 * Writes fields in the same order and under the same type and option conditions that
	 * decodeLegacy reads them. At revision 414 it needs the sprite index to turn font ids back
	 * into table positions.
	 */
	public static void encodeLegacy(DefinitionCache repository, ComponentDefinition definition, ByteWriter stream, int revision)
	{
		stream.writeUnsignedByte(definition.type);
		stream.writeUnsignedByte(definition.optionType);
		stream.writeShort(definition.contentType);
		stream.writeShort(definition.originalX);
		stream.writeShort(definition.originalY);
		stream.writeShort(definition.originalWidth);
		stream.writeShort(definition.originalHeight);
		stream.writeUnsignedByte(definition.alpha);
		stream.writeShort(definition.parentId);
		stream.writeShort(definition.hoverId);
		// scriptDefaults must have at least as many entries as scriptOperators, because both are
		// indexed by the same counter.
		stream.writeUnsignedByte(definition.scriptOperators == null ? 0 : definition.scriptOperators.length);

		if (definition.scriptOperators != null)
		{
			for (int i = 0; i < definition.scriptOperators.length; i++)
			{
				stream.writeUnsignedByte(definition.scriptOperators[i]);
				stream.writeShort(definition.scriptDefaults[i]);
			}
		}

		stream.writeUnsignedByte(definition.scriptInstructions == null ? 0 : definition.scriptInstructions.length);

		if (definition.scriptInstructions != null)
		{
			for (int[] instruction : definition.scriptInstructions)
			{
				stream.writeShort(instruction.length);

				for (int element : instruction)
				{
					stream.writeShort(element);
				}
			}
		}

		if (definition.type == 0)
		{
			stream.writeShort(definition.scrollHeight);
			stream.writeBoolean(definition.hidden);
		}

		if (definition.type == 1)
		{
			stream.writeShort(definition.unknown1);
			stream.writeUnsignedByte(definition.unknown2);
		}

		if (definition.type == 2)
		{
			// Takes back the four inventory flags from the permission bits, in the order
			// decodeLegacy set them.
			int clickMask = definition.interfaceProperties.permission;
			stream.writeBoolean((clickMask & 0x10000000) != 0);
			stream.writeBoolean((clickMask & 0x40000000) != 0);
			stream.writeBoolean((clickMask & 0x80000000) != 0);
			stream.writeBoolean((clickMask & 0x20000000) != 0);
			stream.writeUnsignedByte(definition.paddingX);
			stream.writeUnsignedByte(definition.paddingY);

			for (int i = 0; i < 20; i++)
			{
				// A slot is written as absent only when its sprite is -1 and both offsets are 0,
				// which matches what decodeLegacy fills in. A slot with sprite -1 but a non-zero
				// offset is still written in full. All three arrays need at least 20 entries.
				boolean skip = definition.inventorySpriteIds[i] == -1 && definition.inventorySpriteY[i] == 0 && definition.inventorySpriteX[i] == 0;
				stream.writeUnsignedByte(skip ? 0 : 1);

				if(!skip)
				{
					stream.writeShort(definition.inventorySpriteX[i]);
					stream.writeShort(definition.inventorySpriteY[i]);
					stream.writeInt(definition.inventorySpriteIds[i]);
				}
			}

			// Null actions are written as empty strings, which decodeLegacy reads back as null.
			// The action bits 23 to 27 are not stored, because decode rebuilds them from the
			// strings.
			for (int i = 0; i < 5; i++)
			{
				stream.writeCString(definition.configActions[i] == null ? "" : definition.configActions[i]);
			}
		}

		if (definition.type == 3)
		{
			stream.writeBoolean(definition.filled);
		}

		if (definition.type == 1 || definition.type == 4)
		{
			stream.writeUnsignedByte(definition.horizontalTextAlignment);
			stream.writeUnsignedByte(definition.verticalTextAlignment);
			stream.writeUnsignedByte(definition.lineHeight);

			// Maps the font id back to a table position by hash. Only the first matching name is
			// written, and an id whose archive matches no name throws IllegalStateException
			// instead of writing a wrong byte.
			if (revision == 414)
			{
				int hash = repository.getIndex(ArchiveIds.SPRITES).getArchive(definition.fontId, false).nameHash;
				boolean found = false;

				for (int i = 0; i < 4; i++)
				{
					if (hash == fontNames[i].hashCode())
					{
						found = true;

						stream.writeUnsignedByte(i);
						break;
					}
				}

				if (!found)
					throw new IllegalStateException("Unknown font: " + definition.fontId);
			}
			else
				stream.writeShort(definition.fontId);

			stream.writeBoolean(definition.shaded);
		}

		if (definition.type == 4)
		{
			stream.writeCString(definition.text);
			stream.writeCString(definition.secondaryText);
		}

		if (definition.type == 1 || definition.type == 3 || definition.type == 4)
			stream.writeInt(definition.textColor);

		if (definition.type == 3 || definition.type == 4)
		{
			stream.writeInt(definition.secondaryColor);
			stream.writeInt(definition.defaultHoverColor);
			stream.writeInt(definition.secondaryHoverColor);
		}

		if (definition.type == 5)
		{
			stream.writeInt(definition.spriteId);
			stream.writeInt(definition.secondarySpriteId);
		}

		if (definition.type == 6)
		{
			stream.writeShort(definition.modelId);
			stream.writeShort(definition.secondaryModelId);
			stream.writeShort(definition.animationId);
			stream.writeShort(definition.secondaryAnimationId);
			stream.writeShort(definition.modelZoom);
			stream.writeShort(definition.rotationX);
			stream.writeShort(definition.rotationY);
		}

		// This mirrors the type 7 block of decodeLegacy, using the same font mapping as types 1
		// and 4 at revision 414.
		if (definition.type == 7)
		{
			stream.writeUnsignedByte(definition.horizontalTextAlignment);

			if (revision == 414)
			{
				int hash = repository.getIndex(ArchiveIds.SPRITES).getArchive(definition.fontId, false).nameHash;
				boolean found = false;

				for (int i = 0; i < 4; i++)
				{
					if (hash == fontNames[i].hashCode())
					{
						found = true;

						stream.writeUnsignedByte(i);
						break;
					}
				}

				if (!found)
					throw new IllegalStateException("Unknown font: " + definition.fontId);
			}
			else
				stream.writeShort(definition.fontId);
			stream.writeBoolean(definition.shaded);
			stream.writeInt(definition.textColor);
			stream.writeShort(definition.paddingX);
			stream.writeShort(definition.paddingY);
			// Only bit 30 is stored for type 7, matching the single flag byte decodeLegacy reads.
			stream.writeBoolean((definition.interfaceProperties.permission & 0x40000000) != 0);

			for (int i = 0; i < 5; i++)
			{
				stream.writeCString(definition.configActions[i] == null ? "" : definition.configActions[i]);
			}
		}

		if (definition.type == 8)
			stream.writeCString(definition.text);

		if (definition.optionType == 2 || definition.type == 2)
		{
			stream.writeCString(definition.targetVerb);
			stream.writeCString(definition.spellName);
			// Reverses the decode shift: a permission holding 0x12800 in bits 11 to 16 writes
			// 0x25.
			stream.writeShort((definition.interfaceProperties.permission >> 11) & 0x3f);
		}

		// Only writtenTooltip is stored. The default tooltip text comes from optionType at decode
		// time and is never written.
		if (definition.optionType == 1 || definition.optionType == 4 || definition.optionType == 5 || definition.optionType == 6)
		{
			stream.writeCString(definition.writtenTooltip);
		}
	}
}
