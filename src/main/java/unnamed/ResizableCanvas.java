/*
 * Canvas that reports itself resizable, so layout panes treat it as resizable.
 */
package unnamed;

import javafx.scene.canvas.Canvas;

public final class ResizableCanvas extends Canvas {

    @Override
    public final boolean isResizable() {
        return true;
    }

}
