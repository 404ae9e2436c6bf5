/*
 * Opens a location in a named browser target, optionally positioned and sized.
 */
package com.obnonor.client.netservice.impl;

public interface BrowserHandler {
	
	public void openBrowser(String location, String target);
	
	public void openBrowser(String location, String target, int x, int y, int height, int width);

}
