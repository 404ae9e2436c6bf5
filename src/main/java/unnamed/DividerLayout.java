package unnamed;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;

/**
 * Lays out the parts of a Scrollbar. The decrement button is laid out at the
 * top/left, the increment button at the bottom/right, and the thumb at the
 * position of the current value. Orientation 2 is vertical, 1 horizontal.
 */
class DividerLayout implements LayoutManager {
	
	/**
	 * Package-private, so the scrollbar in this package can install it.
	 */
	DividerLayout() {
	}
	
	/**
	 * Not used.
	 *
	 * @param name   the component name
	 * @param widget the component
	 */
	public void addLayoutComponent(String name, Component widget) {
	}
	
	/**
	 * Not used.
	 *
	 * @param widget the component
	 */
	public void removeLayoutComponent(Component widget) {
	}
	
	/**
	 * Produces the layout rectangles for each of the sub-parts: thumb,
	 * increment and decrement button. Supports both vertical and horizontal
	 * orientations.
	 *
	 * @param con  the scrollbar
	 */
	public void layoutContainer(Container con) {
		Scrollbar bar = (Scrollbar) con;
		Rectangle b = bar.getBounds();
		// side is the thickness across the bar: width when vertical (2), height when horizontal
		// (1).
		int side = b.width;
		if (Scrollbar.orientationOf(bar) == 1) {
			side = b.height;
		}
		
		int setLength = Scrollbar.partSizeOf(bar, Scrollbar.thumbOf(bar));
		if (Scrollbar.orientationOf(bar) == 2) {
			Scrollbar.thumbOf(bar).setSize(side, setLength);
		} else {
			Scrollbar.thumbOf(bar).setSize(setLength, side);
		}
		
		Dimension calced = Scrollbar.thumbOf(bar).getSize();
		
		int incLen = Scrollbar.partSizeOf(bar, Scrollbar.decrementButtonOf(bar));
		// The decrement button sits at the origin as a square of its part size.
		Scrollbar.decrementButtonOf(bar).setBounds(0, 0, incLen, incLen);
		
		if (Scrollbar.orientationOf(bar) == 2) {
			incLen = Scrollbar.partSizeOf(bar, Scrollbar.incrementButtonOf(bar));
			Scrollbar.incrementButtonOf(bar).setBounds(0, b.height - incLen,
					incLen, incLen);
			
			// The thumb is centered on the pixel for the current value and centered across the
			// bar. E.g. mark 50, thumb height 20: top at 40.
			int mark = Scrollbar.valueToPixelOf(bar, bar.getValue());
			Scrollbar.thumbOf(bar).setBounds((b.width - calced.width) / 2,
					mark - calced.height / 2, calced.width,
					calced.height);
			
		} else {
			incLen = Scrollbar.partSizeOf(bar, Scrollbar.incrementButtonOf(bar));
			Scrollbar.incrementButtonOf(bar).setBounds(b.width - incLen, 0, incLen,
					incLen);
			
			int mark = Scrollbar.valueToPixelOf(bar, bar.getValue());
			Scrollbar.thumbOf(bar).setBounds(mark - calced.width / 2,
					(b.height - calced.height) / 2, calced.width,
					calced.height);
		}
	}
	
	/**
	 * Computes the minimum size for the scrollbar and its sub-parts.
	 *
	 * @param con the scrollbar
	 * @return the minimum size
	 */
	public Dimension minimumLayoutSize(Container con) {
		// Minimum length is 20 pixels along the bar; preferred is 200.
		return computeSize(con, 20);
	}
	
	/**
	 * side is the length along the bar; thickness is the larger of the thumb (at least 8) and the
	 * decrement button, plus insets.
	 */
	private Dimension computeSize(Container con, int side) {
		Scrollbar sc = (Scrollbar) con;
		Insets insets = sc.getInsets();
		Dimension thumbSize = Scrollbar.thumbOf(sc).getPreferredSize();
		Dimension dSize = Scrollbar.decrementButtonOf(sc).getPreferredSize();
		if (Scrollbar.orientationOf(sc) == 2) {
			return new Dimension(Math.max(Math.max(thumbSize.width, 8)
					+ insets.left + insets.right, dSize.width
					+ insets.left + insets.right), side);
		}
		
		return new Dimension(side, Math.max(Math.max(thumbSize.height, 8)
				+ insets.top + insets.bottom, dSize.height
				+ insets.top + insets.bottom));
	}
	
	/**
	 * Computes the preferred size for the scrollbar and its sub-parts.
	 *
	 * @param con the scrollbar
	 * @return the preferred size
	 */
	public Dimension preferredLayoutSize(Container con) {
		return computeSize(con, 200);
	}
	
}
