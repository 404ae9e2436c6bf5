package unnamed;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Point;
import com.obnonor.client.component.scrollpane.NViewport;
import com.obnonor.client.component.NPanel;

/**
 * Layout manager for an NViewport with a single viewed component.
 * The viewed component gets its preferred size, stretched to fill the
 * viewport where it is smaller, and the view position is kept in bounds.
 */
public class ElementLayout implements LayoutManager {
  public void addLayoutComponent(String name, Component comp) {
  }

  public void removeLayoutComponent(Component comp) {
  }

  public Dimension preferredLayoutSize(Container parent) {
      NViewport vp = (NViewport) parent;
      Component child = vp.getView();
      if (child == null)
          return new Dimension(0, 0);
      return child.getPreferredSize(); // this container has just one component
  }

  public Dimension minimumLayoutSize(Container parent) {
     return new Dimension(4, 4);
  }


  /**
   * The visible size comes from vp.toViewCoordinates; an NPanel child gets its preferred size
   * computed for that width, so its height can depend on the width.
   */
  public void layoutContainer(Container parent) {
      NViewport vp = (NViewport) parent;
      Component child =  vp.getView();
      if (child == null)
          return;
      Dimension parentSize = vp.getSize();
      Dimension visibleSize = vp.toViewCoordinates(parentSize);
      Dimension childSize = null;
      if(child instanceof NPanel) {
          childSize = ((NPanel)child).getWidthBasedPreferredSize(true, visibleSize.width);
      }
      else {
          childSize = child.getPreferredSize();
      }
      Dimension childPreferedSize = new Dimension(childSize);

      // Clamps the view position so the view never scrolls past the child's end. For example,
      // child width 300 and visible 200 with x 150 gives x 100.
      Point viewPos = vp.getViewPosition();
        /* Make sure that the view doesn't go out of
           bounds of the container. */
      if (viewPos.x + visibleSize.width > childPreferedSize.width)
          viewPos.x = Math.max(0, childPreferedSize.width - visibleSize.width);

      if (viewPos.y + visibleSize.height > childPreferedSize.height)
          viewPos.y = Math.max(0, childPreferedSize.height - visibleSize.height);
      /* If the child is smaller than the NViewport and the view is not
       * scrolled, stretch the child to fill the free space.
       */
      if (viewPos.x == 0 && visibleSize.width > childSize.width) {
        childPreferedSize.width = visibleSize.width;
      }
      if (viewPos.y == 0 && visibleSize.height > childSize.height) {
        childPreferedSize.height = visibleSize.height;
      }

      vp.setViewPosition(viewPos);
      vp.getView().setSize(childPreferedSize);
  }
}
