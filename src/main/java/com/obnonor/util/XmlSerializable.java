/*
 * Lets an object write itself as XML text and rebuild itself from such text.
 */
package com.obnonor.util;

import com.obnonor.xml.ParserException;

public interface XmlSerializable
{
  String toXml();
  
  void fromXml(String xml) throws ParserException;
}
