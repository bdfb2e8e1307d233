/*
 * Decodes a binary 3D model buffer into parallel arrays held in public fields (vertex positions,
 * face vertex indices, colours, skins, priorities, alpha and texture mappings), and also offers
 * static helpers that show array and map values in a JavaFX tree and write edited tree values back
 * into an object's fields by reflection. decode picks one of two layouts by the last two bytes of
 * the buffer, reads a fixed-size footer to learn counts, flags and section lengths, and then works
 * out where each section starts. Several ByteReader cursors then walk their sections side by side.
 * populateTree and applyTreeToFields share the "Index n" and "Key n" label scheme, so a label
 * change in one must be mirrored in the other. replaceFaceColor and scaleUp work on the arrays
 * decode allocates, so decode must run first.
 */
package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Map;

import javafx.scene.control.TreeItem;

/**
 * Holds one decoded model; each per-vertex array has vertexCount entries and each per-face array
 * has faceCount entries, while optional arrays stay null when the footer says the section is
 * absent.
 */
public final class ArrayConverter {
    /**
     * Identifier given to the constructor; used only by toString here.
     */
    public int id;
    public int vertexCount;
    /**
     * After decoding, one more than the highest vertex index any face uses, so it stays 0 when
     * there are no faces.
     */
    public int maxFaceVertex;
    /**
     * Absolute vertex coordinates rebuilt from deltas in decode; vertexY and vertexZ follow the
     * same rule.
     */
    public int[] vertexX;
    public int[] vertexY;
    public short[] faceVertexB;
    /**
     * One skin label per vertex, with -1 meaning none, allocated only when the footer's skin byte
     * is 1.
     */
    public int[] vertexSkins;
    public int faceCount;
    public byte[] textureDirections;
    public short[] faceVertexA;
    public int[] textureScaleY;
    public short[] faceVertexC;
    /**
     * One byte per face in the newer layout; in the older layout it is 0 or 1 from bit 0 of the
     * face flag, and it is set back to null when no face has bit 0.
     */
    public byte[] faceTypes;
    public byte[] textureTypes;
    public byte[] faceAlpha;
    public byte[] faceTextureIndices;
    /**
     * Per-face texture id, with -1 meaning the face is untextured.
     */
    public short[] faceTextures;
    public int[] faceSkins;
    /**
     * Per-face colour as a signed short; in the older layout a textured face's colour slot carries
     * its texture id, and the colour is set to 127.
     */
    public short[] faceColors;
    public int textureCount;
    public ParticleEffector[] particleEffectors;
    /**
     * Per-texture vertex triple that a textured face's mapping refers to by index.
     */
    public short[] textureVertexA;
    public short[] textureVertexB;
    public short[] textureVertexC;
    public int[] textureScaleX;

    /**
     * Unboxes each element into a new array of the same length; a null element throws
     * NullPointerException on unboxing, and an empty input gives an empty array.
     */
    public static int[] toIntArray(Integer[] array) {
        int[] primitive = new int[array.length];
        for (int i = 0; i < array.length; i++)
            primitive[i] = array[i];
        return primitive;
    }

    /**
     * Same unboxing copy as toIntArray, but for bytes.
     */
    public static byte[] toByteArray(Byte[] array) {
        byte[] primitive = new byte[array.length];
        for (int i = 0; i < array.length; i++)
            primitive[i] = array[i];
        return primitive;
    }

    /**
     * Adds one child per element to parent, labelled "Index i" for arrays or "Key k" for maps, and
     * records each child's element type in the pair so an editor can parse edits; any other kind
     * of item leaves parent empty.
     */
    public static void populateTree(TreeItem<Pair<String, Object>> parent, Object item) {
        // Clearing first means calling this twice on the same node replaces the children instead
        // of adding them again.
        parent.getChildren().clear();
        TreeItem<Pair<String, Object>> child;
        // Each primitive array type needs its own branch because a primitive array cannot be cast
        // to Object[] and boxed one by one.
        if (item instanceof String[]) {
            String[] array = (String[]) item;
            for (int i = 0; i < array.length; i++) {
                // The "Index " prefix is stripped and parsed back to an array position in
                // applyTreeToFields, so the text must stay exactly as built here.
                child = new TreeItem<>(new Pair<>("Index " + i, array[i]));
                // Stores the component type, e.g. int for an int[], rather than the array type.
                child.getValue().type = array.getClass().getComponentType();
                parent.getChildren().add(child);
            }
            return;
        }
        if (item instanceof int[]) {
            int[] array = (int[]) item;
            for (int i = 0; i < array.length; i++) {
                child = new TreeItem<>(new Pair<>("Index " + i, array[i]));
                child.getValue().type = array.getClass().getComponentType();
                parent.getChildren().add(child);
            }
            return;
        }
        if (item instanceof byte[]) {
            byte[] array = (byte[]) item;
            for (int i = 0; i < array.length; i++) {
                child = new TreeItem<>(new Pair<>("Index " + i, array[i]));
                child.getValue().type = array.getClass().getComponentType();
                parent.getChildren().add(child);
            }
            return;
        }
        if (item instanceof short[]) {
            short[] array = (short[]) item;
            for (int i = 0; i < array.length; i++) {
                child = new TreeItem<>(new Pair<>("Index " + i, array[i]));
                child.getValue().type = array.getClass().getComponentType();
                parent.getChildren().add(child);
            }
            return;
        }
        if (item instanceof float[]) {
            float[] array = (float[]) item;
            for (int i = 0; i < array.length; i++) {
                child = new TreeItem<>(new Pair<>("Index " + i, array[i]));
                child.getValue().type = array.getClass().getComponentType();
                parent.getChildren().add(child);
            }
            return;
        }
        if (item instanceof double[]) {
            double[] array = (double[]) item;
            for (int i = 0; i < array.length; i++) {
                child = new TreeItem<>(new Pair<>("Index " + i, array[i]));
                child.getValue().type = array.getClass().getComponentType();
                parent.getChildren().add(child);
            }
            return;
        }
        if (item instanceof boolean[]) {
            boolean[] array = (boolean[]) item;
            for (int i = 0; i < array.length; i++) {
                child = new TreeItem<>(new Pair<>("Index " + i, array[i]));
                child.getValue().type = array.getClass().getComponentType();
                parent.getChildren().add(child);
            }
            return;
        }
        if (item instanceof char[]) {
            char[] array = (char[]) item;
            for (int i = 0; i < array.length; i++) {
                child = new TreeItem<>(new Pair<>("Index " + i, array[i]));
                child.getValue().type = array.getClass().getComponentType();
                parent.getChildren().add(child);
            }
            return;
        }
        // Maps are treated as having Integer keys; the unchecked cast is not checked at runtime,
        // so a map with other key types only fails later when a key is used as an Integer.
        if (item instanceof Map) {
            Map<Integer, Object> map = (Map<Integer, Object>) item;
            for (Map.Entry<Integer, Object> entry : map.entrySet()) {
                child = new TreeItem<>(new Pair<>("Key " + entry.getKey(), entry.getValue()));
                // For maps the child's type is the runtime class of the value, so it can differ
                // from one entry to the next.
                child.getValue().type = entry.getValue().getClass();
                parent.getChildren().add(child);
            }
        }
    }

    /**
     * Returns a copy of the array one element longer with a default value in the new last slot,
     * e.g. int[]{4, 7} gives {4, 7, -1}; the array held by the pair is left as it was, so the
     * caller must store the result. A map is changed in place and the same map comes back, and a
     * type matching no branch gives null.
     */
    public static Object appendDefaultElement(Pair<String, Object> pair) {
        Object object = null;
        // Branches test the pair's declared type, not the runtime class of its value, so the two
        // must agree or the cast throws ClassCastException.
        Class<?> type = pair.type;
        if (type == String[].class) {
            String[] array = (String[]) pair.value;
            // Arrays.copyOf pads the extra slot with the type's zero value, which the next line
            // replaces.
            array = Arrays.copyOf(array, array.length + 1);
            array[array.length - 1] = "string";
            object = array;
        } else if (type == int[].class) {
            int[] array = (int[]) pair.value;
            array = Arrays.copyOf(array, array.length + 1);
            array[array.length - 1] = -1;
            object = array;
        } else if (type == byte[].class) {
            byte[] array = (byte[]) pair.value;
            array = Arrays.copyOf(array, array.length + 1);
            array[array.length - 1] = -1;
            object = array;
        } else if (type == short[].class) {
            short[] array = (short[]) pair.value;
            array = Arrays.copyOf(array, array.length + 1);
            array[array.length - 1] = -1;
            object = array;
        } else if (type == float[].class) {
            float[] array = (float[]) pair.value;
            array = Arrays.copyOf(array, array.length + 1);
            array[array.length - 1] = -1;
            object = array;
        } else if (type == double[].class) {
            double[] array = (double[]) pair.value;
            array = Arrays.copyOf(array, array.length + 1);
            array[array.length - 1] = -1;
            object = array;
        } else if (type == boolean[].class) {
            boolean[] array = (boolean[]) pair.value;
            array = Arrays.copyOf(array, array.length + 1);
            array[array.length - 1] = false;
            object = array;
        } else if (type == char[].class) {
            char[] array = (char[]) pair.value;
            array = Arrays.copyOf(array, array.length + 1);
            array[array.length - 1] = 'A';
            object = array;
        } else if (type == Object[].class) {
            Object[] array = (Object[]) pair.value;
            array = Arrays.copyOf(array, array.length + 1);
            array[array.length - 1] = "wtf";
            object = array;
        } else if (Map.class.isAssignableFrom(type)) {
            Map<Integer, Object> map = (Map<Integer, Object>) pair.value;
            // Keys are tried from 1 upwards. A key mapped to null counts as free and is
            // overwritten, and the first such key is taken.
            int key = 1;
            // Example: with keys 1 and 2 holding values and key 3 absent, the loop stops at 3 and
            // the new entry goes there.
            while (map.get(key) != null)
                key++;
            map.put(key, "A new string");
            object = map;
        }
        return object;
    }

    /**
     * Copies each top-level child of root into the declared field of instance whose name matches
     * the child's label, either by parsing a leaf's text or by writing the child's elements back
     * into the array or map it holds. Any exception, such as a label with no matching field or
     * text that fails to parse, is printed and stops the loop, so fields handled before it keep
     * their new values and later ones are left alone.
     */
    public static void applyTreeToFields(Object instance, TreeItem<Pair<String, Object>> root) {
        try {
            // Each direct child of root stands for one field, and its own children, when there are
            // any, stand for that field's elements.
            for (TreeItem<Pair<String, Object>> child : root.getChildren()) {
                Pair<String, Object> pair = child.getValue();
                // getDeclaredField only finds fields declared on the instance's own class, not
                // inherited ones, and throws NoSuchFieldException for any other label.
                Field field = instance.getClass().getDeclaredField(pair.name);
                // A static field is shared by every instance, so it is not written from one
                // object's tree.
                if ((field.getModifiers() & Modifier.STATIC) != 0) // skip static fields
                    continue;
                // Needed so private fields can be set; it is turned off again after the write.
                field.setAccessible(true);
                // The field's declared type, not the value's runtime class, chooses the parse
                // branch below.
                Class<?> type = field.getType();
                // Fields the table cannot edit (nested arrays, Object[], settings objects) keep
                // their value, and so does a collection without elements.
                if (!isTableType(type))
                    continue;
                // Starts as the raw tree value; for a leaf whose type matches no branch below, for
                // example a Map field with no children, this value is written as is.
                Object object = pair.value;
                // A child without children is edited as one value, so its text is parsed into the
                // field's primitive or String type, e.g. "42" becomes 42 for an int field.
                if (child.getChildren().size() == 0) {
                    // A null String value is kept as null instead of becoming the text "null".
                    if (type == String.class) {
                        if (pair.value != null)
                            object = pair.value.toString();
                    } else if (type == int.class)
                        object = Integer.parseInt(pair.value.toString());
                    else if (type == short.class)
                        object = Short.parseShort(pair.value.toString());
                    else if (type == byte.class)
                        object = Byte.parseByte(pair.value.toString());
                    else if (type == float.class)
                        object = Float.parseFloat(pair.value.toString());
                    else if (type == double.class)
                        object = Double.parseDouble(pair.value.toString());
                    else if (type == boolean.class)
                        object = Boolean.parseBoolean(pair.value.toString());
                    else if (type == char.class)
                        object = pair.value.toString().charAt(0);
                } else {
                    // Arrays are written in place: the array already held by the pair is updated
                    // element by element and the same array object is then set on the field.
                    if (type == String[].class) {
                        // The assignment inside the cast also makes that same array the value that
                        // field.set stores below.
                        String[] array = (String[]) (object = child.getValue().value);
                        for (TreeItem<Pair<String, Object>> element : child.getChildren()) {
                            Pair<String, Object> elementPair = element.getValue();
                            // Turns a label such as "Index 3" into position 3; a position past the
                            // array's end throws ArrayIndexOutOfBoundsException and stops the
                            // whole loop.
                            array[Integer.parseInt(elementPair.name.replace("Index ", ""))] =
                                    (String) elementPair.value;
                        }
                    } else if (type == int[].class) {
                        int[] array = (int[]) (object = child.getValue().value);
                        for (TreeItem<Pair<String, Object>> element : child.getChildren()) {
                            Pair<String, Object> elementPair = element.getValue();
                            array[Integer.parseInt(elementPair.name.replace("Index ", ""))] =
                                    Integer.parseInt(elementPair.value.toString());
                        }
                    } else if (type == byte[].class) {
                        byte[] array = (byte[]) (object = child.getValue().value);
                        for (TreeItem<Pair<String, Object>> element : child.getChildren()) {
                            Pair<String, Object> elementPair = element.getValue();
                            array[Integer.parseInt(elementPair.name.replace("Index ", ""))] =
                                    Byte.parseByte(elementPair.value.toString());
                        }
                    } else if (type == short[].class) {
                        short[] array = (short[]) (object = child.getValue().value);
                        for (TreeItem<Pair<String, Object>> element : child.getChildren()) {
                            Pair<String, Object> elementPair = element.getValue();
                            array[Integer.parseInt(elementPair.name.replace("Index ", ""))] =
                                    Short.parseShort(elementPair.value.toString());
                        }
                    } else if (type == float[].class) {
                        float[] array = (float[]) (object = child.getValue().value);
                        for (TreeItem<Pair<String, Object>> element : child.getChildren()) {
                            Pair<String, Object> elementPair = element.getValue();
                            array[Integer.parseInt(elementPair.name.replace("Index ", ""))] =
                                    Float.parseFloat(elementPair.value.toString());
                        }
                    } else if (type == double[].class) {
                        double[] array = (double[]) (object = child.getValue().value);
                        for (TreeItem<Pair<String, Object>> element : child.getChildren()) {
                            Pair<String, Object> elementPair = element.getValue();
                            array[Integer.parseInt(elementPair.name.replace("Index ", ""))] =
                                    Double.parseDouble(elementPair.value.toString());
                        }
                    } else if (type == boolean[].class) {
                        boolean[] array = (boolean[]) (object = child.getValue().value);
                        for (TreeItem<Pair<String, Object>> element : child.getChildren()) {
                            Pair<String, Object> elementPair = element.getValue();
                            array[Integer.parseInt(elementPair.name.replace("Index ", ""))] =
                                    Boolean.parseBoolean(elementPair.value.toString());
                        }
                    } else if (type == char[].class) {
                        char[] array = (char[]) (object = child.getValue().value);
                        for (TreeItem<Pair<String, Object>> element : child.getChildren()) {
                            Pair<String, Object> elementPair = element.getValue();
                            array[Integer.parseInt(elementPair.name.replace("Index ", ""))] =
                                    elementPair.value.toString().charAt(0);
                        }
                    } else if (Map.class.isAssignableFrom(type)) {
                        // Entries are put into the map held by the pair, so keys that have no
                        // child in the tree stay in the map.
                        Map<Integer, Object> map = (Map<Integer, Object>) (object = child.getValue().value);
                        for (TreeItem<Pair<String, Object>> element : child.getChildren()) {
                            Pair<String, Object> elementPair = element.getValue();
                            // Turns "Key 7" into 7; a label whose key text is no integer throws
                            // NumberFormatException.
                            map.put(Integer.parseInt(elementPair.name.replace("Key ", "")), elementPair.value);
                        }
                    }
                }
                // A wrapper such as Integer is unboxed by Field.set for a primitive field; a value
                // whose type does not fit throws IllegalArgumentException.
                field.set(instance, object);
                field.setAccessible(false);
            }
        } catch (Exception ex) {
            // Failures are only printed, so the caller gets no signal that fields were left
            // unwritten.
            ex.printStackTrace();
        }
    }

    /**
     * The field types applyTreeToFields writes back: Strings, primitives other than long, arrays
     * of those, and maps.
     */
    private static boolean isTableType(Class<?> type) {
        // For an array the test is made on the element type, so int[] counts like int, while a
        // nested array such as String[][] has String[] as its element and fails the test.
        Class<?> element = type.isArray() ? type.getComponentType() : type;
        // Example: int and String[] pass, long and long[] fail, and any Map passes because of the
        // last test, which looks at the full type.
        return element == String.class || element.isPrimitive() && element != long.class
                || Map.class.isAssignableFrom(type);
    }

    /**
     * Used when the footer sets no version flag; at 12 the texture scale section has 6 bytes per
     * complex texture.
     */
    public int modelVersion = 12;
    public int[] textureScaleZ;
    public int[] textureTranslation;
    public FaceBillboard[] billboards;
    public int[] textureTranslation3;
    public byte[] textureRotations;
    public int[] vertexZ;
    public ParticleEmitter[] particleEmitters;
    public int[] textureTranslation2;
    public byte[] facePriorities;
    /**
     * The last buffer passed to decode, kept as given without copying.
     */
    public byte[] data;

    /**
     * Only sets the id; every array stays null until decode runs.
     */
    public ArrayConverter(int id) {
        this.id = id;
    }

    /**
     * Fills the model fields from an encoded buffer. A buffer ending in two 0xFF bytes is read
     * with the 23-byte footer and returns early; any other buffer falls through to the 18-byte
     * footer layout. A buffer shorter than its footer throws when positioned or read.
     */
    public final void decode(byte[] data) {
        // Stored before any reading, so it is kept even if decoding later throws.
        this.data = data;
        boolean hasFaceTypes = false;
        boolean hasMaterials = false;
        boolean hasParticleEmitters = false;
        boolean hasBillboards = false;
        boolean hasVersion = false;
        boolean hasExtendedVertexSkins = false;
        boolean hasExtendedTriangleSkins = false;
        boolean hasExtendedBillboards = false;
        // the newer format ends with two 0xFF bytes after its 23-byte footer
        if (data[data.length - 1] == -1 && data[data.length - 2] == -1) {
            // Each ByteReader is a separate cursor over the same bytes, so several sections can be
            // read side by side within one loop.
            ByteReader metaBuffer = new ByteReader(data);
            ByteReader deindex2 = new ByteReader(data);
            ByteReader deindex3 = new ByteReader(data);
            ByteReader deindex4 = new ByteReader(data);
            ByteReader deindex5 = new ByteReader(data);
            ByteReader deindex6 = new ByteReader(data);
            ByteReader deindex7 = new ByteReader(data);
            // The footer starts 23 bytes before the end, and its fields are read in a fixed order
            // from there.
            metaBuffer.setPosition(data.length - 23);
            // The mask turns the signed short into an unsigned count, so a stored 0xFFFF gives
            // 65535 rather than -1.
            vertexCount = metaBuffer.readShort() & 0xFFFF;
            faceCount = metaBuffer.readShort() & 0xFFFF;
            textureCount = metaBuffer.readUnsignedByte();
            // Each bit of this byte turns on an optional section or wider encoding, e.g. flags
            // 0x09 sets both the face types bit and the version bit.
            int flags = metaBuffer.readUnsignedByte();
            hasFaceTypes = (flags & 0x1) == 0x1;
            hasParticleEmitters = (flags & 0x2) == 0x2;
            hasBillboards = (flags & 0x4) == 0x4;
            hasVersion = (flags & 0x8) == 0x8;
            hasExtendedVertexSkins = (flags & 0x10) == 0x10;
            hasExtendedTriangleSkins = (flags & 0x20) == 0x20;
            hasExtendedBillboards = (flags & 0x40) == 0x40;

            if (hasVersion) {
                // After the six bytes of counts and flags the cursor is 17 bytes from the end, so
                // moving back 7 reads the byte just before the footer.
                metaBuffer.setPosition(metaBuffer.getPosition() - 7);
                modelVersion = metaBuffer.readUnsignedByte();
                // Stepping forward 6 past the version byte returns the cursor to where it was, 17
                // bytes from the end, so the remaining footer reads are not shifted.
                metaBuffer.setPosition(metaBuffer.getPosition() + 6);
            }

            // 255 here means each face carries its own priority byte.
            int priority = metaBuffer.readUnsignedByte();
            int faceTransparency = metaBuffer.readUnsignedByte();
            int useFaceSkins = metaBuffer.readUnsignedByte();
            int hasTextures = metaBuffer.readUnsignedByte();
            int skins = metaBuffer.readUnsignedByte();
            // These are byte lengths of sections whose size cannot be known from counts alone,
            // since their values are stored with a variable width.
            int vFlagsOff = metaBuffer.readShort() & 0xFFFF;
            int v1Off = metaBuffer.readShort() & 0xFFFF;
            int v2Off = metaBuffer.readShort() & 0xFFFF;
            int fIndicesOff = metaBuffer.readShort() & 0xFFFF;
            int fTexIndicesOff = metaBuffer.readShort() & 0xFFFF;
            int vertexSkinCount;
            // The vertex skin section length comes from the footer when it uses the extended form,
            // or is one byte per vertex otherwise.
            if (hasExtendedVertexSkins)
                vertexSkinCount = metaBuffer.readShort() & 0xFFFF;
            else if (skins == 1)
                vertexSkinCount = vertexCount;
            else
                vertexSkinCount = 0;
            // Despite its name this holds the length of the face skin section, found the same way
            // as the vertex skin length.
            int fSkinOff;
            if (hasExtendedTriangleSkins)
                fSkinOff = metaBuffer.readShort() & 0xFFFF;
            else if (useFaceSkins == 1)
                fSkinOff = faceCount;
            else
                fSkinOff = 0;

            // Types are counted per group: type 0 gets simple mappings; types 1 to 3 get scale,
            // rotation, direction and one translation byte; type 2 also adds two more translation
            // bytes.
            int smTexCount = 0, bigTexCount = 0, cmTexCount = 0;
            if (textureCount > 0) {
                textureTypes = new byte[textureCount];
                // Texture type bytes are the first textureCount bytes of the buffer, which is why
                // later sections start at offset textureCount.
                metaBuffer.setPosition(0);
                for (int i = 0; i < textureCount; i++) {
                    textureTypes[i] = (byte) metaBuffer.readByte();
                    byte texType = textureTypes[i];
                    // Example: types {0, 2, 1} give smTexCount 1, bigTexCount 2 and cmTexCount 1.
                    if (texType == 0)
                        smTexCount++;
                    if (texType > 0 && texType <= 3)
                        bigTexCount++;
                    if (texType == 2)
                        cmTexCount++;
                }
            }

            // Each start below is the running sum of the lengths of the sections before it, so the
            // order of these additions must match the file's section order exactly.
            int offset = textureCount;
            int vFlagsOffset = offset;
            offset += vertexCount;
            int fTypeOffset = offset;
            // Optional sections take no room when absent, and their start offset then equals the
            // next section's start.
            if (hasFaceTypes) {
                offset += faceCount;
            }
            int fIndicesCompressTypeOff = offset;
            offset += faceCount;
            int fPriotiryOffset = offset;
            if (priority == 255) {
                offset += faceCount;
            }
            int fSkinOffset = offset;
            offset += fSkinOff;
            int fVertexSkinOffset = offset;
            offset += vertexSkinCount;
            int fTransparencyOffset = offset;
            if (faceTransparency == 1) {
                offset += faceCount;
            }
            int fIndicesOffset = offset;
            // The face index section length is a byte count from the footer, not a face count.
            offset += fIndicesOff;
            int fTextureOffset = offset;
            if (hasTextures == 1) {
                // Texture ids take two bytes per face.
                offset += faceCount * 2;
            }
            int fTexIndicesOffset = offset;
            offset += fTexIndicesOff;
            int fColorsOffset = offset;
            // Colours always take two bytes per face.
            offset += faceCount * 2;
            int v1Offset = offset;
            offset += vFlagsOff;
            int v2Offset = offset;
            offset += v1Off;
            int v3Offset = offset;
            offset += v2Off;
            int vertexMapOffset = offset;
            // Simple textures hold three shorts, six bytes each, e.g. two simple textures take 12
            // bytes.
            offset += smTexCount * 6;
            int tFIndicesOffset = offset;
            offset += bigTexCount * 6;
            // This width must equal what decodeTextures reads for each complex texture's scale, or
            // every later texture section is misplaced.
            int texScaleSize = 6;
            if (modelVersion == 14) {
                texScaleSize = 7;
            } else if (modelVersion >= 15) {
                texScaleSize = 9;
            }
            int texScaleOffset = offset;
            // Example: two complex textures at version 15 take 18 bytes of scale data.
            offset += bigTexCount * texScaleSize;
            int texRotOffset = offset;
            offset += bigTexCount;
            int texOrientOffset = offset;
            offset += bigTexCount;
            int texTransOffset = offset;
            // Types 1 and 3 read one translation byte and type 2 reads three, e.g. types {0, 2, 1}
            // take 2 + 1 * 2 = 4 bytes; after this line offset points past all texture data, where
            // the particle and billboard sections start.
            offset += bigTexCount + cmTexCount * 2;

            // Arrays are allocated only after all offsets are known; optional ones stay null, and
            // the read loops test the same conditions before touching them.
            vertexX = new int[vertexCount];
            vertexY = new int[vertexCount];
            vertexZ = new int[vertexCount];
            faceVertexA = new short[faceCount];
            faceVertexB = new short[faceCount];
            faceVertexC = new short[faceCount];
            // Allocated from the same skin byte that the vertex loop tests.
            if (skins == 1) {
                vertexSkins = new int[vertexCount];
            }
            if (hasFaceTypes) {
                faceTypes = new byte[faceCount];
            }
            if (priority == 255) {
                facePriorities = new byte[faceCount];
            }
            if (faceTransparency == 1) {
                faceAlpha = new byte[faceCount];
            }
            if (useFaceSkins == 1) {
                faceSkins = new int[faceCount];
            }
            if (hasTextures == 1) {
                faceTextures = new short[faceCount];
            }
            // Per-face mapping indices are kept only when faces can be textured and textures
            // exist.
            if (hasTextures == 1 && textureCount > 0) {
                faceTextureIndices = new byte[faceCount];
            }
            // Colours are always present, so this array is always allocated.
            faceColors = new short[faceCount];
            if (textureCount > 0) {
                textureVertexA = new short[textureCount];
                textureVertexB = new short[textureCount];
                textureVertexC = new short[textureCount];
                // Like the mappings, these are indexed by texture, so a complex texture after a
                // simple one keeps its own slot.
                if (bigTexCount > 0) {
                    textureScaleX = new int[textureCount];
                    textureScaleY = new int[textureCount];
                    textureScaleZ = new int[textureCount];
                    textureRotations = new byte[textureCount];
                    textureDirections = new byte[textureCount];
                    textureTranslation = new int[textureCount];
                }
                if (cmTexCount > 0) {
                    textureTranslation2 = new int[textureCount];
                    textureTranslation3 = new int[textureCount];
                }
            }

            // metaBuffer moves from the texture types to the vertex flags, one flag byte per
            // vertex.
            metaBuffer.setPosition(vFlagsOffset);
            deindex2.setPosition(v1Offset);
            deindex3.setPosition(v2Offset);
            deindex4.setPosition(v3Offset);
            deindex5.setPosition(fVertexSkinOffset);
            // Running sums, so each decoded vertex is relative to the one before it and the first
            // is relative to the origin.
            int x = 0;
            int y = 0;
            int z = 0;
            for (int v = 0; v < vertexCount; v++) {
                // Bit 0x1 means an X delta follows, 0x2 a Y delta and 0x4 a Z delta, and a clear
                // bit means a delta of 0; each axis reads from its own section cursor.
                int flag = metaBuffer.readUnsignedByte();
                int offsetX = 0;
                if ((flag & 0x1) != 0) {
                    offsetX = deindex2.readSmart();
                }
                int offsetY = 0;
                if ((flag & 0x2) != 0) {
                    offsetY = deindex3.readSmart();
                }
                int offsetZ = 0;
                if ((flag & 0x4) != 0) {
                    offsetZ = deindex4.readSmart();
                }

                // Example: previous vertex (10, 0, 4) with flag 0x5 and deltas 3 and -2 gives (13,
                // 0, 2).
                vertexX[v] = x + offsetX;
                vertexY[v] = y + offsetY;
                vertexZ[v] = z + offsetZ;
                // The new vertex becomes the base for the next one's deltas.
                x = vertexX[v];
                y = vertexY[v];
                z = vertexZ[v];
                if (skins == 1) {
                    if (hasExtendedVertexSkins) {
                        // The extended form reads a variable-width value that already yields -1
                        // for none.
                        vertexSkins[v] = deindex5.readSmartMinusOne();
                    } else {
                        // One unsigned byte per vertex, where 255 stands for none and is stored as
                        // -1.
                        vertexSkins[v] = deindex5.readUnsignedByte();
                        if (vertexSkins[v] == 255) {
                            vertexSkins[v] = -1;
                        }
                    }
                }
            }
            // Second pass reads per-face sections in step, each from its own cursor, one face at a
            // time.
            metaBuffer.setPosition(fColorsOffset);
            deindex2.setPosition(fTypeOffset);
            deindex3.setPosition(fPriotiryOffset);
            deindex4.setPosition(fTransparencyOffset);
            deindex5.setPosition(fSkinOffset);
            deindex6.setPosition(fTextureOffset);
            deindex7.setPosition(fTexIndicesOffset);
            for (int f = 0; f < faceCount; f++) {
                // The value is cast to short as read, so the top bit makes it negative.
                faceColors[f] = (short) metaBuffer.readShort();
                if (hasFaceTypes) {
                    faceTypes[f] = (byte) deindex2.readByte();
                }
                if (priority == 255) {
                    facePriorities[f] = (byte) deindex3.readByte();
                }
                if (faceTransparency == 1) {
                    faceAlpha[f] = (byte) deindex4.readByte();
                }
                if (useFaceSkins == 1) {
                    if (hasExtendedTriangleSkins) {
                        faceSkins[f] = deindex5.readSmartMinusOne();
                    } else {
                        faceSkins[f] = deindex5.readUnsignedByte();
                        if (faceSkins[f] == 255) {
                            faceSkins[f] = -1;
                        }
                    }
                }
                if (hasTextures == 1) {
                    // A stored 0 means untextured and becomes -1, e.g. a stored 5 becomes texture
                    // 4.
                    faceTextures[f] = (short) ((deindex6.readShort() & 0xFFFF) - 1);
                }
                // The mapping index is present only for textured faces, so untextured faces
                // consume no byte and get -1.
                if (faceTextureIndices != null) {
                    if (faceTextures[f] != -1) {
                        // A stored byte is one above the index, so 1 maps to texture slot 0.
                        faceTextureIndices[f] = (byte) (deindex7.readUnsignedByte() - 1);
                    } else {
                        faceTextureIndices[f] = -1;
                    }
                }
            }

            // Reset so decodeFaceIndices can take a maximum over the faces it decodes.
            maxFaceVertex = -1;
            metaBuffer.setPosition(fIndicesOffset);
            deindex2.setPosition(fIndicesCompressTypeOff);
            // Face indices need both the index deltas and one compression type byte per face.
            decodeFaceIndices(metaBuffer, deindex2);
            // Cursors are placed at the texture sections; decodeTextures chooses which to read
            // from each texture's type.
            metaBuffer.setPosition(vertexMapOffset);
            deindex2.setPosition(tFIndicesOffset);
            deindex3.setPosition(texScaleOffset);
            deindex4.setPosition(texRotOffset);
            deindex5.setPosition(texOrientOffset);
            deindex6.setPosition(texTransOffset);
            decodeTextures(metaBuffer, deindex2, deindex3, deindex4, deindex5, deindex6);
            // offset was summed past all texture data, so the optional particle and billboard
            // sections are read from there.
            metaBuffer.setPosition(offset);

            // Each count is one unsigned byte, so at most 255 emitters and 255 effectors.
            if (hasParticleEmitters) {
                int count = metaBuffer.readUnsignedByte();
                if (count > 0) {
                    particleEmitters = new ParticleEmitter[count];
                    for (int i = 0; i < count; i++) {
                        // Two shorts per emitter are read and not kept, which keeps the cursor in
                        // line for the sections after them.
                        metaBuffer.readShort();
                        metaBuffer.readShort();

                        particleEmitters[i] = new ParticleEmitter();
                    }
                }
                // The effector count follows the emitters directly, even when the emitter count is
                // 0.
                count = metaBuffer.readUnsignedByte();
                if (count > 0) {
                    particleEffectors = new ParticleEffector[count];
                    for (int i = 0; i < count; i++) {
                        metaBuffer.readShort();
                        metaBuffer.readShort();

                        particleEffectors[i] = new ParticleEffector();
                    }
                }
            }

            // Billboards follow the particle sections, or the texture data when there are no
            // particles.
            if (hasBillboards) {
                int billboardCount = metaBuffer.readUnsignedByte();
                if (billboardCount > 0) {
                    billboards = new FaceBillboard[billboardCount];
                    for (int i = 0; i < billboards.length; i++) {
                        // Each billboard holds two unsigned shorts, a skin and a signed distance
                        // byte.
                        int billboard = metaBuffer.readShort() & 0xFFFF;
                        int face = metaBuffer.readShort() & 0xFFFF;
                        int skin;
                        if (hasExtendedBillboards) {
                            skin = metaBuffer.readSmartMinusOne();
                        } else {
                            skin = metaBuffer.readUnsignedByte();
                            if (skin == 255) {
                                skin = -1;
                            }
                        }
                        // The distance byte is stored signed, so a raw 0xF0 gives -16.
                        byte distance = (byte) metaBuffer.readByte();

                        billboards[i] = new FaceBillboard(billboard, face, skin, distance);
                    }
                }
            }
            return;
        }
        // older format with an 18-byte footer
        ByteReader metaBuffer = new ByteReader(data);
        ByteReader deindex2 = new ByteReader(data);
        ByteReader deindex3 = new ByteReader(data);
        ByteReader deindex4 = new ByteReader(data);
        ByteReader deindex5 = new ByteReader(data);
        // The 18-byte footer: two counts as shorts, six flag bytes and four shorts of section
        // lengths.
        metaBuffer.setPosition(data.length - 18);
        // Masked to read as unsigned, as in the newer layout.
        vertexCount = metaBuffer.readShort() & 0xFFFF;
        faceCount = metaBuffer.readShort() & 0xFFFF;
        textureCount = metaBuffer.readUnsignedByte();
        // Here face types, priority, alpha, face skins and vertex skins are each switched by a
        // separate byte rather than by bits of one flags byte.
        int useFaceTypes = metaBuffer.readUnsignedByte();
        int priority = metaBuffer.readUnsignedByte();
        int faceTransparency = metaBuffer.readUnsignedByte();
        int useFaceSkins = metaBuffer.readUnsignedByte();
        int skins = metaBuffer.readUnsignedByte();
        int vFlagsOff = metaBuffer.readShort() & 0xFFFF;
        int v1Off = metaBuffer.readShort() & 0xFFFF;
        // The Z delta length is skipped because the Z section is last and no later start depends
        // on it.
        metaBuffer.readShort();
        int fIndicesOff = metaBuffer.readShort() & 0xFFFF;

        // Vertex flags start at byte 0 in this layout, because no texture type bytes come first.
        int offset = 0;
        offset += vertexCount;
        // One compression type byte per face follows the vertex flags.
        int fIndicesCompressTypeOff = offset;
        offset += faceCount;
        int fPriotiryOffset = offset;
        if (priority == 255) {
            offset += faceCount;
        }
        int fSkinOffset = offset;
        if (useFaceSkins == 1) {
            offset += faceCount;
        }
        int fTypeOffset = offset;
        if (useFaceTypes == 1) {
            offset += faceCount;
        }
        int fVertexSkinOffset = offset;
        if (skins == 1) {
            offset += vertexCount;
        }
        int fTransparencyOffset = offset;
        if (faceTransparency == 1) {
            offset += faceCount;
        }
        int fIndicesOffset = offset;
        offset += fIndicesOff;
        int fColorsOffset = offset;
        offset += faceCount * 2;
        // Mappings are three shorts per texture, six bytes each, since every texture here is of
        // the simple kind.
        int fMappingsOffset = offset;
        offset += textureCount * 6;
        // The X, Y and Z delta sections come after the mappings; their starts come from the footer
        // lengths.
        int v1Offset = offset;
        offset += vFlagsOff;
        int v2Offset = offset;
        offset += v1Off;
        // Nothing after the Z section is read, so offset is not advanced further.
        int v3Offset = offset;

        vertexX = new int[vertexCount];
        vertexY = new int[vertexCount];
        vertexZ = new int[vertexCount];
        faceVertexA = new short[faceCount];
        faceVertexB = new short[faceCount];
        faceVertexC = new short[faceCount];
        // Every texture here is simple, so only types and vertex triples are needed.
        if (textureCount > 0) {
            textureTypes = new byte[textureCount];
            textureVertexA = new short[textureCount];
            textureVertexB = new short[textureCount];
            textureVertexC = new short[textureCount];
        }
        if (skins == 1) {
            vertexSkins = new int[vertexCount];
        }
        // The face flag byte carries both the face type and the texture state, so these three
        // arrays depend on the same footer byte.
        if (useFaceTypes == 1) {
            faceTypes = new byte[faceCount];
            faceTextureIndices = new byte[faceCount];
            faceTextures = new short[faceCount];
        }
        if (priority == 255) {
            facePriorities = new byte[faceCount];
        }
        if (faceTransparency == 1) {
            faceAlpha = new byte[faceCount];
        }
        if (useFaceSkins == 1) {
            faceSkins = new int[faceCount];
        }
        faceColors = new short[faceCount];

        // The vertex flag section starts at the beginning of the buffer here.
        metaBuffer.setPosition(0);
        deindex2.setPosition(v1Offset);
        deindex3.setPosition(v2Offset);
        deindex4.setPosition(v3Offset);
        deindex5.setPosition(fVertexSkinOffset);
        int x = 0;
        int y = 0;
        int z = 0;
        // Same delta decoding as the newer layout, see the loop above.
        for (int v = 0; v < vertexCount; v++) {
            int flag = metaBuffer.readUnsignedByte();
            int offsetX = 0;
            if ((flag & 0x1) != 0) {
                offsetX = deindex2.readSmart();
            }
            int offsetY = 0;
            if ((flag & 0x2) != 0) {
                offsetY = deindex3.readSmart();
            }
            int offsetZ = 0;
            if ((flag & 0x4) != 0) {
                offsetZ = deindex4.readSmart();
            }
            vertexX[v] = x + offsetX;
            vertexY[v] = y + offsetY;
            vertexZ[v] = z + offsetZ;
            x = vertexX[v];
            y = vertexY[v];
            z = vertexZ[v];
            if (skins == 1) {
                // In this layout the raw byte is stored, so 255 is kept as 255 rather than turned
                // into -1.
                vertexSkins[v] = deindex5.readUnsignedByte();
            }
        }

        metaBuffer.setPosition(fColorsOffset);
        deindex2.setPosition(fTypeOffset);
        deindex3.setPosition(fPriotiryOffset);
        deindex4.setPosition(fTransparencyOffset);
        deindex5.setPosition(fSkinOffset);
        // Each face reads its colour and optional bytes from separate cursors.
        for (int f = 0; f < faceCount; f++) {
            faceColors[f] = (short) metaBuffer.readShort();

            if (useFaceTypes == 1) {
                // Bits: 0x1 face type, 0x2 textured, and the bits above give the mapping index.
                int flag = deindex2.readUnsignedByte();
                if ((flag & 0x1) == 1) {
                    faceTypes[f] = 1;
                    hasFaceTypes = true;
                } else {
                    faceTypes[f] = 0;
                }

                // Example: flag 0x0B has bits 0 and 1 set, so the face gets type 1, is textured
                // and has mapping index 0x0B >> 2 = 2.
                if ((flag & 0x2) == 2) {
                    // Shifting off the two low bits leaves the mapping index.
                    faceTextureIndices[f] = (byte) (flag >> 2);
                    // The colour slot carries the texture id for textured faces, so it is moved to
                    // faceTextures before the colour is changed.
                    faceTextures[f] = faceColors[f];
                    // The colour is replaced with a fixed value once it has been read as a texture
                    // id.
                    faceColors[f] = 127;
                    if (faceTextures[f] != -1) {
                        hasMaterials = true;
                    }
                } else {
                    faceTextureIndices[f] = -1;
                    faceTextures[f] = -1;
                }
            }

            if (priority == 255) {
                facePriorities[f] = (byte) deindex3.readByte();
            }

            if (faceTransparency == 1) {
                faceAlpha[f] = (byte) deindex4.readByte();
            }

            if (useFaceSkins == 1) {
                // Stored as the raw unsigned byte, with no -1 conversion here.
                faceSkins[f] = deindex5.readUnsignedByte();
            }
        }

        // Same strip decoding as decodeFaceIndices, see that method.
        maxFaceVertex = -1;
        metaBuffer.setPosition(fIndicesOffset);
        deindex2.setPosition(fIndicesCompressTypeOff);
        int a = 0;
        int b = 0;
        int c = 0;
        int acc = 0;
        // Example: acc 0 and type 1 with deltas 5, 1, 2 give a face (5, 6, 8); then type 2 with
        // delta 1 gives (5, 8, 9).
        for (int f = 0; f < faceCount; f++) {
            int type = deindex2.readUnsignedByte();

            // Type 1 starts a new triangle from three deltas, each added to the previous index.
            if (type == 1) {
                acc = a = (short) (metaBuffer.readSmart() + acc);
                acc = b = (short) (metaBuffer.readSmart() + acc);
                acc = c = (short) (metaBuffer.readSmart() + acc);
                faceVertexA[f] = (short) a;
                faceVertexB[f] = (short) b;
                faceVertexC[f] = (short) c;

                if (a > maxFaceVertex) {
                    maxFaceVertex = a;
                }
                if (b > maxFaceVertex) {
                    maxFaceVertex = b;
                }
                if (c > maxFaceVertex) {
                    maxFaceVertex = c;
                }
            }
            // Type 2 keeps a, moves c to b and reads a new c.
            if (type == 2) {
                b = c;
                acc = c = (short) (metaBuffer.readSmart() + acc);
                faceVertexA[f] = (short) a;
                faceVertexB[f] = (short) b;
                faceVertexC[f] = (short) c;
                if (c > maxFaceVertex) {
                    maxFaceVertex = c;
                }
            }
            // Type 3 moves c to a, keeps b and reads a new c.
            if (type == 3) {
                a = c;
                acc = c = (short) (metaBuffer.readSmart() + acc);
                faceVertexA[f] = (short) a;
                faceVertexB[f] = (short) b;
                faceVertexC[f] = (short) c;
                if (c > maxFaceVertex) {
                    maxFaceVertex = c;
                }
            }
            // Type 4 swaps a and b and reads a new c.
            if (type == 4) {
                int oldA = a;
                a = b;
                b = oldA;
                acc = c = (short) (metaBuffer.readSmart() + acc);
                faceVertexA[f] = (short) a;
                faceVertexB[f] = (short) b;
                faceVertexC[f] = (short) c;
                if (c > maxFaceVertex) {
                    maxFaceVertex = c;
                }
            }
        }
        // Turns the highest index into a vertex count, e.g. 8 becomes 9.
        maxFaceVertex++;
        // One mapping of three shorts per texture.
        metaBuffer.setPosition(fMappingsOffset);
        for (int i = 0; i < textureCount; i++) {
            // All textures in this layout are type 0.
            textureTypes[i] = 0;
            textureVertexA[i] = (short) metaBuffer.readShort();
            textureVertexB[i] = (short) metaBuffer.readShort();
            textureVertexC[i] = (short) metaBuffer.readShort();
        }
        // Mapping indices that only repeat the face's own vertices add nothing and are reset to
        // -1.
        if (faceTextureIndices != null) {
            boolean hasMappings = false;
            for (int i = 0; i < faceCount; i++) {
                // A stored -1 reads as 255 once masked and means no mapping.
                int mapping = faceTextureIndices[i] & 0xFF;
                if (mapping != 255) {
                    // The mapping counts only if at least one of its vertices differs from the
                    // face's own.
                    if (((textureVertexA[mapping] & 0xFFFF) != faceVertexA[i]) ||
                            ((textureVertexB[mapping] & 0xFFFF) != faceVertexB[i]) ||
                            ((textureVertexC[mapping] & 0xFFFF) != faceVertexC[i])) {
                        hasMappings = true;
                    } else {
                        // Example: face (5, 8, 9) mapped to texture vertices (5, 8, 9) is reset to
                        // -1.
                        faceTextureIndices[i] = -1;
                    }
                }
            }
            // If no face kept a mapping the whole array is dropped, so users see null instead of
            // an array full of -1.
            if (!hasMappings) {
                faceTextureIndices = null;
            }
        }
        // Arrays for features no face used are set to null, matching the newer layout where absent
        // sections stay null.
        if (!hasMaterials) {
            faceTextures = null;
        }
        if (!hasFaceTypes) {
            faceTypes = null;
        }
    }

    // face indices are delta-encoded triangle strips; the compress type tells which vertices are reused
    private void decodeFaceIndices(ByteReader indices, ByteReader compressTypes) {
        // a, b and c hold the previous triangle and acc the last decoded index, so each type
        // reuses some of them; maxFaceVertex must be -1 on entry.
        int a = 0;
        int b = 0;
        int c = 0;
        int acc = 0;
        // Each face reads exactly one type byte; a type outside 1 to 4 reads no index and leaves
        // that face at 0, 0, 0.
        for (int f = 0; f < faceCount; f++) {
            // Types 1 to 4 behave as in the older layout's loop: new triangle, keep a, keep b, or
            // swap a and b.
            int type = compressTypes.readUnsignedByte();

            // Example: acc 0 with deltas 5, 1, 2 gives a = 5, b = 6, c = 8 and leaves acc at 8.
            if (type == 1) {
                acc = a = (short) (indices.readSmart() + acc);
                acc = b = (short) (indices.readSmart() + acc);
                acc = c = (short) (indices.readSmart() + acc);
                faceVertexA[f] = (short) a;
                faceVertexB[f] = (short) b;
                faceVertexC[f] = (short) c;

                // All three indices are new, so all three are checked against the maximum.
                if (a > maxFaceVertex) {
                    maxFaceVertex = a;
                }
                if (b > maxFaceVertex) {
                    maxFaceVertex = b;
                }
                if (c > maxFaceVertex) {
                    maxFaceVertex = c;
                }
            }
            // b takes the old c and only c is new, e.g. after (5, 6, 8) a delta of 1 gives (5, 8,
            // 9).
            if (type == 2) {
                b = c;
                acc = c = (short) (indices.readSmart() + acc);
                faceVertexA[f] = (short) a;
                faceVertexB[f] = (short) b;
                faceVertexC[f] = (short) c;
                // Only c is new, since a and b came from earlier faces and were already counted.
                if (c > maxFaceVertex) {
                    maxFaceVertex = c;
                }
            }
            // a takes the old c, e.g. after (5, 8, 9) a delta of 2 gives (9, 8, 11).
            if (type == 3) {
                a = c;
                acc = c = (short) (indices.readSmart() + acc);
                faceVertexA[f] = (short) a;
                faceVertexB[f] = (short) b;
                faceVertexC[f] = (short) c;
                if (c > maxFaceVertex) {
                    maxFaceVertex = c;
                }
            }
            // a and b swap and c is new, e.g. after (9, 8, 11) a delta of 1 gives (8, 9, 12).
            if (type == 4) {
                int oldA = a;
                a = b;
                b = oldA;
                acc = c = (short) (indices.readSmart() + acc);
                faceVertexA[f] = (short) a;
                faceVertexB[f] = (short) b;
                faceVertexC[f] = (short) c;
                if (c > maxFaceVertex) {
                    maxFaceVertex = c;
                }
            }
        }
        // Adds one to turn the highest index into a count, e.g. highest 12 gives 13.
        maxFaceVertex++;
    }

    /**
     * Reads each texture's data from the section cursors that decode placed, choosing them by the
     * texture's type. simple feeds type 0 and the rest feed types 1 to 3, with pack holding
     * translation bytes. The cursors advance only for the textures that use them, so the order of
     * textures in the buffer decides where each read lands.
     */
    private void decodeTextures(ByteReader simple, ByteReader deindex2, ByteReader deindex3, ByteReader deindex4, ByteReader deindex5, ByteReader pack) {
        for (int i = 0; i < textureCount; i++) {
            // Masked so a negative stored byte is not mistaken for one of the types below.
            int type = textureTypes[i] & 0xFF;

            // Simple textures only have a vertex triple.
            if (type == 0) {
                textureVertexA[i] = (short) simple.readShort();
                textureVertexB[i] = (short) simple.readShort();
                textureVertexC[i] = (short) simple.readShort();
            }

            // Types 1 and 3 read the same fields; type 2 reads two more translation bytes.
            if (type == 1) {
                textureVertexA[i] = (short) deindex2.readShort();
                textureVertexB[i] = (short) deindex2.readShort();
                textureVertexC[i] = (short) deindex2.readShort();

                // Scale widths depend on modelVersion and must match texScaleSize in decode.
                // Below 14 they are three shorts, version 14 uses a medium for Y only, and 15 and
                // above use three mediums.
                if (modelVersion < 15) {
                    // Masked to an unsigned value, as the newer sections are.
                    textureScaleX[i] = deindex3.readShort() & 0xFFFF;
                    if (modelVersion < 14) {
                        textureScaleY[i] = deindex3.readShort() & 0xFFFF;
                    } else {
                        textureScaleY[i] = deindex3.readMedium();
                    }
                    textureScaleZ[i] = deindex3.readShort() & 0xFFFF;
                } else {
                    textureScaleX[i] = deindex3.readMedium();
                    textureScaleY[i] = deindex3.readMedium();
                    textureScaleZ[i] = deindex3.readMedium();
                }

                // Rotation and direction are one signed byte each from their own sections.
                textureRotations[i] = (byte) deindex4.readByte();
                textureDirections[i] = (byte) deindex5.readByte();
                // readByte's value is stored as is in the int array.
                textureTranslation[i] = pack.readByte();
            }

            // Type 2 takes three translation bytes, which is why the translation length in decode
            // adds two extra bytes per type 2 texture.
            if (type == 2) {
                textureVertexA[i] = (short) deindex2.readShort();
                textureVertexB[i] = (short) deindex2.readShort();
                textureVertexC[i] = (short) deindex2.readShort();

                if (modelVersion < 15) {
                    textureScaleX[i] = deindex3.readShort() & 0xFFFF;
                    if (modelVersion < 14) {
                        textureScaleY[i] = deindex3.readShort() & 0xFFFF;
                    } else {
                        textureScaleY[i] = deindex3.readMedium();
                    }
                    textureScaleZ[i] = deindex3.readShort() & 0xFFFF;
                } else {
                    textureScaleX[i] = deindex3.readMedium();
                    textureScaleY[i] = deindex3.readMedium();
                    textureScaleZ[i] = deindex3.readMedium();
                }

                textureRotations[i] = (byte) deindex4.readByte();
                textureDirections[i] = (byte) deindex5.readByte();
                textureTranslation[i] = pack.readByte();
                // These two arrays exist only when cmTexCount is positive, which is so whenever a
                // type 2 texture is reached.
                textureTranslation2[i] = pack.readByte();
                textureTranslation3[i] = pack.readByte();
            }

            // Type 3 reads the same fields as type 1.
            if (type == 3) {
                textureVertexA[i] = (short) deindex2.readShort();
                textureVertexB[i] = (short) deindex2.readShort();
                textureVertexC[i] = (short) deindex2.readShort();

                if (modelVersion < 15) {
                    textureScaleX[i] = deindex3.readShort() & 0xFFFF;
                    if (modelVersion < 14) {
                        textureScaleY[i] = deindex3.readShort() & 0xFFFF;
                    } else {
                        textureScaleY[i] = deindex3.readMedium();
                    }
                    textureScaleZ[i] = deindex3.readShort() & 0xFFFF;
                } else {
                    textureScaleX[i] = deindex3.readMedium();
                    textureScaleY[i] = deindex3.readMedium();
                    textureScaleZ[i] = deindex3.readMedium();
                }

                textureRotations[i] = (byte) deindex4.readByte();
                textureDirections[i] = (byte) deindex5.readByte();
                textureTranslation[i] = pack.readByte();
            }
        }
    }

    /**
     * Changes every face whose colour equals oldColor exactly, e.g. two faces of colour 100 both
     * become newColor.
     */
    public final void replaceFaceColor(short oldColor, short newColor) {
        // Uses faceCount rather than the array length, so it relies on decode having allocated
        // faceColors.
        for (int i = 0; i < faceCount; i++) {
            if (faceColors[i] == oldColor) {
                faceColors[i] = newColor;
            }
        }
    }

    /**
     * Multiplies every vertex coordinate and texture scale by 4 through a left shift, e.g. 5
     * becomes 20 and -3 becomes -12.
     */
    public final void scaleUp() {
        for (int i = 0; i < vertexCount; i++) {
            // The shift happens in place and can overflow int for large coordinates.
            vertexX[i] <<= 2;
            vertexY[i] <<= 2;
            vertexZ[i] <<= 2;
        }
        // Scales are skipped when the model has no complex textures and the scale arrays are null.
        if (textureCount > 0 && textureScaleX != null) {
            for (int i = 0; i < textureScaleX.length; i++) {
                textureScaleX[i] <<= 2;
                textureScaleY[i] <<= 2;
                // Type 1 textures keep their Z scale unchanged, while all other types have it
                // multiplied too.
                if (textureTypes[i] != 1)
                    textureScaleZ[i] <<= 2;
            }
        }
    }

    /**
     * Shows "Model " followed by the id, e.g. "Model 42".
     */
    @Override
    public final String toString() {
        return "Model " + id;
    }
}
