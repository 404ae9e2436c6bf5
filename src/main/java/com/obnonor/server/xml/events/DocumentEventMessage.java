/*
 * Serializes one document registration event to XML and back so it can be sent between nodes. The
 * sender builds it from fields and calls toXml, which writes the event id, session id, document
 * name, event type, location and document markup as child elements of a "ds-evt-msg" root. The
 * receiver passes that text to the string constructor, which fills the same fields through
 * fromXml. The document markup is kept as a string and parsed into a Document only when
 * getDocument is first called.
 */
package com.obnonor.server.xml.events;

import com.obnonor.server.session.SessionConstants;
import com.obnonor.util.XmlSerializable;
import com.obnonor.util.XmlUtils;
import com.obnonor.xml.Document;
import com.obnonor.xml.Element;
import com.obnonor.xml.ParserException;
import com.obnonor.xml.ParserFactory;

import java.text.MessageFormat;

public class DocumentEventMessage implements XmlSerializable, SessionConstants
{
	public static final	String DOCUMENT_EVENT_MSG_TAG = "ds-evt-msg";
	private static final String SESSION_ID_TAG = "sid";
	private static final String DOCUMENT_NAME_TAG = "dsname";
	private static final String DOCUMENT_TAG = "ds";
	private static final String DOCUMENT_LOCATION_TAG = "loc";
	private static final String EVENT_ID_TAG = "ds-evt-id";
	private static final String EVENT_TYPE_TAG = "event-type";
	/**
	 * Wraps a value in an element named by the first argument, so ("sid", "s1") gives
	 * "<sid>s1</sid>". MessageFormat is not thread-safe, so toXml formats only while holding this
	 * shared instance's lock.
	 */
	private static final MessageFormat ELEMENT_FORMAT =
		new MessageFormat("<{0}>{1}</{0}>");

	/**
	 * Parsed from _documentXml on demand and cached by getDocument.
	 */
	private Document _document = null;
	private String _documentXml = null;
	private String _documentLocation = null;
	private String _documentName = null;
	private String _sessionId = null;
	private String _eventType = null;
	/**
	 * Stays -1 when the sender had no document.
	 */
	private long _eventId = -1;

	public DocumentEventMessage(String xml) throws ParserException
	{
		fromXml(xml);
	}

	public DocumentEventMessage(String documentName, String documentXml,
	                            String documentLocation, String sessionId,
	                            String eventType, long eventId)
	{
		_sessionId = sessionId;
		_eventId = eventId;
		_eventType = eventType;
		_documentXml = documentXml;
		_documentName = documentName;
		_documentLocation = documentLocation;
	}

	public String getDocumentLocation()
	{
		return _documentLocation;
	}

	public String getSessionId()
	{
		return _sessionId;
	}

	public long getEventId()
	{
		return _eventId;
	}

	public String getEventType()
	{
		return _eventType;
	}

	public Document getDocument()
	{
		if(_document != null)
		{
			return _document;
		}

		// A failed parse is logged and null is returned; _document stays null, so a later call
		// parses again.
		try
		{
			if(_documentXml != null)
			{
				_document = ParserFactory.getParser().parseXml(_documentXml);
			}
		}
		catch(ParserException e)
		{
			s_log.exception(e);
		}

		return _document;
	}

	public String getDocumentName()
	{
		return _documentName;
	}

	public String toXml()
	{
		final String xml;

		synchronized(ELEMENT_FORMAT)
		{
			StringBuffer body =
				new StringBuffer(
					ELEMENT_FORMAT.format(new Object[] { EVENT_ID_TAG, Long.toString(getEventId()) }));

			body.append(ELEMENT_FORMAT.format(new Object[] { SESSION_ID_TAG, escapeText(getSessionId()) }));
			body.append(ELEMENT_FORMAT.format(new Object[] { DOCUMENT_NAME_TAG, escapeText(_documentName) }));
			body.append(ELEMENT_FORMAT.format(new Object[] { EVENT_TYPE_TAG, escapeText(_eventType) }));
			body.append(ELEMENT_FORMAT.format(new Object[] { DOCUMENT_LOCATION_TAG, escapeText(_documentLocation) }));

			if(_documentXml == null)
			{
				body.append(ELEMENT_FORMAT.format(new Object[] { DOCUMENT_TAG, "" }));
			}
			else
			{
				// CDATA keeps the document markup from being parsed as part of the message; any
				// "]]>" in the XML is split across two sections.
				StringBuffer documentBuffer =
					new StringBuffer("<![CDATA[").append(_documentXml.replace("]]>", "]]]]><![CDATA[>")).append("]]>");

				// For document XML "a]]>b", the element body becomes
				// "<![CDATA[a]]]]><![CDATA[>b]]>", which a parser reads back as "a]]>b".
				body.append(ELEMENT_FORMAT.format(new Object[] { DOCUMENT_TAG, documentBuffer }));
			}

			xml = ELEMENT_FORMAT.format(new Object[] { DOCUMENT_EVENT_MSG_TAG, body });
		}

		return xml;
	}

	private static String escapeText(String text)
	{
		// MessageFormat writes a null argument as the text "null", so a null field is sent that
		// way.
		return text == null ? null : XmlUtils.encode(text);
	}

	public void fromXml(String xml) throws ParserException
	{
		Document eventDoc = ParserFactory.getParser().parseXml(xml);
		Element root = eventDoc.getRootElement();
		int childCount = root.getChildCount();

		// Children are matched by local name in any order; unknown names are skipped, and absent
		// ones leave the field at its default.
		for(int i = 0; i < childCount; ++i)
		{
			Element el = (Element)root.getChildAt(i);

			String localName = el.getLocalName();

			if(localName.equals(EVENT_ID_TAG))
			{
				// A non-numeric id makes Long.valueOf throw NumberFormatException, which is not a
				// ParserException.
				_eventId = Long.valueOf(el.getFirstTextChild());
			}
			else if(localName.equals(SESSION_ID_TAG))
			{
				_sessionId = el.getFirstTextChild();
			}
			else if(localName.equals(DOCUMENT_LOCATION_TAG))
			{
				_documentLocation = el.getFirstTextChild();
			}
			else if(localName.equals(DOCUMENT_NAME_TAG))
			{
				_documentName = el.getFirstTextChild();
			}
			else if(localName.equals(DOCUMENT_TAG))
			{
				_documentXml = el.getFirstTextChild();
			}
			else if(localName.equals(EVENT_TYPE_TAG))
			{
				_eventType = el.getFirstTextChild();
			}
		}
	}
}
