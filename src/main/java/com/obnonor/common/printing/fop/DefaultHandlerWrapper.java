/*
 * Passes SAX events through to a wrapped FOP DefaultHandler and, when a Writer is given, also
 * copies the elements, attributes and text it receives to that Writer as XML markup. Element and
 * character events are written first and then forwarded, so the copy follows the order in which
 * FOP sees them. A depth counter and two flags make sure FOP gets endDocument once: from
 * endElement when the root closes and no startDocument came, otherwise from endDocument. Write
 * errors are only logged, so they never stop the forwarding.
 */
package com.obnonor.common.printing.fop;

import com.obnonor.util.Log;
import com.obnonor.util.XmlUtils;

import java.io.Writer;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * DefaultHandlerWrapper class extends DefaultHandler, implements the functions mentioned below:
 * 1. forward the SAX events to the wrapped FOP handler
 * 2. write the received elements and text to the FO writer, if one is given
 *
 */

public class DefaultHandlerWrapper extends DefaultHandler {

    private DefaultHandler _fopHandler = null;
    /**
     * May be null; each write helper then returns at once and only forwarding happens.
     */
    private Writer _foWriter = null;
    /**
     * Receives the exceptions raised while writing to the FO writer.
     */
    private Log _log = null;

    // keep track of whether startDocument() is called
    private boolean _startDocumentIsCalled = false;

    // keep track of level of child elements
    private int _elementLevel = 0;

    // this flag makes sure FOP's endDocument() is only called one
    // time.
    private boolean _endDocumentIsCalledInEndElement = true;


    public DefaultHandlerWrapper(DefaultHandler fopHandler, Writer foWriter, Log log) {
        super();
        _fopHandler = fopHandler;
        _foWriter = foWriter;
        _log = log;
    }

    public InputSource resolveEntity(String publicId, String systemId) throws SAXException {
        try {
            // Any exception other than SAXException is wrapped in a SAXException, so the only
            // exception this method throws is SAXException.
            return _fopHandler.resolveEntity(publicId, systemId);
        } catch (Exception e) {
            if (e instanceof SAXException) {
                throw (SAXException) e;
            } else {
                throw new SAXException(e);
            }
        }
    }

    public void notationDecl(String name, String publicId, String systemId) throws SAXException {
        _fopHandler.notationDecl(name, publicId, systemId);
    }

    public void unparsedEntityDecl(String name, String publicId, String systemId, String notationName)
            throws SAXException {
        _fopHandler.unparsedEntityDecl(name, publicId, systemId, notationName);
    }

    public void setDocumentLocator(Locator locator) {
        _fopHandler.setDocumentLocator(locator);
    }

    /**
     * Recording this call tells endElement to leave endDocument to the parser's own endDocument
     * event.
     */
    public void startDocument() throws SAXException {
        _startDocumentIsCalled = true;
        _fopHandler.startDocument();
    }

    public void endDocument() throws SAXException {
        // The flag is false only after a root element started and endElement did not already end
        // the document. If no element was ever received, it keeps its initial true value and
        // nothing is forwarded.
        if (!_endDocumentIsCalledInEndElement) {
            _fopHandler.endDocument();
        }
    }

    public void startPrefixMapping(String prefix, String uri) throws SAXException {
        _fopHandler.startPrefixMapping(prefix, uri);
    }

    public void endPrefixMapping(String prefix) throws SAXException {
        _fopHandler.endPrefixMapping(prefix);
    }

    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        writeStartElement(localName, attributes);
        // Depth 0 means this is a root element, so its matching end must still be followed by
        // exactly one endDocument.
        if (_elementLevel == 0) {
            _endDocumentIsCalledInEndElement = false;
        }
        _elementLevel++;
        _fopHandler.startElement(uri, localName, qName, attributes);
    }

    public void endElement(String uri, String localName, String qName) throws SAXException {
        writeEndElement(localName);
        _elementLevel--;
        _fopHandler.endElement(uri, localName, qName);
        // For example, with no startDocument, the events start(a), start(b), end(b), end(a) take
        // the depth 1, 2, 1, 0, so FOP's endDocument is sent right after a closes.
        if (_elementLevel == 0 && !_startDocumentIsCalled) {
            // startDocument was never received, so end the document once
            // the root element has been processed
            _fopHandler.endDocument();
            _endDocumentIsCalledInEndElement = true;
        }
    }

    public void characters(char[] ch, int start, int length) throws SAXException {
        writeCharacters(ch, start, length);
        _fopHandler.characters(ch, start, length);
    }

    /**
     * Whitespace is forwarded but is not copied to the FO writer.
     */
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
        _fopHandler.ignorableWhitespace(ch, start, length);
    }

    public void processingInstruction(String target, String data) throws SAXException {
        _fopHandler.processingInstruction(target, data);
    }

    public void skippedEntity(String name) throws SAXException {
        _fopHandler.skippedEntity(name);
    }

    public void warning(SAXParseException e) throws SAXException {
        _fopHandler.warning(e);
    }

    public void error(SAXParseException e) throws SAXException {
        _fopHandler.error(e);
    }

    public void fatalError(SAXParseException e) throws SAXException {
        _fopHandler.fatalError(e);
    }

    private void writeCharacters(char[] ch, int start, int length) {
        if (_foWriter == null) {
            return;
        }
        try {
            // The text is escaped so the copied markup stays well formed.
            String encoded = XmlUtils.encode(new String(ch, start, length));
            _foWriter.write(encoded);
        } catch (Exception e) {
            _log.exception(e);
        }
    }

    /**
     * Only local names are written, so namespace prefixes are dropped from the copied tags and
     * attributes.
     */
    private void writeStartElement(String localName, Attributes attributes) {
        if (_foWriter == null) {
            return;
        }
        try {
            StringBuffer b = new StringBuffer();
            b.append("<");
            b.append(localName);
            for (int i = 0; i < attributes.getLength(); i++) {
                String name = attributes.getLocalName(i);
                String value = attributes.getValue(i);
                String encodedValue = XmlUtils.encode(value);
                b.append(" ").append(name).append("=\"").append(encodedValue).append("\"");
            }
            b.append(">");
            _foWriter.write(b.toString());
        } catch (Exception e) {
            _log.exception(e);
        }
    }

    /**
     * The closing tag is written even when the matching start tag failed to write, since each
     * write is tried on its own.
     */
    private void writeEndElement(String localName) {
        if (_foWriter == null) {
            return;
        }
        StringBuffer b = new StringBuffer("</").append(localName).append(">");
        try {
            _foWriter.write(b.toString());
        } catch (Exception e) {
            _log.exception(e);
        }
    }
}
