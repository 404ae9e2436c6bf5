/*
 * Describes a window change by an id, one of eight consecutive constants from a fixed base, and
 * carries a consumed flag that a listener can set to report back to the code that fired the event.
 */
package com.obnonor.client.component;

import java.awt.AWTEvent;

public class NWindowEvent
extends AWTEvent
{
  private static final int ID_START = 2156;

  private boolean _consumed = false;

  public static final int WINDOW_CLOSING = ID_START + 1;
  public static final int WINDOW_CLOSED = ID_START + 2;
  public static final int WINDOW_MINIMIZING = ID_START + 3;
  public static final int WINDOW_MINIMIZED = ID_START + 4;
  public static final int WINDOW_MAXIMIZING = ID_START + 5;
  public static final int WINDOW_MAXIMIZED = ID_START + 6;
  public static final int WINDOW_RESTORING = ID_START + 7;
  public static final int WINDOW_RESTORED = ID_START + 8;

  public NWindowEvent(
    NWindow sourceWindow,
    int eventId)
  {
    super(sourceWindow, eventId);
  }

  public boolean isConsumed()
  {
    return _consumed;
  }

  /**
   * Public, unlike the protected consume of AWTEvent, so any listener can set the flag; nothing
   * here ever clears it.
   */
  public void consume()
  {
    _consumed = true;
  }
}
