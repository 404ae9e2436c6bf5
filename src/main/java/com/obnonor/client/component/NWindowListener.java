/*
 * Declares one callback for each of the eight NWindowEvent ids, so an implementer must supply all
 * eight, even the ones it ignores.
 */
package com.obnonor.client.component;

public interface NWindowListener
{
  public void windowClosing(NWindowEvent e);
  public void windowClosed(NWindowEvent e);
  public void windowMinimizing(NWindowEvent e);
  public void windowMinimized(NWindowEvent e);
  public void windowMaximizing(NWindowEvent e);
  public void windowMaximized(NWindowEvent e);
  public void windowRestoring(NWindowEvent e);
  public void windowRestored(NWindowEvent e);
}
