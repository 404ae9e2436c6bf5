package com.obnonor.xml.xpath;

import com.obnonor.xml.Element;

/**
 * This class represents an XML attribute.   This is not thread safe.
 */
public class Attribute 
{
  /**
   * The <code>Element</code> that is the parent of this attribute.
   */
  private Element _parent = null;

  /**
   * The name of this attribute.
   */
  private String _name    = null;

  /**
   * The value of this attribute.
   */
  private String _value   = null;

  /**
   * Constructs a new <code>Attribute</code> with all data.
   * @param parent The <code>Element</code> that is the parent of this
   * attribute.
   * @param name The name of this attribute.
   * @param value The value of this attribute. 
   */
  public Attribute (final Element parent, final String name, final String value) {
    _parent = parent;
    _name   = name;
    _value  = value;
  }

  /**
   * Returns the parent <code>Element</code> that this attribute belongs to.
   * @return given parent <code>Element</code>
   */
  public Element getParent() {
    return _parent;
  }

  /**
   * Returns the name of this attribute
   * @return given name of this Attribute
   */
  public String getName() {
    return _name;
  }

  /**
   * Returns the value of this <code>Attribute</code>.
   * @return given value of this <code>Attribute</code>
   */
  public String getValue() {
    return _value;
  }

  /**
   * Compares this object to the specified object.  The result is
   * <code>true</code> if the argument is not <code>null</code>,
   * and is an <code>Attribute</code> object that represents the
   * same parent, name, and value as this object.
   * @param obj Object to compare to.
   * @return Flag indicating equality.
   */
  public boolean equals (final Object obj) {
    // The instanceof test already rejects null, so the explicit null check only makes the rule
    // plain.
    if ((obj == null) || !(obj instanceof Attribute))
      return false;
    final Attribute att = (Attribute)obj;
    // Each field is compared null-safely, so two attributes with null parent, name and value are
    // equal.
    return (((att._parent == null) ? (_parent == null) : att._parent.equals(_parent)) &&
            ((att._name == null) ? (_name == null) : att._name.equals(_name)) &&
            ((att._value == null) ? (_value == null) : att._value.equals(_value)));
  }

  /**
   * The hashcode of an <code>Attribute</code> is the hash code of the name of this attribute 
   * plus the hash code of its value.  
   * @return hashcode for this <code>Attribute</code>
   * @see java.lang.Object#equals(java.lang.Object)
   */
  public int hashCode() {
    // The parent is left out of the hash, which stays consistent with equals since equal
    // attributes have equal names and values; a null name or value throws NullPointerException
    // here even though equals accepts nulls.
    return _name.hashCode() + _value.hashCode();
  }

  /**
   * Returns a String representation of this <code>Attribute</code>.
   * @return given value
   */
  public String toString() {
    StringBuffer buff = new StringBuffer("Attribute: ");
    // A null parent prints as "null" instead of failing on getLocalName.
    buff.append("<")
        .append((_parent == null) ? "null" : _parent.getLocalName())
        .append(" ")
        .append(_name).append("=\"").append(_value).append("\"")
        .append(" />");
    return buff.toString();
  }

}
