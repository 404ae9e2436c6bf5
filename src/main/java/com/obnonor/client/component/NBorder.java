package com.obnonor.client.component;

import com.obnonor.client.stylesheet.Style;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;

/**
 * Represents the border of an NPanel.
 * 
 */
public class NBorder {

    /** The border style. */
    public static final String SOLID = ("solid").intern();

    /** Default border colors. */
    public static final Color[] DEFAULT_COLORS =
    { Color.black, Color.black, Color.black, Color.black };

    /** Default top, right, bottom, left margins. */
    public static final int[] DEFAULT_MARGINS = { 0, 0, 0, 0 };

    /** Default top, right, bottom, left widths. */
    public static final int[] DEFAULT_WIDTHS = { 0, 0, 0, 0 };

    /** Default corner widths. */
    public static final int[] DEFAULT_CORNERS = { 0, 0, 0, 0 };

    /** Default border styles. */
    public static final String[] DEFAULT_STYLES =
    { SOLID, SOLID, SOLID, SOLID };

    /** The supported border styles. */
    public final static String[] VALID_STYLES =
        { "solid", "groove", "ridge", "outset", "inset" };

    /**
     * The arrays are held by reference and shared with the DEFAULT_ arrays until a setter replaces
     * them, so callers must never modify an array they got from a getter or passed to a setter.
     */
    private int[] _margins = DEFAULT_MARGINS;
    private int[] _widths = DEFAULT_WIDTHS;
    private int[] _corners = DEFAULT_CORNERS;
    private Color[] _colors = DEFAULT_COLORS;
    private String[] _styles = DEFAULT_STYLES;
    private String _caption = null;
    private int _captionJustification = 0;
    /**
     * 3 is the top-on-border caption position used by adjustInsetsForBorderTitle and paint; 0 is
     * the justification value that keeps textX at 10 in paint.
     */
    private int _captionPosition = 3;

    private NPanel _component;

    //////////////////
    // Constructor ///
    //////////////////

    /**
     * Constructor.
     * 
     * @param c
     *            The component for which the border is being created.
     */
    public NBorder(NPanel c) {
        _component = c;
    }//NBorder

    //////////////////
    // Getter/Setters
    //////////////////

    /**
     * set the border margins
     * 
     * @param margin
     *            the margins
     */
    public void setMargins(int[] margin) {
        // Change detection compares elements, so passing a new array with the same values skips
        // revalidate and repaint, while a mutated shared array looks unchanged.
        int[] old = _margins;
        _margins = margin;
        if (!equal(old, _margins)) {
            // Margins change the insets, so layout must be redone before painting.
            _component.revalidate();
            _component.repaint();
        }//if
    }//setMargins()

    /** @return the margins of the border */
    public int[] getMargins() {
        return _margins;
    }

    /** set the border widths */
    public void setWidths(int[] widths) {
        int[] old = _widths;
        _widths = widths;
        if (!equal(old, _widths)) {
            _component.revalidate();
            _component.repaint();
        }//if
    }//setWidths()

    /** @return the edge widths of the border */
    public int[] getWidths() {
        return _widths;
    }//getWidths

    /** set the border colors */
    public void setColors(Color[] colors) {
        Color[] old = _colors;
        _colors = colors;
        // Colors and styles do not affect insets, so only a repaint is needed.
        if (!equal(old, colors)) {
            _component.repaint();
        }//if
    }//setColors()

    /** @return the edge colors of the border */
    public Color[] getColors() {
        return _colors;
    }//getColors()

    /** set the border styles */
    public void setStyles(String[] styles) {
        String[] old = _styles;
        _styles = styles;
        if (!equal(old, _styles)) {
            _component.repaint();
        }//if
    }//setStyles()

    /** @return the edge styles of the border */
    public String[] getStyles() {
        return _styles;
    }//getStyles()

    /**
     * sets the corner widths
     */
    public void setCorners(int[] corners) {
        int[] old = _corners;
        _corners = corners;
        // Corners are drawn inside the existing widths, so no revalidate is needed.
        if (!equal(old, _corners)) {
            _component.repaint();
        }//if
    }//setCorners()

    /** @return the corner widths of the border */
    public int[] getCorners() {
        return _corners;
    }//getCorners()

    /** @return the border caption */
    public String getCaption() {
        return _caption;
    }//getCaption

    /** Sets the border caption. */
    public void setCaption(String s) {
        // No equality check here, so every call revalidates and repaints even when the caption is
        // unchanged.
        _caption = s;
        _component.revalidate();
        _component.repaint();
    }//setCaption

    /** Sets the border title justification. */
    public void setCaptionJustification(int i) {
        // Justification only moves the drawn text, so it repaints without revalidate.
        _captionJustification = i;
        _component.repaint();
    }//setCaptionJustification(int)

    /** @return the title justification */
    public int getCaptionJustification() {
        return _captionJustification;
    }//getCaptionJustification()

    /** Sets the border caption position. */
    public void setCaptionPosition(int i) {
        // Position changes how adjustInsetsForBorderTitle grows the insets, yet only a repaint is
        // issued here.
        _captionPosition = i;
        _component.repaint();
    }//setCaptionPosition

    /** @return the title position */
    public int getCaptionPosition() {
        return _captionPosition;
    }

    /** Adjusts the insets for the height of the border's title, if any. */
    private void adjustInsetsForBorderTitle(Insets i) {
        // Without a caption, font, Graphics or metrics the insets keep only widths plus margins.
        if (_caption == null || _caption.equals("")) {
            return;
        }//if

        Font f = getCaptionFont();
        if (f == null) {
            return;
        }//if

        Graphics g = _component.getGraphics();
        if (g == null) {
            return;
        }//if

        FontMetrics fm = g.getFontMetrics(f);
        if (fm == null) {
            return;
        }//if

        int titlePosition = getCaptionPosition();
        int textAscent = fm.getAscent();
        int textDescent = fm.getDescent();
        int[] margin = getMargins();
        int[] border = getWidths();
        int textHeight = textAscent + textDescent;

        // Position 3 replaces the top inset, so a 14-pixel caption over a 2-pixel border with 4
        // margin gives top 14+4=18.
        if (titlePosition == 3) {
            //Title on top if possible

            i.top = Math.max(border[Style.top], textHeight)
                + margin[Style.top];
        }// if
        else if ((titlePosition == 1)
            || (titlePosition == 5)) {
            //Title floated, but border not drawn

            i.top += textHeight;
        }// if
        else if (titlePosition == 4) {
            //Title on bottom if possible

            i.bottom = Math.max(border[Style.bottom], textHeight)
                + margin[Style.bottom];
        }// if
        else {
            //Title below bottom border

            i.bottom += textHeight;
        }// else
    }//adjustInsetsForBorderTitle

    /** Creates the appropriate Insets from the given border. */
    public Insets getInsets() {
        // Each edge inset is that edge's width plus its margin before any caption space is added.
        int[] borderWidths = getWidths();
        int[] margins = getMargins();
        Insets insets = new Insets(borderWidths[Style.top]
            + margins[Style.top], borderWidths[Style.left]
            + margins[Style.left], borderWidths[Style.bottom]
            + margins[Style.bottom], borderWidths[Style.right]
            + margins[Style.right]);
        adjustInsetsForBorderTitle(insets);
        return insets;
    }//getInsets

    /** Paints the border. */
    public void paint(Graphics g) {
        // calculate coordinates
        int top = 0;
        Dimension d = _component.getSize();
        int w = d.width;
        int h = d.height;
        String title = "";
        int textAscent = 0;
        int textDescent = 0;
        int textWidth = 0;
        int textX = 10;
        int textY = 0;
        // Defaults apply when there is no caption; justification 2 puts the text at the right.
        int titlePosition = 3;
        int titleJustification = 2;
        int[] widths = getWidths();
        String[] styles = getStyles();
        Color bgColor = _component.getBackground();
        // With the default color array the border paints in the component background, so it stays
        // invisible until colors are set.
        Color[] colors = { bgColor, bgColor, bgColor, bgColor };

        title = getCaption();
        if (title != null && !title.trim().equals("")) {
            titlePosition = getCaptionPosition();
            titleJustification = getCaptionJustification();
        }//if

        // Identity comparison: only a different array object switches away from the background
        // color, even if it holds black.
        if (getColors() != DEFAULT_COLORS) {
            colors = getColors();
        }//if

        Font font = getCaptionFont();
        if (title == null || title.trim().equals("") || font == null) {
            //Title must exist and both title and font must be not null
            //to position title correctly
        }// if
        else {
            FontMetrics FM = g.getFontMetrics(font);
            if (FM == null) {
                //none available
            }//if
            else {
                textAscent = FM.getAscent();
                textDescent = FM.getDescent();
                textWidth = FM.stringWidth(title);
                textY = textAscent;

                // calculate positions
                if (titlePosition == 3) {
                    // Position 3 lowers the top edge to the middle of the text so the caption sits
                    // across the line; a 12+4 text gives top 8.
                    top = (textAscent + textDescent) / 2;
                }// if
                else if (titlePosition == 1) {
                    // Position 1 moves the top edge fully below the caption.
                    top = textAscent + textDescent;
                }// if
                else if (titlePosition == 5) {
                    // Position 5 draws the caption inside the top border width without moving the
                    // edge.
                    textY = textAscent + widths[Style.top];
                }// else if
                else if (titlePosition == 4) {
                    textY = h - textDescent;
                    // Positions 4 and 6 shrink the drawing height the same way top is moved for 3
                    // and 1.
                    h -= (textDescent + textAscent) / 2;
                }// else if
                else if (titlePosition == 6) {
                    textY = h - textDescent;
                    h -= textAscent + textDescent;
                }// else if
                else if (titlePosition == 2) {
                    textY = h - textDescent - widths[Style.bottom];
                }// else if

                // calculate justification
                if (titleJustification == 2) {
                    // Right justification leaves a 10-pixel gap, matching the default left textX
                    // of 10.
                    textX = w - textWidth - 10;
                }// if
                else if (titleJustification == 1) {
                    textX = (w - textWidth) / 2;
                }// else if
            }//else
        }//else

        // for each edge, paint left half if corner is being drawn
        int[] corners = getCorners();
        // Corners are diagonal lines cutting each corner; each edge's middle segment below is
        // shortened by the neighbouring corner sizes.
        if (corners[Style.top] > 0) {
            g.setColor(colors[Style.top] == null ? bgColor
                : colors[Style.top]);
            NPanel.drawBorderLine(g, w - corners[Style.top] - 1, top,
                w - 1, top + corners[Style.top], widths[Style.top],
                styles[Style.top]);

        }//if
        if (corners[Style.right] > 0) {
            g.setColor(colors[Style.right] == null ? bgColor
                : colors[Style.right]);
            NPanel.drawBorderLine(g, w - 1, h - 1 - corners[Style.right],
                w - 1 - corners[Style.right], h - 1, widths[Style.right],
                styles[Style.right]);
        }//if
        if (corners[Style.bottom] > 0) {
            g.setColor(colors[Style.bottom] == null ? bgColor
                : colors[Style.bottom]);
            NPanel.drawBorderLine(g, corners[Style.bottom], h - 1, 0,
                h - 1 - corners[Style.bottom], widths[Style.bottom],
                styles[Style.bottom]);
        }//if
        if (corners[Style.left] > 0) {
            g.setColor(colors[Style.left] == null ? bgColor
                : colors[Style.left]);
            NPanel.drawBorderLine(g, 0, top + corners[Style.left],
                corners[Style.left], top, widths[Style.left],
                styles[Style.left]);
        }//if

        //styles (solid, groove, ridge, outset, inset) must be drawn offset against
        //the border widths (groove and ridge extend beneath the next border
        //line and subsequently draws multiple lines in the direction perpendicular
        //to the edge being drawn)

        // for each edge, paint middle of edge
        g.setColor(colors[Style.top] == null ? bgColor : colors[Style.top]);
        NPanel.drawBorderLine(g, corners[Style.left], top, w
            - corners[Style.top] - 1, top, widths[Style.top],
            styles[Style.top]);
        g.setColor(colors[Style.right] == null ? bgColor : colors[Style.right]);
        NPanel.drawBorderLine(g, w - 1, top + corners[Style.top], w - 1,
            h - corners[Style.right] - 1, widths[Style.right],
            styles[Style.right]);
        g.setColor(colors[Style.bottom] == null ? bgColor
            : colors[Style.bottom]);
        NPanel.drawBorderLine(g, w - corners[Style.right] - 1, h - 1,
            corners[Style.bottom], h - 1, widths[Style.bottom],
            styles[Style.bottom]);
        g.setColor(colors[Style.left] == null ? bgColor : colors[Style.left]);

        // A groove left edge stops one pixel higher than other styles.
        if (styles[Style.left] != null && styles[Style.left].equals("groove")) {
            // Kludge to make things look pretty
            NPanel.drawBorderLine(g, 0, h - corners[Style.bottom] - 2, 0, top
                + corners[Style.left], widths[Style.left], styles[Style.left]);
        }
        else {
            NPanel.drawBorderLine(g, 0, h - corners[Style.bottom] - 1, 0, top
                + corners[Style.left], widths[Style.left], styles[Style.left]);
        }//else

        // Unlike the earlier check, this one does not trim, so a blank caption still reaches
        // drawString.
        if (title != null && !title.equals("")) {
            // clear background
            if ((titlePosition == 3)
                || (titlePosition == 4)) {
                g.setColor(_component.getBackground());
                g.fillRect(textX - 3, textY - textAscent, textWidth + 6,
                    textAscent + textDescent);
            }// if

            // draw title
            g.setColor(getCaptionColor());
            if (font != null)
                g.setFont(font);

            // Antialiasing is turned off again after the text so the later drawing on this
            // Graphics is not affected.
            boolean shouldAA = false;
            if (NPanel.canAntiAlias(g))
            {
                shouldAA = _component.getFontAntiAlias();
            }
            if (shouldAA)
            {
                NPanel.setAntiAlias(g, true);
            }
            g.drawString(title, textX, textY);
            if (_captionTextDecoration == 1)
                g.drawLine(textX, textY - textAscent / 3, textX + textWidth, textY - textAscent / 3);
            else if (_captionTextDecoration == 2)
                g.drawLine(textX, textY - textAscent, textX + textWidth, textY - textAscent);
            else if (_captionTextDecoration == 3)
                g.drawLine(textX, textY + 1, textX + textWidth, textY + 1);
            if (shouldAA)
            {
                NPanel.setAntiAlias(g, false);
            }
        }//if
    }//paint()

    /** returns true if both arrays contain the same elements */
    private boolean equal(Object[] a, Object[] b) {
        // Compares elements by identity, so equal but distinct Color or String objects count as
        // different.
        if (a == b) {
            return true;
        }// if
        else if (a == null || b == null) {
            return false;
        }// else if
        else if (a.length != b.length) {
            return false;
        }// else
        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) {
                return false;
            }//if
        }//for
        return true;
    }//equal()

    /** returns true if both arrays contain the same elements */
    private boolean equal(int[] a, int[] b) {
        if (a == b) {
            return true;
        }// if
        else if (a == null || b == null) {
            return false;
        }// else if
        else if (a.length != b.length) {
            return false;
        }// else
        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) {
                return false;
            }//if
        }//for
        return true;
    }//equal()

    // Caption text settings and drop shadow, set through the xal bridges.

    /** Default drop shadow color. */
    public static final Color DEFAULT_DROP_SHADOW_COLOR = Color.gray;

    private Color _captionColor = null;
    private String _captionFontFamily = null;
    private int _captionFontWeight = -1;
    private int _captionFontItalic = -1;
    private int _captionFontSize = -1;
    private int _captionTextDecoration = -1;
    private boolean _allowDisabledCaption = false;
    private int _shadowOffset = 0;
    private Color _shadowColor = DEFAULT_DROP_SHADOW_COLOR;

    public void setCaptionColor(Color c) {
        _captionColor = c;
        _component.repaint();
    }

    public void setCaptionFontFamily(String family) {
        _captionFontFamily = family;
        _component.revalidate();
        _component.repaint();
    }

    /** 1 = bold, 0 = normal, -1 = the component's. */
    public void setCaptionFontWeight(int weight) {
        _captionFontWeight = weight;
        _component.revalidate();
        _component.repaint();
    }

    /** 1 = italic, 0 = normal, -1 = the component's. */
    public void setCaptionFontItalic(int italic) {
        _captionFontItalic = italic;
        _component.revalidate();
        _component.repaint();
    }

    public void setCaptionFontSize(int size) {
        _captionFontSize = size;
        _component.revalidate();
        _component.repaint();
    }

    /** 0 = none, 1 = line-through, 2 = overline, 3 = underline, -1 = none. */
    public void setCaptionTextDecoration(int decoration) {
        _captionTextDecoration = decoration;
        _component.repaint();
    }

    /** When true the caption of a disabled component keeps its color instead of turning gray. */
    public void setAllowDisabledCaption(boolean allow) {
        _allowDisabledCaption = allow;
        _component.repaint();
    }

    public void setShadowOffset(int offset) {
        _shadowOffset = offset;
        _component.repaint();
    }

    public int getShadowOffset() {
        return _shadowOffset;
    }

    public void setShadowColor(Color c) {
        _shadowColor = c;
        _component.repaint();
    }

    public Color getShadowColor() {
        return _shadowColor;
    }

    /** The component's font with the caption settings applied. */
    private Font getCaptionFont() {
        Font f = _component.getFont();
        if (f == null)
            return null;
        int style = f.getStyle();
        if (_captionFontWeight == 1) style |= Font.BOLD;
        else if (_captionFontWeight == 0) style &= ~Font.BOLD;
        if (_captionFontItalic == 1) style |= Font.ITALIC;
        else if (_captionFontItalic == 0) style &= ~Font.ITALIC;
        return new Font(_captionFontFamily != null ? _captionFontFamily : f.getName(), style,
            _captionFontSize > 0 ? _captionFontSize : f.getSize());
    }

    private Color getCaptionColor() {
        if (!_component.isEnabled() && !_allowDisabledCaption)
            return Color.gray;
        return _captionColor != null ? _captionColor : _component.getForeground();
    }

}//NBorder
