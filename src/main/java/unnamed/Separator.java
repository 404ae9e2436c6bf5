/*
 * Paints an etched two-tone line through the middle of a panel, vertical or horizontal, in shades
 * of a chosen colour or else the background; the preferred size gives the line's thin side the
 * insets plus two pixels.
 */
package unnamed;

import com.obnonor.client.ApplicationContext;
import com.obnonor.client.component.NPanel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;

/**
 * Separator component drawn as an etched line.
 */
public class Separator extends NPanel {
	private static final int HORIZONTAL = 100;
	private static final int VERTICAL = 200;
	
	/**
	 * Creates a separator with the given orientation.
	 */
	public Separator(ApplicationContext context, int orientation) {
		super(context);
		this.orientation = orientation;
	}
	
	/**
	 * Only dimensions not already set are changed, e.g. a horizontal separator with insets top 3
	 * and bottom 1 gets height 6 and width 10.
	 */
	public Dimension adjustPreferredSize(Dimension d) {
		Insets insets = getInsets();

		if (!isPreferredHeightSet()) {
			if (orientation == Separator.VERTICAL) {
				d.height = 10;
			} else {
				d.height = insets.top + insets.bottom + 2;
			}
		}
		
		if (!isPreferredWidthSet()) {
			if (orientation == Separator.VERTICAL) {
				d.width = insets.left + insets.right + 2;
			} else {
				d.width = 10;
			}
		}
		return d;
	}
	
	public void setSeparatorColor(Color color) {
		this.color = color;
		repaint();
	}
	
	public Color getSeparatorColor() {
		if (color != null) {
			return color;			
		} else {
			return getBackground();
		}
	}
	
    public void paintOverlay(Graphics g) {
		Color color = getSeparatorColor();
		
		Insets insets = getInsets();
		
		// Any orientation value other than VERTICAL takes the horizontal branch.
		if (orientation == Separator.VERTICAL) {
			int y1, y2;
			y1 = insets.top;
			y2 = getSize().height - insets.bottom;
		
			int mx = getSize().width / 2;

			// The darker line sits one pixel before the centre and the lighter one on it, filling
			// the two pixels the preferred size allows.
			g.setColor(NPanel.adjustColor(color, -100, -100, -100));
			g.drawLine(mx-1, y1, mx-1, y2);
			
			g.setColor(NPanel.adjustColor(color, 100, 100, 100));
			g.drawLine(mx, y1, mx, y2);
		} else {
			int x1, x2;
			x1 = insets.left;
			x2 = getSize().width - insets.right;
		
			int my = getSize().height / 2;

			g.setColor(NPanel.adjustColor(color, -100, -100, -100));
			g.drawLine(x1, my-1, x2, my-1);
			
			g.setColor(NPanel.adjustColor(color, 100, 100, 100));
			g.drawLine(x1, my, x2, my);
		}
      }

	private int orientation = Separator.HORIZONTAL;
	private Color color;
	protected boolean stretched = false;
}
