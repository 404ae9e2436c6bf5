/*
 * Declares a way to hand a layout or helper its owning container.
 */
package unnamed;

import java.awt.Container;

public interface ContainerAware
{
    void setContainer(Container container);
}
