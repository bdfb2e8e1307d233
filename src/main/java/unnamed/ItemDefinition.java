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
    public int rotationX;
    public int rotationY;
    public int rotationZ;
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
     * The stack variants: the item ids, and in stackAmounts the amounts from which each applies.
     */
    public int[] stackIds;
    public int[] stackAmounts;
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
        // Only amounts above 1 look for a variant, and an item without stack ids is its own
        // variant. stackAmounts is read at each index of stackIds.
        if (this.stackIds != null && amount > 1) {
            int variant = -1;
            for (int i = 0; i < this.stackIds.length; i++) {
                // A zero amount marks an unused slot. A later match overwrites an earlier one, so
                // the last match in array order wins, not the largest amount. For example,
                // stackAmounts {2, 5, 0} and amount 7 give the second id.
                if (this.stackAmounts[i] != 0 && amount >= this.stackAmounts[i]) {
                    variant = this.stackIds[i];
                }
            }
            if (variant != -1) {
                return this.cache.loadItemDefinition(variant);
            }
        }
        return this;
    }

    /**
     * Gives the model of this item's stack variant for the amount, scaled up to the current units
     * when it is of an older version and with the item's colours replaced. Null when it has none
     * or it cannot be loaded.
     */
    public RenderableModel getModel(CanvasRenderer toolkit, int flags, int amount) {
        ItemDefinition item = forAmount(amount);
        ArrayConverter model = item.cache.loadModelDefinition(item.modelId);
        // A model without vertex data counts as no model.
        if (model == null || model.vertexX == null) {
            return null;
        }
        if (model.modelVersion < 13) {
            model.scaleUp();
        }
        if (item.recolorFrom != null && item.recolorTo != null) {
            // Colours are paired by index up to the shorter array.
            for (int i = 0; i < item.recolorFrom.length && i < item.recolorTo.length; i++) {
                model.replaceFaceColor(item.recolorFrom[i], item.recolorTo[i]);
            }
        }
        return toolkit.createModel(model, flags, Graphics3D.renderContext, 64, 768);
    }

    /**
     * Draws the inventory icon of this item's stack variant for the amount: its model, posed by
     * the variant's zoom, angles (rotationX about x, rotationY about y, rotationZ about z) and
     * offsets, in a 36 x 32 sprite. The icon is outlined when border is 1 (dark) or 2 (dark, then
     * white), and shadowed in shadowColor when its colour is not black. Null when the item has no
     * model.
     */
    public Sprite getSprite(CanvasRenderer toolkit, int amount, int border, int shadowColor) {
        ItemDefinition item = forAmount(amount);
        // The item is already the variant, so amount 1 keeps getModel from looking up a variant of
        // it again.
        RenderableModel model = item.getModel(toolkit, 2048, 1);
        if (model == null) {
            return null;
        }
        // The icon is drawn into a buffer of its own, then the toolkit's state is put back.
        ToolkitWidget buffer = toolkit.currentBuffer;
        Texture camera = toolkit.getCamera();
        ModelProjector projection = toolkit.getProjection();
        int[] pixels;
        try {
            toolkit.currentBuffer = toolkit.createBuffer(null);
            toolkit.resize(36, 32);
            toolkit.setCamera(new Texture());
            ModelProjector iconProjection = toolkit.createProjection();
            iconProjection.setPerspective(16, 16, 512, 512, 50, Graphics3D.getCameraDistance() + item.modelZoom, 36, 32);
            toolkit.setProjection(iconProjection);
            // The angle is multiplied by 8 and wrapped into 0..16383 to index the tables. For
            // example, 2100 gives 16800 & 16383 = 416.
            int pitch = item.rotationX << 3 & 16383;
            // Zoom times 4, times the table value, shifted down by 14 bits. This moves the model
            // along the pitched view direction.
            int zoomSin = (item.modelZoom << 2) * Graphics3D.SINE[pitch] >> 14;
            int zoomCos = (item.modelZoom << 2) * Graphics3D.COSINE[pitch] >> 14;
            Texture matrix = new Texture();
            matrix.setRotation(0, 0, 1, Graphics3D.angle(-item.rotationZ << 3));
            matrix.rotate(0, 1, 0, Graphics3D.angle(item.rotationY << 3));
            // (-height) >> 1 lifts the model by half its height, so it is centred on y.
            matrix.translate(item.offsetX << 2, (item.offsetY << 2) + zoomSin + (-model.getHeight() >> 1), (item.offsetY << 2) + zoomCos);
            matrix.rotate(1, 0, 0, Graphics3D.angle(pitch));
            model.render(matrix);
            // Read before the finally block, because getPixels reads whichever buffer is current.
            pixels = toolkit.getPixels();
        } finally {
            // Runs even when drawing throws, so the caller's buffer, camera and projection always
            // come back.
            toolkit.currentBuffer = buffer;
            toolkit.setCamera(camera);
            toolkit.setProjection(projection);
        }
        if (border >= 1) {
            Sprite.outline(pixels, 36, 32, 0xFF000001);
        }
        // The white outline is drawn after the dark one, so it lies around it.
        if (border >= 2) {
            Sprite.outline(pixels, 36, 32, 0xFFFFFFFF);
        }
        // Only the RGB part decides whether there is a shadow; the alpha is forced opaque.
        if ((shadowColor & 0xFFFFFF) != 0) {
            Sprite.shadow(pixels, 36, 32, 0xFF000000 | shadowColor);
        }
        return toolkit.loadSprite(new EmptySprite(36, 32, pixels), true);
    }
}
