/*
 * Runnable that repaints one rectangle of a component, passing the stored bounds' x, y, width and
 * height to the component's repaint method when run.
 */
package unnamed;

import java.awt.Component;
import java.awt.Rectangle;

/**
 * Repaints a portion of a given Component.
 */
final class RepaintTask implements Runnable {

    private Component component;

    private Rectangle bounds;

    private RepaintTask(Component component, Rectangle bounds) {
	this.component = component;
	this.bounds = bounds;
    }

    public void run() {
	component.repaint(bounds.x, bounds.y, bounds.width, bounds.height);
    }

}
