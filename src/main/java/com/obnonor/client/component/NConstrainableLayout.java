/*
 * A layout that can compute a parent's preferred size within the given constraint dimensions.
 */
package com.obnonor.client.component;

import java.awt.Container;
import java.awt.Dimension;

public interface NConstrainableLayout extends NLayout {

	public Dimension preferredLayoutSize(Container parent, Dimension constraints);
}
