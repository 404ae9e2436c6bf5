package com.obnonor.client.stylesheet;

import java.util.Vector;

/**
 * Maintains a set of stylesheets.
 * 
 */
public class StylesheetSet {
	
	/**
	 * Order matters: later sheets come last in lookups, and a re-added sheet moves to the end.
	 */
	private Vector _styleSheets = new Vector();
	private Vector _listeners = new Vector();
	
	/**
	 * Add a StylesheetListener event listener.
	 * 
	 * @param l The listener.
	 */
	public void addStylesheetListener(StylesheetListener l) {
		// Duplicates are skipped, so each listener is told about each change once.
		if(_listeners.contains(l))
			return;
		else 
			_listeners.addElement(l);
	}
	
	/**
	 * Remove the specified listener.
	 * 
	 * @param l The listener to remove.
	 */
	public void removeStylesheetListener(StylesheetListener l) {
		_listeners.removeElement(l);
	}

	/** 
	 * Return the stylesheet at the specified index.
	 * 
	 * @param i index of stylesheet to retrieve.
	 * @return The stylesheet at the specified index.
	 */
	public Stylesheet getStylesheet(int i){
		return (Stylesheet)_styleSheets.elementAt(i);
	}
	
	/**
	 * Return the named stylesheet.
	 * 
	 * @param uri The name of the stylesheet.
	 * @return The stylesheet with the specified name.
	 */
	public Stylesheet getStylesheet(String uri){
		Stylesheet newSheet = new Stylesheet(uri);
		// Found through Stylesheet.equals, which compares uris, so a throwaway sheet with the same
		// uri works as the search key.
		int stylesheetIndex = _styleSheets.indexOf(newSheet);
		if(stylesheetIndex >= 0)
			return (Stylesheet)_styleSheets.elementAt(stylesheetIndex);
		else
			return null;
	}
	
	/**
	 * Return the number of stylesheets.
	 * 
	 * @return The number of stylesheets.
	 */
	public int getCount() {
		return _styleSheets.size();
	}
	
	/**
	 * Add a new stylesheet.
	 * 
	 * @param s The stylesheet to add.
	 */
	public void addStyleSheet(Stylesheet s)
	{
		//need to remove equal stylesheets..
		//ie , if uri's are the same.
		if(_styleSheets.contains(s))
			_styleSheets.removeElement(s);
		// Listeners are told after the add, so a sheet with the same uri is replaced, not doubled,
		// by the time they run.
		_styleSheets.addElement(s);
		for(int i = 0; i < _listeners.size(); i++)
			((StylesheetListener)_listeners.elementAt(i)).stylesheetAdded(s.getUri());
	}

	/**
	 * Remove the specified stylesheet.
	 * 
	 * @param s The stylesheet to remove.
	 */
	public void removeStyleSheet(Stylesheet s)
	{
		_styleSheets.removeElement(s);
		// Listeners are told even when the sheet was not in the set.
		for(int i = 0; i < _listeners.size(); i++)
			((StylesheetListener)_listeners.elementAt(i)).stylesheetRemoved(s.getUri());
	}
	
	/**
	 * Return the list of styles for the specified class.
	 * 
	 * @param className the name of the class to use for retrieving the styles.
	 * @return The list of styles associated with the specified class.
	 */
	public Vector getStylesForClassName(String className)
	{
		Stylesheet sheet;
		// Always a fresh vector, never null; empty when no sheet matches.
		Vector returnStyles = new Vector();
		for(int i = 0; i < _styleSheets.size(); i++){
			sheet = (Stylesheet)_styleSheets.elementAt(i);
			Vector styles = sheet.getStyles(className);
			for(int j = 0; j < styles.size(); j++)
				returnStyles.addElement(styles.elementAt(j));
		}
		return returnStyles;
	}
	
	/**
	 * Returns the list of styles for the specified tag/namespace combination.
	 * 
	 * @param tagName The tag name.
	 * @param nameSpace The namespace for the tag.
	 * @return The list of styles for the specified tag/namespace combination.
	 */
	public Vector getStylesForTagName(String tagName, String nameSpace)
	{
		// Tags are keyed as "namespace:tag"; for example tag "rect" in namespace "svg" looks up
		// "svg:rect".
		return getStylesForClassName(nameSpace == null ? tagName : nameSpace+":"+tagName);
	}
	
	/**
	 * Return the named attribute for a specific style class and tag.
	 * 
	 * @param state Current state of the component.
	 * @param attribute The name of the attribute to retrieve.
	 * @param tagName The tag to search for styles in.
	 * @param className If this is not null, the styles associated with this class are used first.
	 * @param nameSpace The name space.
	 * @return The attribute value for the specified class and tag, or null if none is found.
	 */
	public String getAttributeFor(Integer state, String attribute, String tagName, String className, String nameSpace)
	{
        // Class styles are searched before tag styles, and within each, earlier sheets and earlier
        // styles win.
        String styleObject = null;
        if (className != null)
		{
            Vector styles = getStylesForClassName(className);
			Style style;
			for(int i = 0; i < styles.size(); i++){
				style = (Style)styles.elementAt(i);
				styleObject = style.getAttribute(attribute, state);
				if(styleObject != null)
                  return styleObject;
			}
        }

		// A null tag ends the search with null even when a class was given and had no value.
		if(tagName != null)
		{
			Vector styles = getStylesForTagName(tagName, nameSpace);
			Style style;
			for(int i = 0; i < styles.size(); i++){
				style = (Style)styles.elementAt(i);
				styleObject = style.getAttribute(attribute, state);
				if(styleObject != null)
					return styleObject;
			}
			
			return null;
		}
		else
		{
			return null;
		}
	}
}
