package com.obnonor.client.bridges;

import java.awt.Point;
import java.awt.Rectangle;

/**
 * Implemented by cell bridges so callers can place things relative to a cell; both methods may
 * return null when the cell is not attached to a table.
 */
public interface CellHandler {
  /**
   * Gets the bounds of the cell handled by this CellHandler.
   */
  public Rectangle getCellBounds();
  
  /**
   * Gets the location of the cell handled by this CellHandler on the screen.
   */
  public Point getLocationOnScreen();
}
