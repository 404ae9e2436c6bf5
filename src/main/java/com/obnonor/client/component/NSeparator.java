/*
 * Draws a two-tone dividing line across an NPanel, either horizontal or vertical.
 * calculatePreferredSize keeps the separator thin across the line: it fills in only the dimensions
 * that have no explicit preferred size. paintComponent draws the line through the middle, taking
 * its base colour from getSeparatorColor.
 */
package com.obnonor.client.component;

import com.obnonor.client.ApplicationContext;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;

public class NSeparator extends NPanel
{
  /**
   * Any orientation value other than VERTICAL is handled as horizontal, both in sizing and in
   * painting.
   */
  public static final int HORIZONTAL = 100;
  public static final int VERTICAL   = 200;

  private int _orientation = HORIZONTAL;
  private Color _separatorColor;

  protected boolean preSizeSet = false;

  public NSeparator(ApplicationContext c, int orientation)
  {
    super(c);
    _orientation = orientation;
  }

  @Override
  public Dimension calculatePreferredSize(Dimension d)
  {
    Insets insets = this.getInsets();

    // For example, a horizontal separator with top and bottom insets of 1 gets height 1+1+2 = 4
    // and width 10.
    if (!isPreferredHeightSet())
    {
      if (_orientation == VERTICAL)
          d.height = 10;
      else
          d.height = insets.top + insets.bottom + 2;
    }

    if (!isPreferredWidthSet())
    {
      if (_orientation == VERTICAL)
          d.width = insets.left + insets.right + 2;
      else
          d.width = 10;
    }

    return d;
  }

  public void setSeparatorColor(Color c)
  {
    _separatorColor = c;
    repaint();
  }

  public Color getSeparatorColor()
  {
    // With no colour set, the separator follows the panel background.
    if (_separatorColor != null)
      return _separatorColor;

    return getBackground();
  }

  public void paintComponent(Graphics g)
  {
    Color color = getSeparatorColor();
    Insets insets = getInsets();

    if (_orientation == VERTICAL)
    {
        int h = getSize().height;
        int x = getSize().width / 2;

        // The first line sits one pixel before the midpoint and the second on it. Their colours
        // come from NPanel.adjustColor with offsets of -100 and +100.
        g.setColor(NPanel.adjustColor(color, -100, -100, -100));
        g.drawLine(x - 1, insets.top, x - 1, h - insets.bottom);

        g.setColor(NPanel.adjustColor(color, 100, 100, 100));
        g.drawLine(x, insets.top, x, h - insets.bottom);
    }

    else
    {
        int y = getSize().height / 2;
        int w = getSize().width;

        g.setColor(NPanel.adjustColor(color, -100, -100, -100));
        g.drawLine(insets.left, y - 1, w - insets.right, y - 1);

        g.setColor(NPanel.adjustColor(color, 100, 100, 100));
        g.drawLine(insets.left, y, w - insets.right, y);
    }
  }

  public int getOrientation()
  {
    return _orientation;
  }
}
