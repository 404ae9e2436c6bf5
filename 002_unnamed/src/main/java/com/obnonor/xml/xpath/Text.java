/*
 * Wraps a text child of an Element as an XPath text node, so that Step can match and position it
 * like other nodes. It keeps the parent, the string and the string's index among the parent's
 * children, and equality goes by all three.
 */
package com.obnonor.xml.xpath;

import com.obnonor.xml.Element;

import java.util.Vector;

public class Text {
	private Element _parent = null;
	private String _text = null;
	private int _index = -1;

	public Text(Element parent, String text){
		_parent = parent;
		_text = text;
		
		Vector vec = parent.getChildren();
		for (int i=0; i < vec.size() && _index == -1; i++){
			// Compares by reference rather than equals(): the index is that of the first child
			// that is this very String object, and stays -1 if none is.
			if (_text == vec.elementAt(i)) _index = i;
		}
	}
	
	public Text(Element parent, String text, int index){
		_parent = parent;
		_text = text;
		_index = index;
	}
	
	public Element getParent(){
		return _parent;
	}
	
	public String getText(){
		return _text;
	}

	public int getIndex(){
		return _index;
	}

	public boolean equals(Object obj){
		if (obj == null || !(obj instanceof Text)) return false;
		Text textObj = (Text)obj;
		return (textObj._parent == _parent && textObj._index == _index && textObj._text == _text);
	}
	
	public int hashCode(){
		return _parent.hashCode() + _index + 1;
	}
	
	public String toString(){
		return new StringBuffer("[TextNode: ").append(_text).append("]").toString();
	}
}
