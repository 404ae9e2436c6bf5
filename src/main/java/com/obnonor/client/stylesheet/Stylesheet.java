/*
 * Parses stylesheet XML into Style objects and indexes each style under every class name and tag
 * name it declares, all in one table, so lookups by either kind of key go through getStyles.
 * parseStyleSheet walks the root's children, adding each parsed style and keeping the defs
 * element, and creates the sheet only once one of these turns up. Two sheets are equal when their
 * uris are equal.
 */
package com.obnonor.client.stylesheet;

import com.obnonor.xml.Document;
import com.obnonor.xml.Element;
import com.obnonor.xml.ParserException;
import com.obnonor.xml.ParserFactory;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A parsed stylesheet, indexing its styles by class and tag name.
 */
public class Stylesheet {
	
	
	private String      _uri                = null;
    private Element     _definitionsBlock   = null;
    public Element getDefinitionsBlock() {
		return _definitionsBlock;
	}

	public String getUri() {
		return _uri;
	}

	public Stylesheet(String uri){
        _uri = uri;
    }
    
	public boolean equals(Object s2) {
		if(s2 instanceof Stylesheet) {
			return _uri.equals(((Stylesheet)s2)._uri);
		}
		else 
			return super.equals(s2);
	}
    
    /**
     * Maps a name to its styles in insertion order; class and tag names share this table, so a
     * class and a tag spelled alike return one merged list.
     */
    Hashtable stringToStyle = new Hashtable(100);
    protected Vector styles = new Vector(); 
    /**
     * A style is appended once per name it lists, so a class that also appears among its tags puts
     * it in that list twice.
     */
    public void addStyle(Style s) {
    	styles.addElement(s);
    	Vector v = s.getClasses();
    	for(int i = 0; v!=null && i < v.size(); i++) {
    		String index = (String)v.elementAt(i);
    		Vector oldList = (Vector)stringToStyle.get(index);
    		if(oldList == null)
    		        oldList = new Vector();
    		oldList.addElement(s);
    		stringToStyle.put(index, oldList);
    	}
    	v = s.getTags();
    	for(int i = 0; v!=null && i < v.size(); i++) {
    		String index = (String)v.elementAt(i);
    		Vector oldList = (Vector)stringToStyle.get(index);
    		if(oldList == null)
		        oldList = new Vector();
    		oldList.addElement(s);
    		stringToStyle.put(index, oldList);
    	}
    	
    }

	/**
	 * Shared by every lookup that finds nothing, so callers must not add to a returned Vector.
	 */
	private static Vector emptyVector = new Vector(); 
    public Vector getStyles(String s) {
    	Vector v = (Vector)stringToStyle.get(s);
    	if(v == null)   	
    		return emptyVector;
    	else 
    	    return v;
    }
	/**
	 * Concatenates the lists for each key in order, keeping repeats: keys [a, b] with a to [S1]
	 * and b to [S1, S2] give [S1, S1, S2]. No hits returns the shared empty Vector.
	 */
	public Vector getStyles(Vector v) {
		Vector retVal = emptyVector;
    	if(v == null)
    		return retVal;
    	for(int j=0; j < v.size(); j++)
    	{
		    Vector temp = (Vector)stringToStyle.get(v.elementAt(j));
		    if(temp != null) {
		    	if(retVal == emptyVector)
		    		retVal = new Vector();
		    	for(int i=0; i < temp.size(); i++)
		    		retVal.addElement(temp.elementAt(i));
		    }
    	}
	    return retVal;
	}
	public Vector getStyles() {
		return styles;
	}
	
    /**
     * Parses the specified xml stylesheet  and returns a stylesheet object.  
     * 
     * @param s         xml to parse specifying the new stylesheet
     * @param uri       name of the stylesheet
     * @return          a stylesheet object corresponding to the xml
     * @throws ParserException
     */
    public static Stylesheet parseStyleSheet(String s, String uri) throws ParserException{
    	Stylesheet sheet = null;
        Document d = ParserFactory.getParser().parseXml(s);
        Element el = d.getRootElement();
        // Returns null, not an empty sheet, when there is no root or it has no children.
        if(el == null)
        	return null;
        Vector v = el.getChildren();
        if(v == null || v.size()<=0) // handle case of no element
        	return null;
        for(int i = 0; i < v.size(); i++){
        	Element ele = (Element)v.elementAt(i);
        	if(ele!=null && ele.getLocalName().equals("style")) {
        		Style newStyle = Style.parseStyle(ele);
        		if(newStyle != null){
        			// Created lazily, so a document with no parseable style and no defs yields
        			// null.
        			if(sheet == null){           		
        				sheet = new Stylesheet(uri);
        			}
        		        sheet.addStyle(newStyle);
        		}
        	}
        	else if(ele.getLocalName().equals("defs")) {
        		if(sheet == null){           		
    				sheet = new Stylesheet(uri);
    			}
        		// With several defs elements, the last one wins.
        		sheet._definitionsBlock = ele;
        	}
        	
        }
        return sheet;
    }

}
