/*
 * Holds per-side border settings (widths, corner radii, margins, colors, styles) and an optional
 * caption for a StyledContainer, turns them into insets, and paints the border and caption onto
 * it. Each array holds four entries indexed by the StyleRule constants. computeInsets reads PLAIN
 * as the top side, BOLD_ITALIC as left, ITALIC as bottom and BOLD as right. Setters store the
 * caller's array and ask the owner to repaint; widths, radii and the label can also request a
 * refresh because they feed the insets. paintBorder reads the same fields plus the owner's size,
 * font and colors at paint time.
 */
package unnamed;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;

public class AttributeDefaults
{
	public static final String SOLID = "solid".intern();

	/**
	 * paintBorder compares against this exact array: while colors is still this array, the border
	 * is painted in the owner's background color instead of black.
	 */
	public static final Color[] DEFAULT_COLORS = {Color.black, Color.black, Color.black, Color.black};
	public static final int[] ZERO_WIDTHS = { 0, 0, 0, 0 };
	public static final int[] ZERO_RADII = { 0, 0, 0, 0 };
	public static final int[] ZERO_MARGINS = { 0, 0, 0, 0 };
	public static final String[] DEFAULT_STYLES = {SOLID, SOLID, SOLID, SOLID};

	public static final String[] STYLE_NAMES = {"solid" ,"groove","ridge","outset","inset" };

	private int[] widths = ZERO_WIDTHS;
	private int[] radii = ZERO_RADII;
	private int[] margins = ZERO_MARGINS;
	private Color[] colors = DEFAULT_COLORS;
	private String[] styles = DEFAULT_STYLES;

	private String label = null;

	private int labelOffset = 0;
	/**
	 * With a caption set, default position 3 takes the top inset from the caption height.
	 * paintBorder also uses 3 while the caption is blank.
	 */
	private int labelPosition = 3;
	private StyledContainer owner;

	public AttributeDefaults(StyledContainer container)
	{
		owner = container;
	}

	/**
	 * The array is stored as passed, not copied. If a caller edits its entries in place and passes
	 * it back, it compares equal to itself and no refresh happens. A real change requests a
	 * refresh before the repaint because widths feed computeInsets.
	 */
	public void setWidths(int[] widths)
	{
		int[] oldWidths = this.widths;
		this.widths = widths;
		if (!sameInts(oldWidths, this.widths)) {
			owner.requestRefresh();
			owner.repaint();
		}
	}

	public int[] getWidths()
	{
		return widths;
	}

	public void setRadii(int[] radii)
	{
		int[] oldRadii = this.radii;

		this.radii = radii;
		if (!sameInts(oldRadii, this.radii)) {
			owner.requestRefresh();
			owner.repaint();
		}
	}

	public int[] getRadii()
	{
		return radii;
	}

	/**
	 * Colors and styles only affect painting, so a change just repaints. Entries are compared with
	 * ==, so an equal but distinct Color counts as a change.
	 */
	public void setColors(Color[] colors)
	{
		Color[] oldColors = this.colors;

		this.colors = colors;

		if (!sameElements(oldColors, colors)) {
			owner.repaint();
		}
	}

	public Color[] getColors()
	{
		return colors;
	}

	public void setStyles(String[] styles)
	{
		String[] oldStyles = this.styles;
		this.styles = styles;

		if (!sameElements(oldStyles, this.styles)) {
			owner.repaint();
		}
	}

	public String[] getStyles()
	{
		return styles;
	}

	/**
	 * computeInsets does not read margins, but paintBorder uses them as the per-side thickness for
	 * everything it draws, so a change only repaints.
	 */
	public void setMargins(int[] margins)
	{
		int[] oldMargins = this.margins;
		this.margins = margins;

		if (!sameInts(oldMargins, this.margins)) {
			owner.repaint();
		}
	}

	public int[] getMargins()
	{
		return margins;
	}

	public String getLabel()
	{
		return label;
	}

	/**
	 * Always requests a refresh and a repaint, even when the text is unchanged, because the
	 * caption height goes into the insets.
	 */
	public void setLabel(String label)
	{
		this.label = label;

		owner.requestRefresh();
		owner.repaint();
	}

	/**
	 * paintBorder reads 1 as centered and 2 as near the right end; any other value keeps the
	 * caption 10 pixels from the left.
	 */
	public void setLabelOffset(int labelOffset)
	{
		this.labelOffset = labelOffset;

		owner.repaint();
	}

	public int getLabelOffset()
	{
		return labelOffset;
	}

	public void setLabelPosition(int labelPosition)
	{
		this.labelPosition = labelPosition;

		owner.repaint();
	}

	public int getLabelPosition()
	{
		return labelPosition;
	}

	/**
	 * Adds caption room to insets that already hold radius plus width per side; a missing font,
	 * graphics or font metrics leaves them untouched. Example with position 3, ascent 12, descent
	 * 3, top radius 4 and top width 2: the top inset becomes max(4, 15) + 2 = 17, replacing the
	 * earlier 4 + 2 = 6.
	 */
	private void addLabelInsets(Insets insets)
	{
		if (label != null &&
		   !label.equals("")) {

			 Font font = owner.getFont();
			 if (font == null)
				 return;

			 Graphics g = owner.getGraphics();
			 if (g == null)
				 return;

			 FontMetrics fm = g.getFontMetrics(font);
			 if (fm == null)
				 return;

			 int labelPosition = getLabelPosition();

			 int ascent = fm.getAscent();
			 int descent = fm.getDescent();

			 int widths[] = getWidths();
			 int radii[] = getRadii();

			 int height = ascent + descent;

			 if (labelPosition == 3)
				insets.top = Math.max(radii[StyleRule.PLAIN], height) +
							 widths[StyleRule.PLAIN];
			 else if ((labelPosition == 1) ||
					  (labelPosition == 5)) {
				// Positions 1 and 5 stack the caption height on the existing top inset. Position 4
				// replaces the bottom inset the way 3 replaces the top, and any other value adds
				// to the bottom.
				insets.top += height;
			 } else if (labelPosition == 4) {
				insets.bottom = Math.max(radii[StyleRule.ITALIC], height) +
								widths[StyleRule.ITALIC];
			 } else {
				insets.bottom += height;
			 }
	    }
	}

	/**
	 * java.awt.Insets takes top, left, bottom, right; each side starts as radius plus width before
	 * the caption adjusts top or bottom.
	 */
	public Insets computeInsets()
	{
		int[] radii = getRadii();
		int[] widths = getWidths();

		Insets result = new Insets(radii[StyleRule.PLAIN] + widths[StyleRule.PLAIN],
								   radii[StyleRule.BOLD_ITALIC] + widths[StyleRule.BOLD_ITALIC],
								   radii[StyleRule.ITALIC] + widths[StyleRule.ITALIC],
								   radii[StyleRule.BOLD] + widths[StyleRule.BOLD]);

		addLabelInsets(result);

		return result;
	}

	/**
	 * Draws, in order, a corner piece for each side with a positive margin, then the four edges,
	 * then the caption. Sizes come from the owner's current size, and maxHeight may shrink so the
	 * bottom edge leaves room for a caption below it.
	 */
	public void paintBorder(Graphics g)
	{
		int MAX_X = 0;
		int MAX_Y = 0;

		Dimension size = owner.getSize();
		MAX_X = size.width;
		MAX_Y = size.height;

		String label = "";
		 int labelSpace = 0;
		 int descent = 0;
		 int ascent = 0;
		 int labelWidth = 0;
		 int labelOffset = 0;

		 int labelX = 10;
		 int labelY = 0;
		 int maxWidth = MAX_X;
		 int maxHeight = MAX_Y;
		 int labelPosition = 3;
		 int breakPointOV = 2;

		 Color bg = owner.getBackground();
		 Color[] colors = {bg, bg, bg, bg};

		 int[] radii = getRadii();
		 String[] styles = getStyles();
		 label = getLabel();

		 // Without non-blank text, the caption position and offset keep their local defaults of 3
		 // and 0.
		 if (label != null && !label.trim().equals("")) {
			 labelPosition = getLabelPosition();
			 labelOffset = getLabelOffset();
		 }

		 Color[] localColors = getColors();
		 // Any other array, even one of all black, is used as given; null entries later fall back
		 // to the background color.
		 if (localColors != DEFAULT_COLORS)
			 colors = localColors;

		 Font font = owner.getFont();
		 if (label != null && !label.trim().equals("") && (font != null)) {

			 FontMetrics fm = g.getFontMetrics(font);
			 if (fm != null) {

				 ascent = fm.getAscent();
				 descent = fm.getDescent();
				 labelWidth = fm.stringWidth(label);
				 labelY = ascent;

				 // For position 3 the top edge is drawn at half the text height: ascent 12 and
				 // descent 3 give labelSpace 7, so the line runs through the caption. Position 1
				 // moves the edge below the full text height. Position 5 drops the baseline by the
				 // top radius. Positions 6 and 4 raise the bottom edge by the full or half text
				 // height. Position 2 lifts the baseline above the bottom radius.
				 if (labelPosition == 3)
					 labelSpace = (ascent + descent) / 2;
				 else if (labelPosition == 1)
					 labelSpace = ascent + descent;
				 else if (labelPosition == 5) {
					 labelY = ascent + radii[StyleRule.PLAIN];
				 } else if (labelPosition == 6) {
					 labelY = maxHeight - descent;
					 maxHeight = MAX_Y - (ascent + descent);
				 } else if (labelPosition == 4) {
					 labelY = maxHeight - descent;
					 maxHeight = MAX_Y - (descent + ascent) / 2;
				 } else if (labelPosition == 2) {
					 labelY = maxHeight - descent - radii[StyleRule.ITALIC];
				 }

				 // Example with a 200 pixel wide owner and a 40 pixel caption: offset 2 gives 200
				 // - 40 - 2 - 8 = 150, offset 1 gives (200 - 40) / 2 = 80, and any other value
				 // keeps 10.
				 if (labelOffset == 2)
					 labelX = maxWidth - labelWidth - breakPointOV - 8;
				 else if (labelOffset == 1)
					 labelX = (maxWidth - labelWidth) / 2;
			 }
		 }

		 // From here on, the margins set the thickness of every piece drawn.
		 int[] widths = getMargins();

		 // Each corner piece spans that side's margin at one end of its edge and is skipped when
		 // the margin is zero or less.
		 if (widths[StyleRule.PLAIN] > 0) {
			 g.setColor((colors[StyleRule.PLAIN] == null) ? bg : colors[StyleRule.PLAIN]);

			 StyledContainer.drawBorder(g, MAX_X - widths[StyleRule.PLAIN] - 1,
							  labelSpace,
							  MAX_X - 1,
							  labelSpace + widths[StyleRule.PLAIN],
							  radii[StyleRule.PLAIN], styles[StyleRule.PLAIN]);
		 }

		 if (widths[StyleRule.BOLD] > 0) {
			 g.setColor((colors[StyleRule.BOLD] == null) ? bg : colors[StyleRule.BOLD]);
			 StyledContainer.drawBorder(g, MAX_X - 1,
							  maxHeight - 1 - widths[StyleRule.BOLD],
							  MAX_X - 1 - widths[StyleRule.BOLD],
							  maxHeight - 1,
							  radii[StyleRule.BOLD], styles[StyleRule.BOLD]);
		 }

		 if (widths[StyleRule.ITALIC] > 0) {
			 g.setColor((colors[StyleRule.ITALIC] == null) ? bg : colors[StyleRule.ITALIC]);
			 StyledContainer.drawBorder(g, widths[StyleRule.ITALIC],
							  maxHeight - 1,
							  0,
							  maxHeight - 1 - widths[StyleRule.ITALIC],
							  radii[StyleRule.BOLD], styles[StyleRule.ITALIC]);
		 }

		 if (widths[StyleRule.BOLD_ITALIC] > 0) {
			 g.setColor((colors[StyleRule.BOLD_ITALIC] == null) ? bg : colors[StyleRule.BOLD_ITALIC]);
			 StyledContainer.drawBorder(g, 0, labelSpace + widths[StyleRule.BOLD_ITALIC],
							  widths[StyleRule.BOLD_ITALIC], labelSpace,
							  radii[StyleRule.BOLD_ITALIC],
							  styles[StyleRule.BOLD_ITALIC]);

		 }

		 // The four edges are always drawn between the corner pieces, clockwise from the top.
		 g.setColor((colors[StyleRule.PLAIN] == null) ? bg : colors[StyleRule.PLAIN]);
		 StyledContainer.drawBorder(g, widths[StyleRule.BOLD_ITALIC], labelSpace, MAX_X - widths[StyleRule.PLAIN] - 1,
						  labelSpace,
						  radii[StyleRule.PLAIN], styles[StyleRule.PLAIN]);

		 g.setColor((colors[StyleRule.BOLD] == null) ? bg : colors[StyleRule.BOLD]);
		 StyledContainer.drawBorder(g, MAX_X - 1, labelSpace + widths[StyleRule.PLAIN], MAX_X - 1,
						  maxHeight - widths[StyleRule.BOLD] - 1,
						  radii[StyleRule.BOLD], styles[StyleRule.BOLD]);

		 g.setColor((colors[StyleRule.ITALIC] == null) ? bg : colors[StyleRule.ITALIC]);
		 StyledContainer.drawBorder(g, MAX_X - widths[StyleRule.BOLD] - 1, maxHeight - 1, widths[StyleRule.ITALIC],
						  maxHeight - 1,
						  radii[StyleRule.ITALIC], styles[StyleRule.ITALIC]);

		 g.setColor((colors[StyleRule.BOLD_ITALIC] == null) ? bg : colors[StyleRule.BOLD_ITALIC]);

		 // A groove left edge stops one pixel higher at its bottom end.
		 if ((styles[StyleRule.BOLD_ITALIC] == null) ||
			 !styles[StyleRule.BOLD_ITALIC].equals("groove")) {
			StyledContainer.drawBorder(g, 0, maxHeight - widths[StyleRule.ITALIC] - 1, 0,
							 labelSpace + widths[StyleRule.BOLD_ITALIC],
							 radii[StyleRule.BOLD_ITALIC],
							 styles[StyleRule.BOLD_ITALIC]);
		 } else {
			StyledContainer.drawBorder(g, 0, maxHeight - widths[StyleRule.ITALIC] - 2, 0,
							 labelSpace + widths[StyleRule.BOLD_ITALIC],
							 radii[StyleRule.BOLD_ITALIC],
							 styles[StyleRule.BOLD_ITALIC]);
		 }

		 if (label == null || label.equals(""))
			 return;

		 // For positions 3 and 4 the caption sits on an edge line. A background rectangle 2 * (2 +
		 // 1) = 6 pixels wider than the text erases the line behind it first.
		 if ((labelPosition == 3) ||
			 (labelPosition == 4)) {
			 g.setColor(owner.getBackground());
			 g.fillRect(labelX - breakPointOV - 1, labelY - ascent, labelWidth + 2 * (breakPointOV + 1),
						ascent + descent);
		 }


		 g.setColor(owner.getForeground());
		 boolean isSmall = false;

		 // Antialiasing is turned on around drawString only when enableAntialiasing accepts g and
		 // the owner reports small text, and is turned off again afterwards.
		 if (StyledContainer.enableAntialiasing(g))
			isSmall = owner.isSmallText();

		 if (isSmall)
			 StyledContainer.setAntialiasing(g, true);

		 g.drawString(label, labelX, labelY);

		 if (isSmall)
			 StyledContainer.setAntialiasing(g, false);
	}

	/**
	 * Elements are compared with ==, not equals; the same array, or two nulls, counts as equal.
	 */
	private boolean sameElements(Object[] a, Object[] b) 
	{
		if (a == b)
			return true;

		if ((a == null) || (b == null))
			return false;

		if (a.length != b.length)
			return false;

		for (int i=0; i<a.length; i++) {
			if (a[i] != b[i])
				return false;
		}
		return true;
	}

	/**
	 * Same rule for int arrays; it lets setters skip refresh and repaint when widths, radii or
	 * margins are set to equal values.
	 */
	private boolean sameInts(int[] a, int[] b) 
	{
		if (a == b)
			return true;

		if ((a == null) || (b == null))
			return false;

		if (a.length != b.length)
			return false;

		for (int i=0; i<a.length; i++) {
			if (a[i] != b[i])
				return false;
		}
		return true;
	}
}
