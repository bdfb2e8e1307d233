package unnamed;

/**
 * A true-colour frame: the single image of an RGB (or PNG) sprite group, kept as ARGB pixels.
 */
public final class EmptySprite extends Sprite2 {

    public int[] pixels;

    public EmptySprite(int width, int height, int[] argb) {
        this.width = width;
        this.height = height;
        // The array is kept, not copied, so later writes to it show in the sprite.
        this.pixels = argb;
    }

    @Override
    public int[] getPixels() {
        return this.pixels;
    }

    @Override
    public boolean hasAlpha() {
        // Any pixel below full alpha counts, including a fully transparent 0.
        for (int color : this.pixels) {
            if (color >>> 24 != 0xFF) {
                return true;
            }
        }
        return false;
    }
}
