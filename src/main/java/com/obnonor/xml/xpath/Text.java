/*
 * Pairs a text string with its parent element and its index among that element's children, so text
 * can be handled as a node; equality and hashing use parent, index and text identity.
 */
package com.obnonor.xml.xpath;

import com.obnonor.xml.Element;

import java.util.Vector;

public class Text {

    private Element _parent = null;
    private String _text = null;
    private int _index = -1;

    public Text(Element parent, String text) {
        _parent = parent;
        _text = text;

        Vector children = parent.getChildren();

        // Matches by reference, not equals, and stops at the first hit; _index stays -1 when this
        // exact String object is not among the children.
        for (int i = 0; i < children.size() && _index == -1; i++) {
            if (_text == children.elementAt(i)) {
                _index = i;
            }
        }
    }

    public Text(Element parent, String text, int index) {
        _parent = parent;
        _text = text;
        _index = index;
    }

    public Element getParent() {
        return _parent;
    }

    public String getText() {
        return _text;
    }

    public int getIndex() {
        return _index;
    }

    public boolean equals(Object obj) {
        if (obj != null && obj instanceof Text) {
            Text other = (Text) obj;

            return ((other._parent == this._parent) && (other._index == this._index) &&
                   (other._text == this._text));
        }

        return false;
    }

    public int hashCode() {
        // Needs a non-null parent; equal objects share parent and index, so their hashes agree.
        return _parent.hashCode() + _index + 1;
    }

    public String toString() {
        StringBuffer buff = new StringBuffer("[TextNode: ");
        buff.append(_text).append("]");

        return buff.toString();
    }
}
