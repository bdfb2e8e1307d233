/*
 * Mutable horizontal and vertical offset pair, both starting at zero.
 */
package unnamed;

public final class Offset {

    public int offsetX = 0;
    public int offsetY = 0;

    public Offset() {}

}
