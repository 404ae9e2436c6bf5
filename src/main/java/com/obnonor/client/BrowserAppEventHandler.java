package com.obnonor.client;

/**
 * The interface used for the window closed event 
 * in a browser-based application. 
 */
public interface BrowserAppEventHandler {

   /**
    * Called when the application window is closed.
    * This method should return either null or a string
    * that is to be displayed to the user, confirming 
    * they would like to close this window.
    * @return close message (or null)
    */
   public String getAppCloseMessage();
}
