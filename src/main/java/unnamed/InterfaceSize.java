package unnamed;

/**
 * An enumeration of vanilla interface sizes.
 */
public enum InterfaceSize {

  /**
   * Width and height in pixels; FULL uses -1 for both.
   */
  TAB(190, 261),
  FIXED(512, 334),
  FULL(-1, -1);

  public final int width;
  
  public final int height;

  InterfaceSize(int width, int height) {
    this.width = width;
    this.height = height;
  }
  
}
