/*
 * A drop event for a user message with its topic; getContentType returns one of six CONTENT_TYPE
 * codes telling which getter, such as getElement or getString, matches the content.
 */
package com.obnonor.server.session.queues;

import com.obnonor.util.XmlSerializable;
import com.obnonor.xml.Document;
import com.obnonor.xml.Element;

import java.io.Serializable;

public interface UserMessageDropEvent extends DropEvent {
  
  String getTopic();
  
  short CONTENT_TYPE_ELEMENT  = 0;
  
  short CONTENT_TYPE_DOCUMENT = 1;
  
  short CONTENT_TYPE_SERIALIZABLE = 2;
  
  short CONTENT_TYPE_XML_SERIALIZABLE = 3;
  
  short CONTENT_TYPE_BYTE_ARRAY = 4;
  
  short CONTENT_TYPE_STRING = 5;
  
  short getContentType();
  
  Element getElement();
  
  Document getDocument();
  
  Serializable getSerializable();
  
  XmlSerializable getXmlSerializable();
  
  byte[] getByteArray();
  
  String getString();
}
