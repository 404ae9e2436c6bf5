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
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

/**
* Wrapper to serialize a simple map The map must contains elements of String
* or a serializable class.
*/
public class MapXmlWrapper
implements XmlSerializable, EncodingConstants
{
	private static Log s_log = LogFactory.getLog("Utils");	
	
	public static final String MAP_TAG = "map";
	/**
	 * MessageFormat is not thread-safe, so this shared instance is only used while holding its own
	 * lock.
	 */
	private static final MessageFormat ELEMENT_FORMAT = new MessageFormat("<{0}>{1}</{0}>");

	
	private Map _map = null;

	
	public MapXmlWrapper(String xml) throws ParserException
	{
		fromXml(xml);
	}

	
	public MapXmlWrapper(Map map)
	{
		_map = map;
	}
	
	public Map getMap()
	{
		return _map;
	}
	
	/**
	 * Method toXml
	 * 
	 * @return The xml String version of the object.
	 */
	public String toXml()
	{
		StringBuffer body = new StringBuffer();
		byte[] buf = null;

		try
		{
			// An empty map writes an empty map element, which fromXml reads back as a new empty
			// HashMap. A null map throws NullPointerException here.
			if (getMap().size() != 0)
			{
				buf = ObjectUtils.objectToByteBuffer(getMap());

				byte[] encodedValue = Base64.encode(buf);
				String encodedStr = new String(encodedValue, "UTF-8");
				body.append("<![CDATA[").append(encodedStr).append("]]>");
			}

			synchronized(ELEMENT_FORMAT)
			{
				return ELEMENT_FORMAT.format(new Object[]{MAP_TAG, body});					
			}
		}
		catch (IOException e)
		{
			s_log.exception(e);
			// Returns null on failure, so callers must check the result.
			return null;
		}
		catch (ClassNotFoundException e)
		{
			s_log.exception(e);
			return null;
		}
	}

	/**
	 * Method fromXml
	 * 
	 * @param xml
	 *            The xml string containing an instance of the class.
	 */
	public void fromXml(String xml)  throws ParserException
	{
		try
		{
			Document eventDoc = ParserFactory.getParser().parseXml(xml);

			Element root = eventDoc.getRootElement();
		    // the serialized map is stored as CDATA text
            String encodedSet = root.getFirstTextChild();
    		if (encodedSet != null)
    		{
				byte[] encoded = encodedSet.getBytes("UTF-8");
				
				byte[] decoded = Base64.decode(encoded);
				// The result is whatever map type was serialised, not necessarily a HashMap.
				_map = (Map) ObjectUtils.objectFromByteBuffer(decoded);
    		}
    		else
    		{
				_map = new HashMap();
    		}
		}
		catch (IOException e)
		{
			// After a failure _map keeps its old value, which is null when called from the
			// constructor.
			s_log.exception(e);
		}
		catch (ClassNotFoundException e)
		{
			s_log.exception(e);
		}
	}

	
	public String toString()
	{
		// Throws NullPointerException when _map is null, for example after a failed fromXml in the
		// constructor.
		return _map.toString();
	}

}
