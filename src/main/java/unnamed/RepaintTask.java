/*
 * Runnable that repaints one stored rectangle of one component. The package-visible constructor
 * ignores its third argument.
 */
package unnamed;

import java.awt.Component;
import java.awt.Rectangle;

final class RepaintTask implements Runnable {

    private Rectangle dirtyRegion;
    private Component repaintComponent;

    private RepaintTask(Component comp, Rectangle dirtyRegion) {
        repaintComponent = comp;
        this.dirtyRegion = dirtyRegion;
    }

    public void run() {
        // The Rectangle is kept by reference, so changes made to it after construction affect this
        // repaint.
        repaintComponent.repaint(dirtyRegion.x, dirtyRegion.y, dirtyRegion.width, dirtyRegion.height);
    }

    RepaintTask(Component comp, Rectangle dirtyRegion, Object unused) {
        this(comp, dirtyRegion);
    }
}
