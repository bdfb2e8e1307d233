/*
 * Allocates per-scene working state for PureJavaToolkit: coordinate and height arrays of 10000
 * floats, three ModelProjector instances, a Texture, a Renderer bound to this object, and seven
 * primary and seven shadow tiles. tileIndex starts with every entry at -1. packHsl is a stateless
 * helper that repacks a 16-bit colour value.
 */
package unnamed;

public final class SceneBuffers {

  public float[] offsets;
  private Tile[] shadowTiles;
  public int index = 0;
  public float[] heights;
  public boolean enabled = true;
  public ModelProjector modelA = new ModelProjector();
  public Texture transform = new Texture();
  public Renderer renderer;
  public ModelProjector modelB;
  public ModelProjector modelC;
  public float[] xCoords;
  public float[] yCoords;
  public float[] zCoords;
  public float scaleX;
  public float[] rotation;
  public int[] tileIndex;
  public float brightness;
  public float contrast;
  public float scale;
  private Tile[] primaryTiles;
  public Runnable onRepaint;
  public float opacity;
  public PureJavaToolkit toolkit;
  public int frame;
  private static int defaultSize = 10000;

  public SceneBuffers(PureJavaToolkit pureJavaToolkit) {
    this.modelB = new ModelProjector();
    this.modelC = new ModelProjector();
    this.xCoords = new float[defaultSize];
    this.yCoords = new float[defaultSize];
    this.zCoords = new float[defaultSize];
    this.heights = new float[defaultSize];
    this.scale = 1;
    this.offsets = new float[2];
    this.primaryTiles = new Tile[7];

    this.shadowTiles = new Tile[7];
    this.rotation = new float[3];
    this.toolkit = pureJavaToolkit;
    this.renderer = new Renderer(pureJavaToolkit, this);
    // Seven planes, each with its own primary and shadow Tile built on the same toolkit.
    for (int plane = 0; plane < 7; plane++) {
      this.primaryTiles[plane] = new Tile(toolkit);
      this.shadowTiles[plane] = new Tile(toolkit);
    }
    this.tileIndex = new int[Tile.tileCount];
    for (int k = 0; k < Tile.tileCount; k++) {
      this.tileIndex[k] = -1;
    }
  }

  /**
   * Keeps the top six bits, takes a three-bit field and scales it by distance from the middle of
   * the low seven bits, then stores their sum in bits 0 to 6 and a three-bit ratio in bits 7 to 9.
   * Example: 1184 gives chroma 1, hue 16 scaled to 4, lightness 32, sum 36, ratio 1024/36 = 28
   * then 1, result 1188. The cast keeps 16 bits, so chroma 32 or more yields a negative short.
   */
  public static short packHsl(int hsl) {
    int chroma = (hsl >> 10) & 0x3f;
    int hue = (hsl >> 3) & 0x70;
    int lightness = hsl & 0x7f;
    hue = lightness <= 64 ? ((lightness * hue) >> 7)
        : (((127 - lightness) * hue) >> 7);
    int sum = lightness + hue;
    int ratio = 0;
    if (sum != 0) {
      ratio = (hue << 8) / sum;
    } else {
      ratio = hue << 1;
    }
    ratio = ratio >> 4;
    int sumBits = sum;
    int ratioBits = ratio << 7;
    return (short) ((chroma << 10) | ratioBits | sumBits);
  }

}
