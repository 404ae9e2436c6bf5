package com.obnonor.client.component;

// This is a sort of sock-puppet listener interface which allows UI client components to send changes
// in AccessibleContext states and properties to a bridge component which handles the population of accesiblity information 
// onto the server side UI component peer in the DOM so that Assistive Technology listeners can retrieve it

public interface NAccessibleComponentListener
{

  // <!-- Sock puppet properties -->
  public void setAccessibleName(String name);
  public void setAccessibleDescription(String description);  

  // <!-- Sock puppet events -->
  public void fireVisibleDataChange(Object oldValue, Object newValue);
  /**
   * Passes a group of change events gathered under one cache line, instead of firing them one by
   * one.
   */
  public void fireCachedVisibleDataChange(String cacheLine, Object cachedChangeEvents);
  public void fireAccessibleStateChange(Object sourcePeer, Object changeEvent);
  public void fireVisibleStateChange(boolean visible);
  public void fireBusyStateChange(boolean busy);
  public void fireTreeTableSelectionChange();
  public void fireFocusStateChange(boolean focused);
  public void fireValueChange(Object rowValue, Object columnValue);
}
