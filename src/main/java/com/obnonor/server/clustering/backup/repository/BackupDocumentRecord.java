/*
 * Holds one backed-up document with its name, its owning session id and an event id, and converts
 * the record to and from XML. toXml puts the document's XML inside a CDATA section in doc,
 * followed by an optional doc-name, then sid and event-id, all under a document-record root.
 * fromXml reads those children back and parses the CDATA text into a new Document.
 */
package com.obnonor.server.clustering.backup.repository;

import com.obnonor.util.XmlSerializable;
import com.obnonor.util.XmlUtils;
import com.obnonor.xml.Document;
import com.obnonor.xml.Element;
import com.obnonor.xml.ParserException;
import com.obnonor.xml.ParserFactory;

import java.text.MessageFormat;

public class BackupDocumentRecord implements XmlSerializable {
  public final static String DOCUMENT_RECORD_TAG    = "document-record";
  private final static String DOCUMENT_TAG          = "doc";
  private final static String DOCUMENT_NAME_TAG     = "doc-name";
  private final static String SESSION_ID_TAG        = "sid";
  private final static String DOCUMENT_EVENT_ID_TAG = "event-id";

  /**
   * Static and shared by all records; MessageFormat is not thread-safe, so toXml formats only
   * while holding this object's monitor.
   */
  private final static MessageFormat ELEMENT_FORMAT   = new MessageFormat("<{0}>{1}</{0}>");

  private Document _document                   = null;
  private String _documentName                 = null;
  private String _sessionId                    = null;
  /**
   * -1 until set; stays -1 when parsed XML has no event-id element.
   */
  private long _eventId                        = -1;

  BackupDocumentRecord(String xml) throws ParserException {
    fromXml(xml);
  }

  public BackupDocumentRecord(Document document, String documentName, String sessionId, long eventId) {
    _sessionId                 = sessionId;
    _eventId                   = eventId;
    _document                  = document;
    _documentName              = documentName;
  }

  public String getSessionId() {
    return _sessionId;
  }

  public long getEventId() {
    return _eventId;
  }

  public Document getDocument() {
    return _document;
  }

  public String getDocumentName() {
    return _documentName;
  }

  public String toXml() {
    StringBuffer body      = new StringBuffer(500);

    // CDATA keeps the document markup as a single text node, which is why fromXml reads it with
    // getFirstTextChild and then parses it a second time.
    StringBuffer temp = new StringBuffer("<![CDATA[");
    temp.append(_document.toXml(false)).append("]]>");

    synchronized(ELEMENT_FORMAT){
      body.append(ELEMENT_FORMAT.format(new Object[]{DOCUMENT_TAG, temp}));
      // A null name leaves the element out entirely, and fromXml then leaves the name null. The
      // name passes through XmlUtils.encode, while the session id is written as it stands.
      if (_documentName != null) {
          body.append(ELEMENT_FORMAT.format(new Object[]{DOCUMENT_NAME_TAG, XmlUtils.encode(_documentName)}));
      }
      body.append(ELEMENT_FORMAT.format(new Object[]{SESSION_ID_TAG, _sessionId}));
      body.append(ELEMENT_FORMAT.format(new Object[]{DOCUMENT_EVENT_ID_TAG, String.valueOf(_eventId)}));
      return ELEMENT_FORMAT.format(new Object[]{DOCUMENT_RECORD_TAG, body.toString()});
    }

  }

  public void fromXml(String xml) throws ParserException {
    Document eventDoc    = ParserFactory.getParser().parseXml(xml);
    Element root         = eventDoc.getRootElement();
    int childCount       = root.getChildCount();
    Element el           = null;
    String localName     = null;
    for (int i = 0; i < childCount; i++) {
      el = (Element) root.getChildAt(i);
      localName   = el.getLocalName();
      if (localName.equals(DOCUMENT_TAG)) {
        String documentXml = el.getFirstTextChild();
        _document = (ParserFactory.getParser()).parseXml(documentXml);
      } else if (DOCUMENT_NAME_TAG.equals(localName)) {
        _documentName = el.getFirstTextChild();
      } else if (DOCUMENT_EVENT_ID_TAG.equals(localName)) {
        // Long.valueOf throws NumberFormatException on text that is not a number.
        _eventId = Long.valueOf(el.getFirstTextChild()).longValue();
      } else if (SESSION_ID_TAG.equals(localName)) {
        _sessionId = el.getFirstTextChild();
      }
    }
  }

 void setEventId(long eventId) {
    _eventId = eventId;
 }


}
