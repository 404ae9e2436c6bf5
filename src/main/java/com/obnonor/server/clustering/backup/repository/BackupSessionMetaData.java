package com.obnonor.server.clustering.backup.repository;

import com.obnonor.server.util.MapXmlWrapper;
import com.obnonor.util.XmlSerializable;
import com.obnonor.xml.Document;
import com.obnonor.xml.Element;
import com.obnonor.xml.ParserException;
import com.obnonor.xml.ParserFactory;

import java.text.MessageFormat;
import java.util.Map;

/**
 * This class is used to store supplemental meta data about a
 * BackupSession.
 * <p>
 * Used in BackupRepositoryManager#getBackupSessionMetaData()
 */
public class BackupSessionMetaData implements XmlSerializable {

    private static final String METADATA_TAG = "meta";
    private static final String ATTRIBUTE_MAP_TAG = "attr-map";
    private static final String DOCUMENT_MAP_TAG = "doc-map";

    /**
     * MessageFormat is not thread-safe, so every use of this shared instance must hold its lock.
     */
    private static final MessageFormat ELEMENT_FORMAT =
    new MessageFormat("<{0}>{1}</{0}>");

    //Map containing BackupSession attributes with their last event IDs
    private Map _attributeEventIdMap = null;
    //Map containing BackupDocument names with their last event IDs
    private Map _documentEventIdMap = null;


    /**
     * Constructs this object from an XML string
     */
    public BackupSessionMetaData(String xml) throws ParserException {
        fromXml(xml);
    }

    /**
     * Constructs this object using the specified session components.
     * @param attrEventIdMap Map of BackupSession attributes with their last event IDs.
     * @param documentEventIdMap Map of BackupDocument names with their last event IDs.
     */
    public BackupSessionMetaData(Map attrEventIdMap, Map documentEventIdMap) {
        _attributeEventIdMap = attrEventIdMap;
        _documentEventIdMap = documentEventIdMap;
    }

    /**
     * Override from XmlSerializable
     */
    public String toXml() {
        StringBuffer body = null;
        //Since this method can be called by many threads, perform sync manually
        synchronized (ELEMENT_FORMAT) {
            //XmlWrap the attribute and document maps
            body = new StringBuffer(
                ELEMENT_FORMAT.format(
                    new Object[] {ATTRIBUTE_MAP_TAG,
                                  (new MapXmlWrapper(_attributeEventIdMap).toXml())}));
            // The document map is appended after the attribute map. fromXml matches children by
            // tag, not by position, so the order is not relied on there.
            body.append(
                        ELEMENT_FORMAT.format(
                            new Object[] {DOCUMENT_MAP_TAG,
                                          (new MapXmlWrapper(_documentEventIdMap).toXml())}));

            // With tags "meta", "attr-map" and "doc-map" this produces
            // <meta><attr-map>…</attr-map><doc-map>…</doc-map></meta>.
            return ELEMENT_FORMAT.format(new Object[] {METADATA_TAG, body});
        }
    }

    /**
     * Override from XmlSerializable
     */
    public void fromXml(String xml) throws ParserException {
        Document eventDoc = ParserFactory.getParser().parseXml(xml);
        Element root = eventDoc.getRootElement();
        Element el = null;
        String localName = null;

        //Process children
        int childCount = root.getChildCount();
        // Children with other tags are ignored. A map whose tag is missing leaves its field null.
        for (int i = 0; i < childCount; i++) {
            el = (Element) root.getChildAt(i);
            localName = el.getLocalName();
            if (localName.equals(ATTRIBUTE_MAP_TAG)) {
                // Only the first child of each map element is read. The element must have a child
                // that is an Element, or a cast or index error occurs.
                MapXmlWrapper wrapper =
                        new MapXmlWrapper(((Element) el.getChildAt(0)).toXml(false));
                _attributeEventIdMap = wrapper.getMap();
            } else if (localName.equals(DOCUMENT_MAP_TAG)) {
                MapXmlWrapper wrapper =
                        new MapXmlWrapper(((Element) el.getChildAt(0)).toXml(false));
                _documentEventIdMap = wrapper.getMap();
            }
        }
    }


    public Map getAttributeEventIdMap() {
        return _attributeEventIdMap;
    }

    public Map getDocumentEventIdMap() {
        return _documentEventIdMap;
    }

}
