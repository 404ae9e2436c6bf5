package com.obnonor.client.stylesheet;

/**
 * Implemented by objects that listen for a stylesheet being added or removed.
 */
public interface StylesheetListener{

	/**
	 * Indicates that a new stylesheet was added.
	 * 
	 * @param name The uri for the stylesheet that was added.
	 */
	public void stylesheetAdded(String name);

	/**
	 * Indicates that a stylesheet was removed.
	 * @param name The uri for the stylesheet that was removed.
	 */
	public void stylesheetRemoved(String name);
}
