package com.obnonor.client.netservice.impl;

import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;
import com.obnonor.util.XmlSerializable;
import com.obnonor.xml.Document;
import com.obnonor.xml.Element;
import com.obnonor.xml.ParserException;
import com.obnonor.xml.ParserFactory;
import com.obnonor.xml.xpath.XPathFactory;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * An HTTP cookie held by the client, which can be serialized to and from XML.
 */
public class Cookie implements XmlSerializable {
    /**
     * Expiry dates are written and read with this one pattern, so toXml output always parses back
     * in fromXml.
     */
    private static final String DATE_STYLE = "EEE, dd-MMM-yyyy HH:mm:ss z";
    /**
     * The US locale keeps day and month names in English whatever the default locale.
     * SimpleDateFormat is not thread-safe, so this shared instance is used only under its lock.
     */
    private static final DateFormat DATE_FORMATTER = new SimpleDateFormat(DATE_STYLE, Locale.US);
    private String _name;
    private String _value;
    private String _path;
    private Date _expires;
    /**
     * Seconds, as the Max-Age attribute gives it; hasExpired turns it into milliseconds.
     */
    private long _maxAge = -1; // -1 means no max age is set
    private String _uri;
    /**
     * Max age counts from this moment. A cookie rebuilt by fromXml gets a new creation time, so
     * its max-age period starts over.
     */
    private long _creationTime = System.currentTimeMillis();
    /**
     * The Cookie _log object
     */
    private Log _log;

    /**
     * Creates a new instance of the Cookie object.
     */
    public Cookie() {
        _log = LogFactory.getLog("Cookie");
    }

    /**
     * Returns true if the specified URI starts with this cookie's URI,
     * ignoring case.
     * 
     * @param uri
     *            the URI to check
     */
    public boolean belongsTo(String uri) {
        return uri.toLowerCase().startsWith(_uri.toLowerCase());
    }

    /**
     * Appends "name=value; " to the header. The last "; " is stripped by CookieManager once every
     * cookie has been appended.
     */
    public void appendCookieString(StringBuffer cookieHeader) {
        appendName(cookieHeader);
        appendValue(cookieHeader);
    }

    /**
     * Max age wins over the expiry date when both are set. For example, creation 1000 plus max age
     * 500 has expired from time 1500 onward. A max age of 0 counts as expired at once.
     */
    public boolean hasExpired() {
        if (_maxAge != -1) {
            return _creationTime + _maxAge * 1000 <= System.currentTimeMillis();
        } else if (getExpires() != null) {
            return getExpires().before(new Date());
        } else {
            return false;
        }
    }

    /**
     * Returns true if this cookie is a session cookie
     */
    public boolean isSessionCookie() {
        // A cookie with neither an expiry date nor a max age lasts only for the session.
        return getExpires() == null && getMaxAge() == -1L;
    }

    /**
     * Sets the cookie name for this Cookie.
     * 
     * @param name
     *            the Cookie name
     */
    public void setName(String name) {
        _name = name;
    }

    /**
     * Returns the Cookie name for this Cookie.
     * 
     * @return the cookie name.
     */
    public String getName() {
        return _name;
    }

    /**
     * Sets the cookie value for this Cookie object
     * 
     * @param value
     *            the cookie value
     */
    public void setValue(String value) {
        _value = value;
    }

    /**
     * Returns this cookie value.
     * 
     * @return the cookie value.
     */
    public String getValue() {
        return _value;
    }

    /**
     * Sets the expiry date for this Cookie object.
     * 
     * @param expires
     *            the Date that represents the expiry date.
     */
    public void setExpires(Date expires) {
        _expires = expires;
    }

    /**
     * Returns the expiry date of this cookie.
     * 
     * @return the expiry date of the cookie object
     */
    public Date getExpires() {
        return _expires;
    }

    /**
     * Sets the path variable for this Cookie object.
     * 
     * @param path
     *            the cookie path
     */
    public void setPath(String path) {
        _path = path;
    }

    /**
     * Returns the path for this cookie.
     * 
     * @return the path, or an empty string if none is set.
     */
    public String getPath() {
        // Never returns null, so toXml always writes a path element, empty if no path is set.
        return _path != null ? _path : "";
    }

    /**
     * Sets the maxAge for this Cookie object.
     * 
     * @param maxAge
     *            the max age
     */
    public void setMaxAge(long maxAge) {
        _maxAge = maxAge;
    }

    /**
     * Returns the maxAge for this cookie.
     * 
     * @return the max age in seconds, or -1 if none is set.
     */
    public long getMaxAge() {
        return _maxAge;
    }

    /**
     * Sets the URI for this cookie.
     * 
     * @param uri
     *            the URI, over which this cookie applies
     */
    public void setUri(String uri) {
        _uri = uri;
    }

    /**
     * Returns the URI, over which this cookie applies.
     * 
     * @return the URI
     */
    public String getUri() {
        return _uri;
    }

    /**
     * Overrides the default equals method. Two cookies are considered the same
     * if (and only if) the URI and Cookie name is the same.
     * 
     * @param other
     *            the object to compare
     * @return true if the two objects are equal as detailed above, false
     *         otherwise.
     */
    public boolean equals(Object other) {
        // Equality uses only URI and name, so a cookie with the same URI and name replaces an
        // older one in CookieManager. Throws if this cookie's URI or name is null.
        if (other == null || (!(other instanceof Cookie))) {
            return false;
        } else {
            Cookie that = (Cookie) other;
            if (this._uri.equals(that._uri) && this._name.equals(that._name)) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Overrides the hashCode method. Excludes the cookie value.
     * 
     * @return the hashcode of this object.
     */
    public int hashCode() {
        // Uses the same fields as equals, so equal cookies hash alike.
        return _uri.hashCode() ^ _name.hashCode();
    }

    // -------------------------------------------------
    // XmlSerializable
    // -------------------------------------------------
    /**
     * Returns a XML document representing the Cookie object.
     * 
     */
    public String toXml() {
        try {
            // Parsing a bare root element gives a document to build child elements on.
            String xmlDoc = "<cookie/>";

            Document document = ParserFactory.getParser().parseXml(xmlDoc);

            Element rootElement = document.getRootElement();

            Element childElement = document.createElement("uri");
            if (getUri() != null) {
                childElement.setFirstTextChild(getUri());
                rootElement.appendChild(childElement);
            }

            childElement = document.createElement("name");
            if (getName() != null) {
                childElement.setFirstTextChild(getName());
                rootElement.appendChild(childElement);
            }

            childElement = document.createElement("value");
            if (getValue() != null) {
                childElement.setFirstTextChild(getValue());
                rootElement.appendChild(childElement);
            }

            childElement = document.createElement("path");
            if (getPath() != null) {
                childElement.setFirstTextChild(getPath());
                rootElement.appendChild(childElement);
            }

            childElement = document.createElement("expires");
            if (getExpires() != null) {
                synchronized (DATE_FORMATTER) {
                    childElement.setFirstTextChild(DATE_FORMATTER.format(getExpires()));
                }
                rootElement.appendChild(childElement);
            }

            childElement = document.createElement("maxAge");
            // -1 means no max age is set, so nothing is written and fromXml keeps its default.
            if (getMaxAge() != -1) {
                childElement.setFirstTextChild(String.valueOf(getMaxAge()));
                rootElement.appendChild(childElement);
            }

            return document.toXmlWithoutAutoAssignedIds(true);

        } catch (ParserException pe) {
            // On a parser failure this method returns null instead of throwing.
            _log.exception("Unable to create XML", pe);
        }
        return null;
    }

    /**
     * Populates the Cookie object, from the XML file passed to it.
     * 
     */
    public void fromXml(String xml) {
        try {

            Document document = ParserFactory.getParser().parseXml(xml);

            String temp = evaluateXPathAsString(document, "/cookie/uri/text()");
            // An empty result means the element is missing or empty. The field then keeps its
            // current value, so absent fields are never cleared.
            if (!"".equals(temp)) {
                _uri = temp;
            }

            temp = evaluateXPathAsString(document, "/cookie/name/text()");
            if (!"".equals(temp)) {
                _name = temp;
            }

            temp = evaluateXPathAsString(document, "/cookie/value/text()");
            if (!"".equals(temp)) {
                _value = temp;
            }

            temp = evaluateXPathAsString(document, "/cookie/path/text()");
            if (!"".equals(temp)) {
                _path = temp;
            }

            temp = evaluateXPathAsString(document, "/cookie/expires/text()");
            if (!"".equals(temp)) {
                synchronized (DATE_FORMATTER) {
                    _expires = DATE_FORMATTER.parse(temp);
                }
            }

            temp = evaluateXPathAsString(document, "/cookie/maxAge/text()");
            if (!"".equals(temp)) {
                // A non-numeric value throws NumberFormatException, which neither catch clause
                // here handles.
                _maxAge = Long.parseLong(temp);
            }

        } catch (ParserException pe) {
            // On a failure, fields read before the error stay set, so the cookie can be left
            // partly filled.
            _log.exception("Unable to create Cookie object from XML", pe);
        } catch (ParseException pe) {
            _log.exception("Unable to parse date", pe);
        }
    }

    /**
     * Helper method, which returns the result of the executing the specified
     * xpath on the document.
     * 
     * @param document
     *            the document
     * @param xPath
     *            the xpath to be executed
     * @return the result string
     */
    private String evaluateXPathAsString(Document document, String xPath) {
        return XPathFactory.createXPath(xPath).evaluateAsString(document);
    }

    // -------------------------------------------------
    // Private
    // -------------------------------------------------

    private void appendName(StringBuffer cookieHeader) {
        if (getName() != null) {
            cookieHeader.append(getName() + "=");
        }
    }

    private void appendValue(StringBuffer cookieHeader) {
        if (getValue() != null) {
            cookieHeader.append(getValue() + "; ");
        } else if (getName() != null) {
            cookieHeader.append("; ");
        }
    }
}
