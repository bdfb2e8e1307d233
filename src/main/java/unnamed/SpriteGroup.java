/*
 * Converts groups of sprite frames between cache archive bytes and an in-memory list of sprites,
 * and edits those groups. Two byte layouts are read: decodeFrames handles the pixel-file plus
 * shared "index.dat" metadata layout chosen by loadFrom when the cache is 317, and decode handles
 * a single blob with a two-byte trailer. encodeData produces that blob, while writeToArchive and
 * writeGroups rebuild every pixel file and the whole metadata file of media archive 4 in one pass.
 * addImage and replaceImage turn images into frames, and buildPalette re-indexes all frames
 * against one palette of at most 256 slots, with slot 0 kept for transparency. A JavaFX
 * property-editor builder and a few array and resource helpers are also included.
 */
package unnamed;

import etc.Main;
import etc.MainController;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.util.StringConverter;

import javax.imageio.ImageIO;

public final class SpriteGroup
{
	/**
	 * Shared canvas size of the group; each frame's offsetRight and offsetBottom are derived as
	 * this size minus the frame's own size and offset.
	 */
	public int                groupWidth;
	public int                groupHeight;
	public String name;
	/**
	 * Only decode sets this, for a type-1 RGB blob, so encodeData writes such a group back as PNG
	 * rather than raw RGB.
	 */
	private boolean            pngEncoded;
	/**
	 * Paletted frames are cast to IndexedSprite by every codec here; a single EmptySprite anywhere
	 * in the list makes isRgb report the whole group as RGB.
	 */
	public ArrayList<Sprite2>     sprites;
	public int                id;

	public SpriteGroup(int id)
	{
		sprites = new ArrayList<Sprite2>();
		this.id=id;
	}

	/**
	 * Returns the last two bytes of the group's first file as an unsigned value, the same trailer
	 * that decode splits into a format bit and a frame count.
	 */
	public final int getVersion(ArchiveSource cache)
	{
		ByteReader data = new ByteReader(cache.getIndex(ArchiveIds.SPRITES).getArchive(this.id,false).getFile(0).data);
		data.setPosition(data.getBuffer().length - 2);
		return data.readShort() & 0xffff;
	}

	/**
	 * Returns the number of frames decoded, or 0 for id -1 or when any exception is thrown while
	 * reading. Decoded frames are appended to sprites, which is not cleared first.
	 */
	public final int loadFrom(DefinitionCache cache)
	{
		if (id == -1)
		{
			return 0;
		}
		try
		{
			if (cache.is317())
			{
				Archive media = cache.getIndex(0).getArchive(4,false);
				ArchiveFile file = media.getFile(id);
				// An unknown name hash gives "null"; such a group keeps its stored hash on save.
				String stored = NameCache.getName(file.name,false,file.getId());
				this.name = stored.equals("null") ? null : stored;
				ByteReader frameData  = new ByteReader(file.data);
				ByteReader frameMeta  = new ByteReader(media.getFileByName("index.dat").data);
			
				this.decodeFrames(frameData, frameMeta);
			}
			else
			{
				this.decode(new ByteReader(cache.getIndex(ArchiveIds.SPRITES).getArchive(this.id,false).getFile(0).data));
			}
		}
		catch (Exception e)
		{
			return 0;
		}
		return this.sprites.size();
	}

	/**
	 * The first short of fd points at this group's entry in mb; pixel bytes start at fd position
	 * 2. Each frame entry in mb is 7 bytes: offsetX byte, offsetY byte, width short, height short,
	 * encoding byte.
	 */
	public final void decodeFrames(ByteReader fd, ByteReader mb)
	{
		// ByteReader mb -- meta buffer. ByteReader fd -- data buffer.
		mb.setPosition(fd.readShort() & 0xffff);
		this.groupWidth  = mb.readShort() & 0xffff;
		this.groupHeight = mb.readShort() & 0xffff;
		// The count byte includes slot 0, so a count of 5 means four stored 3-byte colours filling
		// slots 1 to 4, while slot 0 stays 0.
		int[] palette = new int[mb.readUnsignedByte()];

		for (int index = 0; index < palette.length - 1; ++index)
		{
			int color = mb.readMedium();
			// A stored 0 becomes 1, so only the reserved slot 0 holds the value 0; the writers
			// turn 1 back into 0.
			palette[index + 1] = color == 0 ? 1 : color;
		}

		int spritesCount = 0;
		int frameOffset  = mb.getPosition();

		// Each pass rewinds both readers and skips every frame already decoded, 7 meta bytes and
		// width*height pixel bytes each, to reach the next frame's entry. Decoding ends once the
		// pixel data is used up.
		while (true)
		{
			fd.setPosition(2);
			mb.setPosition(frameOffset);

			for (int i = 0; i < spritesCount; ++i)
			{
				mb.setPosition(mb.getPosition() + 2); // SKIP
				int width  = mb.readShort() & 0xffff;
				int height = mb.readShort() & 0xffff;
				fd.setPosition(fd.getPosition() + (width * height));
				mb.setPosition(mb.getPosition() + 1);
			}

			if (fd.remaining() == 0)
				break;

			IndexedSprite sprite = new IndexedSprite();
			sprite.palette = palette;

			sprite.offsetX = mb.readUnsignedByte();
			sprite.offsetY = mb.readUnsignedByte();

			int w = mb.readShort() & 0xffff;
			int h = mb.readShort() & 0xffff;
			sprite.width  = w;
			sprite.height = h;
			sprite.offsetRight = groupWidth - w - sprite.offsetX;
			sprite.offsetBottom = groupHeight - h - sprite.offsetY;

			int     type = mb.readUnsignedByte();
			sprite.encoding = type;

			int     len  = w * h;
			byte[]  data = new byte[len];

			if (type == 0)
			{
				for (int index = 0; index < len; ++index)
				{
					data[index] = (byte) fd.readUnsignedByte();
				}
			}
			else if (type == 1)
			{
				for (int x = 0; x < w; ++x)
				{
					for (int y = 0; y < h; ++y)
					{
						data[x + y * w] = (byte) fd.readUnsignedByte();
					}
				}
			}

			sprite.indices = data;
			this.sprites.add(sprite);

			if (fd.remaining() == 0 || fd.remaining() < 0)
				break;
			++spritesCount;
		}
	}
	
	/**
	 * Rewrites every pixel file in the archive plus index.dat. This group replaces the file with
	 * its own id, and every other file is reloaded through the cache. All groups share one
	 * metadata buffer, so their offsets depend on the order of spriteArchive.files.
	 */
	public final void writeToArchive(DefinitionCache cache)
	{
		ByteWriter frameMeta = new ByteWriter(15000);
		Archive spriteArchive = cache.getIndex(0).getArchive(4,false);
		ArchiveFile metafile = spriteArchive.getFileByName("index.dat");
		for (ArchiveFile file : spriteArchive.files)
		{
			if(file==metafile)
				continue;
			SpriteGroup exist = null;
			int nameHash = -1;
			if(file.getId() == this.id)
			{
				exist = this;
				// A null name is passed on as hash -1 rather than hashing an empty name.
				nameHash = this.name == null ? -1 : NameHash.hash(this.name);
			}
			else
			{
				exist = cache.loadSpriteGroup(file.getId());
				
				nameHash = file.name;
			}

			// Get approximate total length (raw images + some other stuff).
			int    rawLength = 2;

			for (Sprite2 sprite : exist.sprites)
			{
				rawLength += ((IndexedSprite) sprite).indices.length;
			}

			ByteWriter rawImages     = new ByteWriter(rawLength);

			// Offset of this group's entry in the meta buffer.
			rawImages.writeShort(frameMeta.getPosition());
			frameMeta.writeShort(exist.groupWidth);
			frameMeta.writeShort(exist.groupHeight);
			// The first frame's palette serves the whole group; a group with no frames writes a
			// palette count of 0 and no colours.
			int[] palette = exist.sprites.isEmpty() ? new int[0] : ((IndexedSprite) exist.sprites.get(0)).palette;
			frameMeta.writeUnsignedByte(palette.length);

			for (int p = 1; p < palette.length; p++)
			{
				int color = palette[p];
				frameMeta.writeMedium(color == 1 ? 0 : color);
			}

			// The 7-byte entry per frame must match what decodeFrames skips; encoding 1 is written
			// back in column order to mirror its reader.
			for (Sprite2 frame : exist.sprites)
			{
				frameMeta.writeUnsignedByte(frame.getOffsetX());
				frameMeta.writeUnsignedByte(frame.getOffsetY());
				frameMeta.writeShort(frame.getWidth());
				frameMeta.writeShort(frame.getHeight());
				IndexedSprite f       = (IndexedSprite) frame;
				int     indexed = f.encoding; // Subtype
				frameMeta.writeUnsignedByte(indexed);

				if (indexed == 0)
				{
					rawImages.writeBytes(f.indices);
				}
				else if (indexed == 1)
				{
					int width  = frame.getWidth();

					for (int fx = 0; fx < width; ++fx)
					{
						for (int fy = 0; fy < frame.getHeight(); ++fy)
						{
							rawImages.writeByte(f.indices[fx + fy * width]);
						}
					}
				}
			}

			byte[] pixelData = rawImages.toByteArray();
			spriteArchive.putFileData(file.getId(), pixelData, nameHash);
		}
		
		spriteArchive.putFileData(metafile.getId(), frameMeta.toByteArray(), -1);
		
	}

	/**
	 * Does the same rebuild as writeToArchive, but any file whose id is a key in updated takes
	 * that map's group and its name hash instead of the cached group, so several edited groups go
	 * out in one pass.
	 */
	public static void writeGroups(DefinitionCache cache,Map<Integer,SpriteGroup> updated)
	{
		ByteWriter frameMeta = new ByteWriter(15000);
		Archive spriteArchive = cache.getIndex(0).getArchive(4,false);
		ArchiveFile metafile = spriteArchive.getFileByName("index.dat");
		for (ArchiveFile file : spriteArchive.files)
		{
			if(file==metafile)
				continue;
			SpriteGroup exist = null;
			int nameHash = -1;
			if(updated.containsKey(file.getId()))
			{
				exist = updated.get(file.getId());
				nameHash = exist.name == null ? -1 : NameHash.hash(exist.name);
			}
			else
			{
				exist = cache.loadSpriteGroup(file.getId());
				
				nameHash = file.name;
			}

			// Get approximate total length (raw images + some other stuff).
			int    rawLength = 2;

			for (Sprite2 sprite : exist.sprites)
			{
				rawLength += ((IndexedSprite) sprite).indices.length;
			}

			ByteWriter rawImages     = new ByteWriter(rawLength);

			// Offset of this group's entry in the meta buffer.
			rawImages.writeShort(frameMeta.getPosition());
			frameMeta.writeShort(exist.groupWidth);
			frameMeta.writeShort(exist.groupHeight);
			int[] palette = exist.sprites.isEmpty() ? new int[0] : ((IndexedSprite) exist.sprites.get(0)).palette;
			frameMeta.writeUnsignedByte(palette.length);

			for (int p = 1; p < palette.length; p++)
			{
				int color = palette[p];
				frameMeta.writeMedium(color == 1 ? 0 : color);
			}

			for (Sprite2 frame : exist.sprites)
			{
				frameMeta.writeUnsignedByte(frame.getOffsetX());
				frameMeta.writeUnsignedByte(frame.getOffsetY());
				frameMeta.writeShort(frame.getWidth());
				frameMeta.writeShort(frame.getHeight());
				IndexedSprite f       = (IndexedSprite) frame;
				int     indexed = f.encoding; // Subtype
				frameMeta.writeUnsignedByte(indexed);

				if (indexed == 0)
				{
					rawImages.writeBytes(f.indices);
				}
				else if (indexed == 1)
				{
					int width  = frame.getWidth();

					for (int fx = 0; fx < width; ++fx)
					{
						for (int fy = 0; fy < frame.getHeight(); ++fy)
						{
							rawImages.writeByte(f.indices[fx + fy * width]);
						}
					}
				}
			}

			byte[] pixelData = rawImages.toByteArray();
			spriteArchive.putFileData(file.getId(), pixelData, nameHash);
		}
		
		spriteArchive.putFileData(metafile.getId(), frameMeta.toByteArray(), -1);
		
	}
	
	/**
	 * Any IndexOutOfBoundsException is printed and swallowed. In the paletted branch the frames
	 * are added only at the end, so a truncated buffer adds none of them.
	 */
	public final void decode(ByteReader data)
	{
		try
		{
			data.setPosition(data.getBuffer().length - 2);
			int trailer    = data.readShort() & 0xffff;
			// For trailer 0x8001 the top bit gives subtype 1 and the low 15 bits give one frame;
			// any trailer below 0x8000 is paletted.
			int subtype    = trailer >> 15;
			int spriteCount = trailer & 0x7fff;

			if (subtype == 0)
			{
				IndexedSprite[] sprites = new IndexedSprite[spriteCount];

				for (int i = 0; i < spriteCount; ++i)
					sprites[i] = new IndexedSprite();

				// The header ends 7 bytes from the end (width 2, height 2, palette count 1,
				// trailer 2) plus 8 bytes per frame for four shorts. With 3 frames it starts at
				// length - 31.
				data.setPosition(data.getBuffer().length - 7 - (spriteCount << 3));

				this.groupWidth  = data.readShort() & 0xffff;
				this.groupHeight = data.readShort() & 0xffff;
				int palletteLength = (data.readUnsignedByte() & 0xff) + 1;

				for (int i = 0; i < spriteCount; ++i)
					sprites[i].offsetX = data.readShort() & 0xffff;

				for (int i = 0; i < spriteCount; ++i)
					sprites[i].offsetY = data.readShort() & 0xffff;

				for (int i = 0; i < spriteCount; ++i)
					sprites[i].width = data.readShort() & 0xffff;

				for (int i = 0; i < spriteCount; ++i)
					sprites[i].height = data.readShort() & 0xffff;

				for (int i = 0; i < spriteCount; ++i)
				{
					IndexedSprite tex = sprites[i];
					tex.offsetRight = groupWidth - tex.width - tex.offsetX;
					tex.offsetBottom = groupHeight - tex.height - tex.offsetY;
				}

				// The palette colours, 3 bytes each, sit just before the header; slot 0's bytes
				// lie before them and are not read, so map[0] stays 0.
				data.setPosition(data.getBuffer().length - 7 - (spriteCount << 3) - (palletteLength - 1) * 3);
				int[] map = new int[palletteLength];

				for (int i = 1; i < palletteLength; ++i)
				{
					map[i] = data.readMedium();

					if (map[i] == 0)
						map[i] = 1;
				}

				for (int i = 0; i < spriteCount; ++i)
					sprites[i].palette = map;

				data.setPosition(0);

				for (int i = 0; i < spriteCount; ++i)
				{
					boolean hasAny = false;
					IndexedSprite  sprite   = sprites[i];
					int w = sprite.width * sprite.height;
					sprite.indices = new byte[w];
					// Flag bit 1 means an alpha plane follows the indices, and bit 0 means both
					// planes are stored in column order as in decodeFrames.
					int flags = data.readUnsignedByte();

					if ((flags & 0x2) == 0)
					{
						if ((flags & 0x1) == 0)
						{
							for (int p = 0; p < w; ++p)
							{
								sprite.indices[p] = (byte) data.readByte();
							}
						}
						else
						{
							for (int x = 0; x < sprite.width; ++x)
							{
								for (int y = 0; y < sprite.height; ++y)
								{
									sprite.indices[x + y * sprite.width] = (byte) data.readByte();
								}
							}
						}
					}
					else
					{
						sprite.alpha = new byte[w];

						if ((flags & 0x1) == 0)
						{
							for (int p = 0; p < w; ++p)
							{
								sprite.indices[p] = (byte) data.readByte();
							}

							for (int p = 0; p < w; ++p)
							{
								byte alpha = (byte) data.readByte();
								hasAny |= alpha != -1;
								sprite.alpha[p] = alpha;
							}
						}
						else
						{
							for (int x = 0; x < sprite.width; ++x)
							{
								for (int y = 0; y < sprite.height; ++y)
								{
									sprite.indices[x + y * sprite.width] = (byte) data.readByte();
								}
							}

							for (int x = 0; x < sprite.width; ++x)
							{
								for (int y = 0; y < sprite.height; ++y)
								{
									byte alpha = (byte) data.readByte();
									hasAny |= alpha != -1;
									sprite.alpha[x + y * sprite.width] = alpha;
								}
							}
						}

						// Alpha bytes of -1 are 0xFF, fully opaque; when every pixel is opaque the
						// plane is dropped, so hasAlpha treatment matches a frame without one.
						if (!hasAny)
							sprite.alpha = null;
					}
				}

				this.sprites.addAll(Arrays.asList(sprites));
			}
			else
			{
				data.setPosition(0);
				int type = data.readUnsignedByte();

				if (type == 0)
				{
					// Raw RGB: a flag byte, width, height, then one 3-byte colour per pixel forced
					// opaque; if the flag is 1, a second pass replaces each pixel's top byte with
					// a stored alpha byte.
					boolean flag = data.readUnsignedByte() == 1;
					int   width  = data.readShort() & 0xffff;
					int   height = data.readShort() & 0xffff;
					int[] array  = new int[width * height];

					for (int i = 0; i < width * height; ++i)
					{
						array[i] = 0xFF << 24 | data.readMedium();
					}

					if (flag)
					{
						for (int i = 0; i < width * height; ++i)
						{
							array[i] &= 0xFFFFFF;
							array[i] |= (data.readUnsignedByte() << 24);
						}
					}

					EmptySprite tex = new EmptySprite(width, height, array);
					sprites.add(tex);
				}
				else if (type == 1)
				{
					pngEncoded = true;
					Sprite2[] frames;

					try
					{
						// The PNG stream starts after the type byte. An IOException becomes an
						// unchecked RuntimeException, which the outer IndexOutOfBounds handler
						// does not catch.
						BufferedImage bi = ImageIO.read(new ByteArrayInputStream(data.getBuffer(), data.getPosition(), data.getBuffer().length - data.getPosition()));
						int           width     = bi.getWidth();
						int           height    = bi.getHeight();
						int[]         argb      = new int[width * height];
						EmptySprite     tex       = new EmptySprite(width, height, bi.getRGB(0, 0, width, height, argb, 0, width));
						frames = new Sprite2[]{ tex };
					}
					catch (IOException e)
					{
						throw new RuntimeException();
					}

					this.sprites.addAll(Arrays.asList(frames));
				}
			}
		}
		catch (IndexOutOfBoundsException ex)
		{
			ex.printStackTrace();
		}
	}

	public final byte[] encode(DefinitionCache cache)
	{

		// Old revisions and revision 464 get the old layout, in which alpha planes are left out.
		if( cache.isOldRevision() || cache.getRevision() == 464)
		{
			return this.encodeData(true);
		}

		return this.encodeData(false);
	}

	/**
	 * Paletted layout, in order: for each frame a flag byte, its row-order indices and any alpha
	 * plane; then every palette colour including slot 0; width; height; palette count minus one;
	 * all offsetX, offsetY, width and height shorts; and the frame count as the trailer with bit
	 * 15 clear.
	 */
	public final byte[] encodeData(boolean oldFormat)
	{
		if (!this.isRgb())
		{
			// With no frames the default one-slot palette is written, giving a count byte of 0 and
			// one colour.
			int[] palette = new int[1];

			if (this.sprites.size() > 0)
			{
				palette = ((IndexedSprite) this.sprites.get(0)).palette;
			}

			// Exact size: 7 header bytes, 9 per frame (flag plus four shorts), 3 per palette
			// colour, plus the pixel bytes. Two 4x4 frames with five colours and no alpha give 7 +
			// 18 + 15 + 32 = 72.
			int len = 7 + this.sprites.size() * 9 + palette.length * 3;

			for (Sprite2 sprite : this.sprites)
			{
				len += ((IndexedSprite) sprite).indices.length;

				if (!oldFormat && sprite.hasAlpha())
					len += ((IndexedSprite) sprite).alpha.length;
			}

			ByteWriter tex;
			tex = new ByteWriter(len);

			for (Sprite2 frame : this.sprites)
			{
				// Only flag 0 or 2 is written, so indices always go out in row order even for
				// frames decoded from column order.
				boolean alphaChannel = !oldFormat && frame.hasAlpha();
				int     subtype      = 0;

				if (alphaChannel)
					subtype = 2;

				tex.writeUnsignedByte(subtype);
				byte[] indexes = ((IndexedSprite) frame).indices;

				for (int i = 0; i < indexes.length; ++i)
				{
					tex.writeByte(indexes[i]);
				}

				if (alphaChannel)
				{
					indexes = ((IndexedSprite) frame).alpha;

					for (int i = 0; i < indexes.length; ++i)
					{
						tex.writeByte(indexes[i]);
					}
				}
			}

			for (int color: palette)
				tex.writeMedium(color);

			tex.writeShort(this.groupWidth);
			tex.writeShort(this.groupHeight);
			tex.writeUnsignedByte(palette.length - 1);

			for (Sprite2 sprite : this.sprites)
				tex.writeShort(sprite.getOffsetX());

			for (Sprite2 sprite : this.sprites)
				tex.writeShort(sprite.getOffsetY());

			for (Sprite2 sprite : this.sprites)
				tex.writeShort(sprite.getWidth());

			for (Sprite2 sprite : this.sprites)
				tex.writeShort(sprite.getHeight());

			tex.writeShort(this.sprites.size());
			return tex.toByteArray();
		}
		else
		{
			// Format byte: 1 stores the image as PNG, 0 as raw RGB.
			int            pngFlag = this.pngEncoded ? 1 : 0;
			ByteWriter tex;
			tex = new ByteWriter();
			tex.writeUnsignedByte(pngFlag);
			// Only the first frame is encoded; addImage keeps an RGB group at one image.
			EmptySprite sprite = (EmptySprite) this.sprites.get(0);

			if (pngFlag == 0)
			{
				// An alpha plane is written only when some pixel is not fully opaque; without it
				// every pixel comes back opaque on decode.
				boolean flag    = false;
				int[]   argb      = sprite.pixels;

				for (int color : argb)
				{
					int alpha = color >>> 24;

					if (alpha != 0xFF)
					{
						flag = true;
						break;
					}
				}

				// The 6 fixed bytes are the format byte, the alpha flag, width and height; a 2x2
				// image with alpha reserves 6 + 12 + 4 = 22.
				tex.ensureCapacity(6 + argb.length * 3 + (flag ? argb.length : 0));
				tex.writeBoolean(flag);
				tex.writeShort(sprite.width);
				tex.writeShort(sprite.height);

				for (int color :argb)
				{
					tex.writeMedium(toMediumInt(color));
				}

				if (flag)
				{
					for (int color: argb)
						tex.writeUnsignedByte(color >>> 24);
				}
			}
			else
			{
				ByteArrayOutputStream png = new ByteArrayOutputStream();

				try
				{
					ImageIO.write(sprite.toImage(), "PNG", png);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}

				tex.writeBytes(png.toByteArray());
			}

			// Trailer: bit 15 marks the RGB format, the low bits hold a sprite count of one.
			tex.writeShort(0b1000000000000001);
			return tex.toByteArray();
		}
	}

	/**
	 * Returns false without change when the group is already RGB and holds an image. For a
	 * paletted image the whole group is re-indexed; if the shared palette would exceed 256 slots
	 * the new frame is removed, the palette rebuilt from the remaining frames, and the exception
	 * reports the count reached. The first frame added sets the group's canvas size.
	 */
	public final boolean addImage(BufferedImage image, boolean rgb, boolean useTransparent) throws IllegalAccessException
	{
		if (this.isRgb() && !this.sprites.isEmpty())
			return false;

		Sprite2 sprite = createSprite(image, rgb, useTransparent);
		this.sprites.add(sprite);
		int error = 0;

		if (!rgb)
		{
			error = buildPalette();

			if (error != 0)
			{
				this.sprites.remove(this.sprites.size() - 1);
				buildPalette(); //revert back
				throw new IllegalAccessException("Image quality too big. Palette length is " + error + ". Maximum is 256.");
			}
		}

		if (this.sprites.size() == 1)
		{
			this.groupWidth  = sprite.getWidth();
			this.groupHeight = sprite.getHeight();
		}

		return true;
	}

	/**
	 * The new frame takes the group's current kind, RGB or paletted, not the image's. On palette
	 * overflow the old frame is put back and the palette rebuilt before throwing.
	 */
	public final boolean replaceImage(int idx, BufferedImage image, boolean useTransparent) throws IllegalAccessException
	{
		Sprite2 replace = this.sprites.get(idx);
		Sprite2 sprite = createSprite(image, this.isRgb(), useTransparent);
		this.sprites.set(idx, sprite);
		// Only paletted groups are indexed again; an RGB group keeps its single image as is.
		int error = this.isRgb() ? 0 : buildPalette();

		if (error != 0)
		{
			this.sprites.set(idx, replace);
			buildPalette(); //revert back
			throw new IllegalAccessException("Image quality too big. Palette length is " + error + ". Maximum is 256.");
		}

		if (this.sprites.size() == 1)
		{
			this.groupWidth  = sprite.getWidth();
			this.groupHeight = sprite.getHeight();
		}

		return true;
	}

	/**
	 * For paletted images the indices found here use a fresh one-slot palette; addImage and
	 * replaceImage then call buildPalette, which indexes the frames again from their pixels.
	 */
	private static Sprite2 createSprite(BufferedImage image, boolean rgb, boolean useTransparent) throws IllegalAccessException
	{
		if (rgb)
		{
			int[] argb = new int[image.getWidth() * image.getHeight()];
			image.getRGB(0, 0, image.getWidth(), image.getHeight(), argb, 0, image.getWidth());
			return new EmptySprite(image.getWidth(), image.getHeight(), argb);
		}
		else
		{
			IndexedSprite sprite = new IndexedSprite();
			sprite.width = image.getWidth();
			sprite.height = image.getHeight();
			sprite.palette = new int[1];
			int[]        argb    = new int[image.getWidth() * image.getHeight()];
			image.getRGB(0, 0, image.getWidth(), image.getHeight(), argb, 0, image.getWidth());
			byte[] indexes = new byte[image.getWidth() * image.getHeight()];
			byte[] alpha   = new byte[image.getWidth() * image.getHeight()];

			for (int i = 0; i < indexes.length; i++)
			{
				int     color   = argb[i];
				int     medium  = toMediumInt(color);

				// With useTransparent, a pixel with alpha 0 maps to colour 0, the reserved
				// transparent slot.
				if (useTransparent && (color >> 24) == 0)
					medium = 0;

				// A black that shows is kept as 1, as the decoders give it, since 0 is that slot.
				if (medium == 0 && (color >> 24) != 0)
					medium = 1;

				int     index   = sprite.getPaletteIndex(medium);
				indexes[i] = (byte) index;

				// The shift is signed, so alpha 0x80 gives -128, and the byte cast still stores
				// 0x80; zero-alpha pixels keep the array's default 0.
				if ((color >> 24) != 0)
				{
					alpha[i] = (byte) (color >> 24);
				}
			}

			sprite.indices = indexes;
			sprite.alpha = alpha;
			return sprite;
		}
	}

	/**
	 * Returns 0 on success or the palette size when it would exceed 256. Nothing is assigned to
	 * the frames until all of them fit, so a failure leaves every frame as it was.
	 */
	public final int buildPalette()
	{
		// Re-index every frame against one shared palette (each pixel has to be visited).
		byte[][] alpha   = new byte[this.sprites.size()][];
		byte[][] indexed = new byte[this.sprites.size()][];
		List<Integer>                     palette = new LinkedList<Integer>();
		palette.add(0); // We can't select 0 color. So block that index.

		for (int p = 0; p < this.sprites.size(); ++p)
		{
			Sprite2       sprite = this.sprites.get(p);
			int[]       image = sprite.getPixels();
			byte[]      indAr = new byte[sprite.getWidth() * sprite.getHeight()];
			byte[]      aAr   = new byte[sprite.getWidth() * sprite.getHeight()];

			for (int i = 0; i < image.length; ++i)
			{
				int color = image[i];
				int medium = toMediumInt(color);
				// A linear search of the list for each pixel; colours are compared by their low 24
				// bits, so two pixels that differ only in alpha share a slot.
				int index = palette.indexOf(medium);

				if (index == -1)
				{
					palette.add(medium);
					index = palette.size() - 1;
				}

				// Slots 128 to 255 are stored as negative bytes, for example 255 as -1, so readers
				// must treat indices as unsigned.
				indAr[i] = (byte) index;

				if (color >> 24 != 0)
				{
					aAr[i] = (byte) (color >> 24);
				}
			}

			alpha[p]   = aAr;
			indexed[p] = indAr;
		}

		if (palette.size() > 256)
		{
			return (palette.size());
		}
		else
		{
			// Create final palette and finish indexing frames.
			Integer[] boxed = palette.toArray(new Integer[0]);
			int[]   map    = ArrayConverter.toIntArray(boxed);

			for (int p = 0; p < this.sprites.size(); ++p)
			{
				IndexedSprite tex = (IndexedSprite) this.sprites.get(p);
				tex.indices = indexed[p];
				tex.alpha = alpha[p];
				// Every frame gets the same array, so later palette changes reach all frames.
				tex.palette = map;
			}

			return 0;
		}
	}

	private static int toMediumInt(int val)
	{
		// Keeps the low 24 bits of the value.
		ByteWriter tex;
		tex = new ByteWriter(4);
		tex.writeInt(val);
		ByteReader sBuf = new ByteReader(tex.getBuffer());
		// Reading from position 1 skips the first of the four bytes written; 0x80FF0000 becomes
		// 0xFF0000.
		sBuf.setPosition(1);
		return sBuf.readMedium();
	}

	/**
	 * Returns null instead of throwing for an index outside the list.
	 */
	public final Sprite2 getSprite(int index)
	{
		if (index >= 0 && index < sprites.size())
			return this.sprites.get(index);

		return null;
	}

	public final boolean isRgb()
	{
		for (Sprite2 se : this.sprites)
		{
			if (se instanceof EmptySprite)
				return true;
		}

		return false;
	}

	public final Sprite2[] getSprites()
	{
		return this.sprites.toArray(new Sprite2[0]);
	}

	@Override
	public final String toString()
	{
		if(this.name!=null&&!this.name.isEmpty())
			return this.name;
		return "Sprite group " + this.id;
	}
	
	/**
	 * Builds a JavaFX control for one property field of a component, chosen first by its
	 * EditorHint editor kind and then by its field type. Every control writes changes into pair
	 * and then calls onValueChanged. Returns null when no kind or type applies.
	 */
	public static Region createEditor(Component component, Pair<String, Object> pair, Field field, Runnable onValueChanged)
	{
		MainController controller        = Main.controller;
		Object          value     = pair.value;
		EditorHint      annotation = field.getAnnotation(EditorHint.class);
		BiFunction<Integer, Integer, Void> additionalAction = null;

		if (annotation != null)
		{
			switch (annotation.editor())
			{
				case COLOR_PICKER :
					int               argb = (int) value;
				// java.awt.Color(int) ignores the top byte, so the picker starts opaque, and only
				// the RGB part of the picked colour is stored.
				Color c      = new Color(argb);
				ColorPicker colorPicker = new ColorPicker(new javafx.scene.paint.Color(c.getRed() / 255.0,c.getGreen() / 255.0,c.getBlue() / 255.0, c.getAlpha() / 255.0));
				colorPicker.setOnAction((event) -> {
					javafx.scene.paint.Color color = colorPicker.getValue();
					Color     c1    = new Color((float) color.getRed(), (float) color.getGreen(),(float) color.getBlue(),(float) color.getOpacity());
					pair.setValue(c1.getRGB() & 0xFFFFFF);
					onValueChanged.run();
				});
				return colorPicker;
				case SLIDER :
					Slider slider = new Slider();
				slider.setMin(0);
				slider.setMax(255);
				slider.setValue((int) value);
				slider.valueProperty().addListener((obv, oldValue, newValue) -> {
					pair.setValue(newValue.intValue());
					onValueChanged.run();
				});
				slider.setShowTickLabels(true);
				slider.setShowTickMarks(true);
				slider.setMajorTickUnit(128);
				return slider;
				case COMBOBOX :
					ComboBox<Pair<String, Object>> comboBox = new ComboBox<>();

				// The type of a component that already has children cannot be changed here.
				if (field.getName().equals("type") && component.children.size() > 0)
					comboBox.setDisable(true);

				switch (field.getName())
			{
				case "parentId" :
					// Move to Parent
					Component[] containers = controller.getContainers();

				// "None" is offered for every non-317 cache, but in a 317 cache only when the
				// component is the interface's first root.
				if (!controller.cache.is317() || controller.currentInterface.roots.get(0) == component)
					comboBox.getItems().add(new Pair<>("None", -1));

				for (Component container : containers)
				{
					// The component itself and its descendants are left out, so a component cannot
					// be moved under itself.
					if (container.getId() == component.getId() || component.hasDescendant(container.getId()))
						continue;

					String  name  = NameCache.getComponentName(controller.currentInterface.getId(), container.getId());
					String  title = name == null ? container.toString() : name;
					comboBox.getItems().add(new Pair<>(title, container.definition.id));
				}

				additionalAction = (oldValue, newValue) -> {
					controller.moveComponent(oldValue, newValue);
					return null;
				};
				break;
				case "hoverId" :
					if (controller.cache.is317())
					{
						Component[] hoverContainers = controller.getContainers();
						comboBox.getItems().add(new Pair<>("None", -1));

						for (Component container : hoverContainers)
						{
							if (container.getId() == component.getId())
								continue;

							comboBox.getItems().add(new Pair<>(container.toString(), container.definition.id));
						}
				}
				break;
				case "fontId" :
				Integer[]    fonts   = controller.cache.fontIds;
				// The 317 and 414 lists stop after these four names; revision 414 maps each name
				// to its archive id in the sprite index, while other revisions list every font id.
				String[] fontNames = new String[]{ "p11_full", "p12_full", "b12_full", "q8_full" };

				if (fonts != null)
				{
					for (int i = 0; i < fonts.length; i++)
					{
						int font = fonts[i];

						if (controller.cache.is317())
						{
							if (i >= fontNames.length)
								break;

							comboBox.getItems().add(new Pair<>(fontNames[i], font));
						}
						else if (controller.cache.getRevision() == 414)
						{
							if (i >= fontNames.length)
								break;

							int fontTyped = controller.cache.getIndex(ArchiveIds.SPRITES).getArchiveId(fontNames[i]);
							comboBox.getItems().add(new Pair<>(fontNames[i], fontTyped));
						}
						else
							comboBox.getItems().add(new Pair<>("Font " + font, font));
					}
				}

				break;
				default :
					if (annotation.intValues().length > 0)
					{
						for (int i = 0; i < annotation.intValues().length; i++)
						{
							int type = annotation.intValues()[i];

							// Type 9 is hidden in old and 317 caches, and types 1, 2, 7 and 8 are
							// hidden in newer ones.
							if ((controller.cache.isOldRevision() || controller.cache.is317()) && field.getName().equals("type") && type == 9)
								continue;

							if (!controller.cache.isOldRevision() && !controller.cache.is317() && field.getName().equals("type"))
							{
								if (type == 1 || type == 2 || type == 7 || type == 8)
									continue;
							}

							comboBox.getItems().add(new Pair<>(annotation.names()[i], type));
						}
					}
				else
				{
					for (int i = 0; i < annotation.values().length; i++)
					{
						comboBox.getItems().add(new Pair<>(annotation.names()[i], annotation.values()[i]));
					}
				}

				if (field.getName().equals("type"))
				{
					if (controller.cache.is317())
					{
						// In a 317 cache the last listed type is dropped.
						comboBox.getItems().remove(comboBox.getItems().size() - 1);
					}

					additionalAction = (oldValue, newValue2) -> {
						Platform.runLater(controller::updatePropertyTable);

						if (newValue2 == 1 || newValue2 == 4 || newValue2 == 7)
						{
							// Switching to type 1, 4 or 7 resets the font to the cache's first
							// font id.
							component.definition.fontId = controller.cache.fontIds[0]; // Set default
						}

						return null;
					};
				}
				break;
			}

				comboBox.setConverter(new StringConverter<Pair<String, Object>>()
			{
				@Override
				final public Pair<String, Object> fromString(String string)
				{
					// The combo box is not editable, so text is never converted back to an item.
					return null;
				}

				@Override
				final public String toString(Pair<String, Object> object)
				{
					return object == null ? "" : object.name;
				}
			});
				int selectedIndex = -1;

				// The last item whose value matches is chosen, and the first item when none
				// matches.
				for (Pair<String, Object> item : comboBox.getItems())
				{
					if (item.value.equals(value))
						selectedIndex = comboBox.getItems().indexOf(item);
				}

				if (selectedIndex == -1)
					selectedIndex = 0;

				comboBox.getSelectionModel().select(selectedIndex);
				final BiFunction<Integer, Integer, Void> finalAdditionalAction = additionalAction;
				// Attached after the initial selection, so showing the editor does not write into
				// pair or run onValueChanged. The extra action casts both values to Integer, which
				// holds for the parentId and type lists.
				comboBox.getSelectionModel().selectedItemProperty().addListener((ob, oldValue, newValue2) -> {
					pair.setValue(newValue2.value);

					if (finalAdditionalAction != null)
					{
						finalAdditionalAction.apply((Integer) oldValue.value, (Integer) newValue2.value);
					}

					onValueChanged.run();
				});
				return comboBox;
				default :
					break;
			}
		}

		if (field.getType() == boolean.class)
		{
			CheckBox checkBox = new CheckBox();
			checkBox.setSelected((boolean) pair.value);
			checkBox.selectedProperty().addListener((obv, oldValue, newValue) -> {
				pair.setValue(newValue);
				onValueChanged.run();
			});
			return checkBox;
		}

		if (field.getType() == int.class)
		{
			// The spinner spans the whole int range; the Up and Down key handlers below step it by
			// one while its text is being edited.
			Spinner<Integer> spinner = new Spinner<>(Integer.MIN_VALUE,Integer.MAX_VALUE,(Integer) pair.value);
			spinner.setEditable(true);
			spinner.valueProperty().addListener((obv, oldValue, newValue) -> {
				pair.setValue(newValue);
				onValueChanged.run();
			});
			spinner.getEditor().setOnKeyPressed((click) -> {
				switch (click.getCode())
				{
					case UP :
						spinner.increment(1);
						break;
					case DOWN :
						spinner.decrement(1);
						break;
					default :
						break;
				}
			});

				// A picker window's callback sets the spinner as well as pair, keeping the shown
				// value in step with the stored one.
				if (annotation!=null&&annotation.editor() == EditorKind.SPRITE_PICKER)
				{
					HBox pane = new HBox();
					Button chooser = new Button("...");
					chooser.setOnAction((event) -> {
						new SpritePickerWindow((ind->{
							spinner.getValueFactory().setValue(ind);
							pair.setValue(ind);
							onValueChanged.run();
							return null;
						}));
					});
					pane.getChildren().add(spinner);
					pane.getChildren().add(chooser);
					return pane;
				}
				else if (annotation!=null&&annotation.editor() == EditorKind.MODEL_PICKER)
				{
					HBox pane = new HBox();
					Button chooser = new Button("...");
					chooser.setOnAction((event) -> {
						new WindowLauncher((ind->{
							spinner.getValueFactory().setValue(ind);
							pair.setValue(ind);
							onValueChanged.run();
							return null;
						}));
					});
					pane.getChildren().add(spinner);
					pane.getChildren().add(chooser);
					return pane;
				}
			return spinner;
		}

		return null;
	}

	   /**
	    * Copies src into pages of pageSize; a null, non-positive or oversized size gives one page.
	    * Ten values with size 4 give ceil(2.5) = 3 pages of 4, 4 and 2. A null src gives no pages,
	    * and so does an empty one: size becomes 0, 0 / 0.0 is NaN, and NaN casts to 0 pages.
	    */
	   public static int[][] splitIntoPages(int[] src, Integer pageSize)
	   {

	      if (src == null)
	      {
	         return new int[][]
	         {

	         };
	      }

	      int[] list = new int[src.length];
	      System.arraycopy(src, 0, list, 0, src.length);
	      Integer size = pageSize;

	      if (size == null || size <= 0 || size > list.length)
	      {
	         size = list.length;
	      }

	      int                    pages  = (int) Math.ceil(list.length / size.doubleValue());
	      int[][] pageList = new int[pages][];

	      for (int i = 0; i < pages; i++)
	      {
	         int pageFrom = i * size;
	         int pageTo   = Math.min((i + 1) * size, list.length);
	         pageList[i] = new int[pageTo - pageFrom];
	         System.arraycopy(list, pageFrom, pageList[i], 0, pageList[i].length);
	      }

	      return pageList;
	   }

	   /**
	    * A null element throws a NullPointerException when it is unboxed.
	    */
	   public static int[] toIntArray(List<Integer> list)
	   {
	      int[] ret = new int[list.size()];
	      int   i   = 0;

	      for (Integer e : list)
	      {
	         ret[i++] = e;
	      }

	      return ret;
	   }

	   /**
	    * Matches by reference or equals, so a null value finds the first null element; returns -1
	    * when nothing matches.
	    */
	   public static <T> int indexOf(T[] array, T value)
	   {

	      for (int i = 0; i < array.length; i++)
	      {
	         if (array[i] == value || array[i] != null && array[i].equals(value))
	         {
	            return i;
	         }
	      }

	      return -1;
	   }

	   /**
	    * Returns null when the system class loader has no such resource. Lines are decoded in the
	    * platform default charset, and read errors are rethrown unchecked.
	    */
	   public static List<String> readResourceLines(String resourceName)
	   {
	      List<String> result;
	      InputStream  resourceIs = ClassLoader.getSystemClassLoader().getResourceAsStream(resourceName);

	      if (resourceIs != null)
	      {
	         try (BufferedReader reader = new BufferedReader(new InputStreamReader(resourceIs)))
	         {
	            result = reader.lines().collect(Collectors.toList());
	         }
	         catch (IOException e)
	         {
	            throw new UncheckedIOException(e);
	         }
	         return result;
	      }

	      return null;
	   }
}
