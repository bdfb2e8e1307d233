package unnamed;

import java.util.Hashtable;

/**
 * One item definition as {@link DefinitionCache#loadItemDefinition(int)} decodes it. Interfaces
 * draw items by name, by inventory icon and by model.
 */
public final class ItemDefinition {

    public int id;
    /**
     * The cache this definition was loaded from, used to load its stack variants.
     */
    public DefinitionCache cache;
    public String name;
    public int modelId;
    public int modelZoom = 2000;
    public int modelOffsetA;
    public int modelOffsetB;
    public int zoom2d;
    public int offsetX;
    public int offsetY;
    /**
     * 1 when the item stacks.
     */
    public int stackable;
    public String[] groundOptions = {null, null, "Take", null, null};
    public String[] inventoryOptions = {null, null, null, null, "Drop"};
    public short[] recolorFrom;
    public short[] recolorTo;
    public short[] retextureFrom;
    public short[] retextureTo;
    public byte[] colorIndices;
    public byte[] maleModelMap;
    public byte[] femaleModelMap;
    public int notedId = -1;
    public int notedTemplate = -1;
    /**
     * The stack variants: the item ids, and in modelTextures the amounts from which each applies.
     */
    public int[] modelIds;
    public int[] modelTextures;
    public int resizeX = 128;
    public int resizeY = 128;
    public int resizeZ = 128;
    public int ambient;
    public int contrast;
    public int certId = -1;
    public int certTemplateId = -1;
    public int[] linkedIds;
    public int placeholderId = -1;
    public int placeholderTemplate = -1;
    public int[] wearOptions;
    public int[] equipOptions;
    /**
     * Extra parameters by id: a String or an Integer each.
     */
    public Hashtable<Integer, Object> params;

    public ItemDefinition(int id) {
        this.id = id;
    }

    /**
     * Gives the stack variant drawn for the amount: the last variant whose amount is reached, or
     * this item when there is none.
     */
    public ItemDefinition forAmount(int amount) {
        if (this.modelIds != null && amount > 1) {
            int variant = -1;
            for (int i = 0; i < this.modelIds.length; i++) {
                if (this.modelTextures[i] != 0 && amount >= this.modelTextures[i]) {
                    variant = this.modelIds[i];
                }
            }
            if (variant != -1) {
                return this.cache.loadItemDefinition(variant);
            }
        }
        return this;
    }

    // getModel and getSprite (drawing) follow here.
}
