package com.obnonor.server.util;

import com.obnonor.util.Base64;
import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;
import com.obnonor.util.XmlSerializable;
import com.obnonor.xml.Document;
import com.obnonor.xml.Element;
import com.obnonor.xml.ParserException;
import com.obnonor.xml.ParserFactory;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * A utility that wraps a Set in XML, so that it can be serialized
 * and transmitted across the wire.
 */
public class SetXmlWrapper
  implements XmlSerializable, EncodingConstants
{
  private static Log s_log = LogFactory.getLog("Utils");

  private Set _set = null;

  /**
   * Constructor.
   *
   * @param xml the XML.
   * @throws com.obnonor.xml.ParserException if there is an error parsing the
   * XML document.
   */
  public SetXmlWrapper(String xml) throws ParserException
  {
    fromXml(xml);
  }
  
  /**
   * Constructor.
   *
   * @param set the Set to wrap.
   */
  public SetXmlWrapper(Set set)
  {
    _set = set;
  }
  
  /**
   * Retrieve the wrapped Set.
   * 
   * @return the wrapped Set.
   */
  public Set getSet()
  {
    return _set;
  }

  /**
   * Retrieve the object's XML representation.
   *
   * @return the XML representation.
   */
  public String toXml()
  {
    StringBuffer b = new StringBuffer("<set>");
    byte[] buf = null;

    try
    {
      // An empty set is written as "<set></set>" with no text child. fromXml turns a missing text
      // child back into a new empty HashSet, so the round trip keeps emptiness.
      if (getSet().size() != 0)   // for empty <set> case, don't encode
      {
        buf = ObjectUtils.objectToByteBuffer(getSet());

        byte[] encodedValue = Base64.encode(buf);
        // Base64 output is ASCII, so reading it as UTF-8 loses nothing. fromXml reverses this with
        // getBytes("UTF-8").
        String encodedStr = new String(encodedValue, "UTF-8");
        b.append("<![CDATA[").append(encodedStr).append("]]>");
      }
      b.append("</set>");
    }
    catch (IOException e)
    {
      s_log.exception(e);
    }
    catch (ClassNotFoundException e)
    {
      s_log.exception(e);
    }

    return b.toString();
  }

  /**
   * Deserialize an object from the provided XML data.
   *
   * @param xml the XML data.
   * @throws com.obnonor.xml.ParserException if there is an error parsing the
   * XML data.
   */
  public void fromXml(String xml) throws ParserException
  {
    try
    {
      Document eventDoc = ParserFactory.getParser().parseXml(xml);
      Element root = eventDoc.getRootElement();

      // Decode the Set object
      String encodedSet = root.getFirstTextChild();
      if(encodedSet != null)
      {
        byte[] encoded = encodedSet.getBytes("UTF-8");
        byte[] decoded = Base64.decode(encoded);
        // The decoded object must be a Set. Anything else throws ClassCastException, which is not
        // caught here.
        _set = (Set) ObjectUtils.objectFromByteBuffer(decoded);
      }
      else
      {
        _set = new HashSet();
      }

    }
    catch (IOException e)
    {
      // On a caught failure _set keeps its previous value, which is still null when called from
      // the String constructor.
      s_log.exception(e);
    }
    catch (ClassNotFoundException e)
    {
      s_log.exception(e);
    }
  }

  /**
   * Returns the wrapped Set's string representation.
   *
   * @return the string representation of the object.
   */
  public String toString()
  {
    return _set.toString();
  }
}
