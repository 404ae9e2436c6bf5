/*
 * Paints a linear color gradient into a rectangle whose corners are cut off diagonally. Stops are
 * kept in the order they were added, not sorted. fillRect maps their offsets onto the pixel span
 * given by the x or y fractions. It paints the first color solid up to the first stop, then blends
 * line by line between each pair of neighbouring stops, then fills the rest. Every line goes
 * through drawLineWithCornersClipped, which trims it against the four corner sizes.
 */
package com.obnonor.client.component;

import java.awt.Color;
import java.awt.Graphics;
import java.util.Vector;

public class NGradient
{
  /**
   * Fractions of the width (x) or height (y) where the gradient axis starts and ends; the defaults
   * span the full width.
   */
  private double _x1 = 0.0;
  private double _x2 = 1.0;
  private double _y1 = 0.0;
  private double _y2 = 0.0;

  /**
   * Each stop takes two entries, a Double offset and then its Color, so stop n sits at indices 2n
   * and 2n+1.
   */
  private Vector   _stops;

  public NGradient() 
  { 
    _stops    = new Vector( 2 );
  }

  public void setX1 ( double d ) { _x1=d; }
  public void setX2 ( double d ) { _x2=d; }
  public void setY1 ( double d ) { _y1=d; }
  public void setY2 ( double d ) { _y2=d; }

  public Color getFirstColor () { if (getNumStops()<=0) return null; return getStopColor( 0 ); }
  public Color getLastColor  () { if (getNumStops()<=0) return null; return getStopColor( getNumStops()-1 ); }


  public void addStop     ( double offset, Color stopColor ) 
  {
    _stops.addElement(new Double(offset));
    _stops.addElement(stopColor);
  }

  private int    getNumStops   ( )          { return _stops.size()/2; }
  private double getStopOffset ( int stopNumber ) { return ((Double) _stops.elementAt(stopNumber*2)).doubleValue(); }
  private Color  getStopColor  ( int stopNumber ) { return ((Color) _stops.elementAt(stopNumber*2+1)); }


  public void fillRect(Graphics g, 
                   int x, int y, int w, int h)
  {
    fillRect(g, x, y, w, h, 0,0,0,0);
  }
  
  public void fillRect(Graphics g, 
                   int x, int y, int w, int h,
                   int topRightCorner, int bottomRightCorner, 
                   int bottomLeftCorner, int topLeftCorner)
  {
                    


	  // Drawing is done relative to the rectangle's origin, so corner limits match the coordinates.
	  g.translate(x, y);
	  int originX = x;
	  int originY = y;
	  x = 0;
	  y = 0;

	  boolean leftToRight = true;
	  double startPercentage =  _x1;
	  double endPercentage   = _x2;
	  // The start is the origin plus the fraction of the size, like the end.
	  int vectorStart = (int) (x + (startPercentage * w));
	  int vectorEnd = (int) (x + (endPercentage * w));

	  // The y fractions are used only when _y2 exceeds _y1; otherwise the x fractions decide.
	  if (_y2 > _y1)
	  {
		  leftToRight = false;
		  startPercentage = _y1;
		  endPercentage   = _y2;
		  vectorStart = (int)(y + (startPercentage * h));
		  vectorEnd = (int)(y + (endPercentage * h));
	  }

	  int vectorLength = vectorEnd - vectorStart;

	  // At least one stop is needed, since stop 0 is read without a check. Example: width 100, _x1
	  // 0, _x2 1, stops red at 0.25 and blue at 1.0 give solid red up to pixel 25, then a blend
	  // from 25 to 100.
	  Color startColor = getStopColor(0);
	  Color currentColor = startColor;
	  double stopOffset = getStopOffset(0);
	  int solidFillEnd = vectorStart + (int)(stopOffset * vectorLength);

	  g.setColor(currentColor);
	  if (leftToRight)
	  {
		  fillRectWithCornersClipped(g, x, y, solidFillEnd-x, h, topRightCorner, bottomRightCorner, bottomLeftCorner, topLeftCorner, w, h);
	  }
	  else
	  {
		  fillRectWithCornersClipped(g, x, y, w, solidFillEnd-y, topRightCorner, bottomRightCorner, bottomLeftCorner, topLeftCorner, w, h);
	  }

	  int currentPixelPosition = solidFillEnd;
	  for (int i = 1; i < getNumStops(); i++)
	  {
	      stopOffset = getStopOffset(i);
	      Color stopColor = getStopColor(i);
	      int nextPixelPosition = (int) (vectorStart + (vectorLength*stopOffset) );
	      // Each column or row from the previous stop to this one gets its own color. When two
	      // stops share a pixel, pixelSpan is 0 and that pixel takes this stop's color.
	      for (int j = currentPixelPosition; j <= nextPixelPosition; j++)
	      {
			  int pixelSpan = nextPixelPosition - currentPixelPosition;
			  double percentageSpan = pixelSpan == 0 ? 1.0 : (((double) j) -((double)currentPixelPosition)) / pixelSpan;
					  currentColor = getInterpolatedColor(startColor, stopColor, percentageSpan);
			  g.setColor(currentColor);

			  if (leftToRight)
			  {
				  drawLineWithCornersClipped(g, j, y, j, y+h, topRightCorner, bottomRightCorner, bottomLeftCorner, topLeftCorner, w, h);
			  }
			  else
			  {
				  drawLineWithCornersClipped(g, x, j,   x+w, j, topRightCorner, bottomRightCorner, bottomLeftCorner, topLeftCorner, w, h);
			  }
	      }

	      currentPixelPosition = nextPixelPosition;
		  startColor = stopColor;
	  }
	  
	  // The rest keeps the color last set on g; a blend that reaches its stop ends on that stop's
	  // exact color, because its final step uses 1.0.
	  if (leftToRight)
	  {
		  fillRectWithCornersClipped(g, currentPixelPosition, y, w-(currentPixelPosition-x), h, topRightCorner, bottomRightCorner, bottomLeftCorner, topLeftCorner, w,h);
	  }
	  else
	  {
		  fillRectWithCornersClipped(g, x, currentPixelPosition, w, h-(currentPixelPosition-y), topRightCorner, bottomRightCorner, bottomLeftCorner, topLeftCorner, w, h);
	  }
	  // Restores g to the caller's origin.
	  g.translate(-originX, -originY);
  }


  private void fillRectWithCornersClipped(Graphics g, int x, int y, int rw, int rh, int trCorner, int brCorner, int blCorner, int tlCorner, int w, int h)
  {
	  // Draws rw+1 vertical lines, columns x through x+rw inclusive.
	  for (int i = 0; i <= rw; i++)
	  {
		  drawLineWithCornersClipped(g, x+i, y,   x+i,y+rh, trCorner, brCorner, blCorner, tlCorner, w, h);
	  }
  }



  private void drawLineWithCornersClipped(Graphics g, int x, int y, int x2, int y2, int trCorner, int brCorner, int blCorner, int tlCorner, int w, int h)
  {
	  // w and h become the indices of the last column and row.
	  w--;
	  h--;

	  if (y == y2)
	  {
		  // Each corner is a 45-degree cut: with top-left size 4, the line at row 1 starts at x 3.
		  // The other tests mirror this from the other edges.
		  if (y < tlCorner)
			  x = Math.max(x, tlCorner - y);
		  if (y < trCorner)
			  x2 = Math.min(x2, w - (trCorner - y));
		  if (y > h-blCorner)
			  x  = Math.max(x,  blCorner - (h - y));
		  if (y > h-brCorner)
			  x2 = Math.min(x2, w - (brCorner - (h-y)));
	  }

	  else if (x == x2)
	  {
		  if (x < tlCorner)
			  y = Math.max(y, tlCorner - x);
		  if (x < blCorner)
			  y2 = Math.min(y2, h - (blCorner - x));
		  if (x > w-trCorner)
			  y  = Math.max(y,  trCorner - (w - x));
		  if (x > w-brCorner)
			  y2 = Math.min(y2, h - (brCorner - (w-x)));
	  }

	  // A line trimmed away entirely is skipped.
	  if (y2 < y || x2 < x)
		  return;

	  g.drawLine(x, y, x2, y2);
  }


  private Color getInterpolatedColor(Color startColor, Color endColor, double percentage)
  {

  	  // Linear blend per channel, truncated: red 200 to 100 at 0.25 gives 200*0.75+100*0.25 = 175.
  	  // Alpha is not carried.
  	  int newRed   = (int)( (startColor.getRed() * (1.0-percentage))   + (endColor.getRed() * percentage) );
  	  int newGreen = (int)( (startColor.getGreen() * (1.0-percentage)) + (endColor.getGreen() * percentage) );
  	  int newBlue  = (int)( (startColor.getBlue() * (1.0-percentage))  +(endColor.getBlue() * percentage) );

  	  return new Color(Math.min(newRed, 255), Math.min(newGreen, 255), Math.min(newBlue, 255));
  }





}
