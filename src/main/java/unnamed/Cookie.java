/*
 * Holds one HTTP-style cookie bound to a URI prefix: it decides expiry from maxAge or an expiry
 * date, writes a "name=value; " header fragment, and round-trips its fields through a cookie XML
 * element. toXml and fromXml share one static date formatter and lock it around each use. Equality
 * and hashing rely on uri and name alone, so both must be set before a cookie is compared or
 * stored in a hashed collection.
 */
package unnamed;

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

public class Cookie implements XmlSerializable {
    /**
     * SimpleDateFormat keeps mutable state, so every format or parse below synchronizes on this
     * shared instance.
     */
    private static final DateFormat COOKIE_DATE_FORMAT = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss z", Locale.US);

    private String name; // name=value == "name"

    private String value; // name=value == "value"

    private String path; // path=path == "/" || "" || ... etc

    private String uri; // URI this cookie was bound to == "host.example:80"

    private Date expires; // expiry date

    /**
     * -1 means unset; isExpired then falls back to the expires date.
     */
    private long maxAge = -1;

    /**
     * maxAge is counted from when this object was constructed.
     */
    private long creationTime = System.currentTimeMillis();

    private Log log = LogFactory.getLog("Cookie");

    public boolean matchesUri(String uri) {
	// Case-insensitive prefix test: "HOST.example:80/a" matches a stored uri of "host.example:80".
	// The stored uri must be non-null.
	return uri.toLowerCase().startsWith(this.uri.toLowerCase());
    }

    public void appendHeaderValue(StringBuffer sb) {
	// Name goes first so the result reads "name=value; ".
	appendName(sb);
	appendValue(sb);
    }

    /**
     * maxAge takes priority over expires and is given in seconds. A cookie with neither
     * set never expires.
     */
    public boolean isExpired() {
	if (maxAge != -1) {
	    // Worked example: maxAge 60 means expired once 60,000 ms have passed since creation;
	    // maxAge 0 means expired at once.
	    return creationTime + maxAge * 1000 <= System.currentTimeMillis();
	} else if (getExpires() != null) {
	    return getExpires().before(new Date());
	}

	    return false;
    }

    public void setName(String name) {
	this.name = name;
    }

    public String getName() {
	return name;
    }

    public void setValue(String value) {
	this.value = value;
    }

    public String getValue() {
	return value;
    }

    public void setExpires(Date expires) {
	this.expires = expires;
    }

    public Date getExpires() {
	return expires;
    }

    public void setPath(String path) {
	this.path = path;
    }

    public String getPath() {
	// A null path reads as an empty string, so toXml always writes a path element, possibly empty.
	return path != null ? path : "";
    }

    public void setMaxAge(long maxAge) {
	this.maxAge = maxAge;
    }

    public long getMaxAge() {
	return maxAge;
    }

    public void setUri(String uri) {
	this.uri = uri;
    }

    public String getUri() {
	return uri;
    }

    public boolean equals(Object o) {
	if (o != null && o instanceof Cookie) {
	    Cookie c = (Cookie)o;
	    // Value, path and expiry are ignored, so two cookies differing only in value are equal.
	    return this.uri.equals(c.uri) && this.name.equals(c.name);
	}
	else {
	    return false;
	}
    }

    public int hashCode() {
	return uri.hashCode() ^ name.hashCode();
    }

    public String toXml() {

	try {
	    // Parsing a bare root gives a document that can create the child elements below.
	    Document doc = ParserFactory.getParser().parseXml("<cookie/>");
	    Element root = doc.getRootElement();

	    // URI
	    Element uri = doc.createElement("uri");
	    if (getUri() != null) {
		uri.setFirstTextChild(getUri());
		root.appendChild(uri);
	    }

	    // Name
	    Element name = doc.createElement("name");
	    if (getName() != null) {
		name.setFirstTextChild(getName());
		root.appendChild(name);
	    }

	    // Value
	    Element value = doc.createElement("value");
	    if (getValue() != null) {
		value.setFirstTextChild(getValue());
		root.appendChild(value);
	    }

	    // Path
	    Element path = doc.createElement("path");
	    if (getPath() != null) {
		path.setFirstTextChild(getPath());
		root.appendChild(path);
	    }

	    // Expires
	    Element expires = doc.createElement("expires");
	    if (getExpires() != null) {
		synchronized (COOKIE_DATE_FORMAT) {
		    expires.setFirstTextChild(COOKIE_DATE_FORMAT.format(getExpires()));
		}
		root.appendChild(expires);
	    }

	    // MaxAge
	    Element maxAge = doc.createElement("maxAge");
	    if (getMaxAge() != -1) {
		maxAge.setFirstTextChild(String.valueOf(getMaxAge()));
		root.appendChild(maxAge);
	    }

	    return doc.toXmlWithoutAutoAssignedIds(true);
	} catch (ParserException pEx) {
	    log.exception("Unable to create XML", pEx);
	}

	// Reached only after a ParserException has been logged.
	return null;
    }

    public void fromXml(String xml) {
	try {
	    Document d = ParserFactory.getParser().parseXml(xml);


	    // URI
	    String uriStr = evaluateXPath(d, "/cookie/uri/text()");
	    if (uriStr != "") {
		uri = uriStr;
	    }

	    // Name
	    String nameStr = evaluateXPath(d, "/cookie/name/text()");
	    if (nameStr != "") {
		name = nameStr;
	    }

	    // Value
	    String valueStr = evaluateXPath(d, "/cookie/value/text()");
	    if (valueStr != "") {
		value = valueStr;
	    }

	    // Path
	    String pathStr = evaluateXPath(d, "/cookie/path/text()");
	    if (pathStr != "") {
		path = pathStr;
	    }

	    // Expires
	    String expiresStr = evaluateXPath(d, "/cookie/expires/text()");
	    if (expiresStr != "") {
		synchronized (COOKIE_DATE_FORMAT) {
		    // If parsing the date fails, control jumps to the catch, so maxAge below keeps its
		    // current value.
		    expires = COOKIE_DATE_FORMAT.parse(expiresStr);
		}
	    }

	    // MaxAge
	    String maxAgeStr = evaluateXPath(d, "/cookie/maxAge/text()");
	    if (maxAgeStr != "") {
		// A non-numeric maxAge throws NumberFormatException, which is not caught here and reaches
		// the caller.
		maxAge = Long.parseLong(maxAgeStr);

	    }
	}
	catch (ParserException pEx) {
	    log.exception("Unable to create Cookie object from XML", pEx);
	}
	catch (ParseException pEx) {
	    log.exception("Unable to parse date", pEx);
	}

    }

    private String evaluateXPath(Document d, String path) {
	// The XPath is compiled anew on every call.
	return XPathFactory.createXPath(path).evaluateAsString(d);
    }

    private void appendName(StringBuffer sb) {
	if (getName() != null) {
	    // With a name but no value, appendValue still adds "; ", giving "name=; ".
	    sb.append(getName() + "=");
	}
    }

    private void appendValue(StringBuffer sb) {
	if (getValue() != null) {
	    // With no name, only "value; " is written.
	    sb.append(getValue() + "; ");
	} else if (getName() != null) {
	    sb.append("; ");
	}
    }
}
