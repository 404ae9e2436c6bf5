package unnamed;

import java.awt.Container;
import java.awt.Dimension;

/**
 * An interface for doing the math needed to calculate what a layout would
 * make the size of a container
 */
public interface LayoutSizer extends ContainerAware {
	/**
	 * Give the size a layout would make its container
	 *
	 *@param cible
	 *the container in layout describes
	 *@param container
	 *What the size of the container would be if that matters
	 *@return
	 *What the size would be if the layout had its way
	 */
	Dimension computeSize(Container cible, Dimension container);
}
