package com.obnonor.session;

import com.obnonor.util.XmlSerializable;
import com.obnonor.util.XmlUtils;
import com.obnonor.xml.Document;
import com.obnonor.xml.Element;
import com.obnonor.xml.ParserException;
import com.obnonor.xml.ParserFactory;

import java.awt.Dimension;
import java.text.MessageFormat;
import java.util.Locale;

/**
 * Contains information about a client which is starting a server session.
 * This includes the Java version, OS type, browser, screen size,
 * etc.
 */
public class ClientInfo implements XmlSerializable {

    /**
     * The name of the XML element representing a ClientInfo.
     */
    public static final String CLIENT_INFO_TAG = "client-info";

    /**
     * The name of the XML element representing the Obnonor client version
     */
    private static final String CLIENT_VERSION_TAG = "client-version";

    /**
     * The name of the XML element representing the Java version that the client browser is
     * using
     */
    private static final String JAVA_VERSION_TAG = "java-version";

    /**
     * The name of the XML element representing the Java vendor name that the client browser is
     * using
     */
    private static final String JAVA_VENDOR_TAG = "java-vendor";

    /**
     * The name of the XML element representing the OS name that the client browser is
     * running on
     */
    private static final String OS_TAG = "os";

    /**
     * The name of the XML element representing the browser the client is using
     */
    private static final String BROWSER_TAG = "browser";

    /**
     * The name of the XML element representing the OS version that the client browser is
     * running on
     */
    private static final String OS_VERSION_TAG = "os-version";

    /**
     * The name of the XML element representing the architecture type that the client browser
     * is running on
     */
    private static final String ARCHITECTURE_TAG = "architecture";

    /**
     * The name of the XML element representing the User Agent string from the client browsers
     * user agent
     */
    private static final String USER_AGENT_TAG = "user-agent";

    /**
     * The name of the XML element representing the screen size of the client
     */
    private static final String SCREEN_SIZE_TAG = "screen-size";

    /**
     * The name of the XML element representing the locale information
     */
    private static final String LOCALE_TAG = "locale";

    /**
     * The name of the XML element representing the attribute for connection secure or not.
     */
    private static final String IS_CONNECTION_SECURE_TAG = "is-connection-secure";

    /**
     * The format used to generate simple XML elements containing text
     */
    private static final MessageFormat ELEMENT_FORMAT = new MessageFormat("{2}<{0}>{1}</{0}>\n");

    /**
     * The format used to generate wrapper elements containing other elements
     */
    private static final MessageFormat WRAPPER_ELEMENT_FORMAT = 
                                               new MessageFormat("{2}<{0}>\n{1}{2}</{0}>\n");

    /**
     * The indent string used to generate CLIENT_INFO_TAG XML
     */
    private static final String INDENT = "    ";



    /**
     * Obnonor version string.
     */
    private String _obnonorClientVersion;		

    /**
     * Version of the Java runtime on the client browser.
     */
    private String _javaVersion;

    /**
     * Vendor of the Java runtime used on the client browser.
     */
    private String _javaVendor;

    /**
     * Operating system on which the client browser is running.
     */
    private String _os;

    /**
     * The broswer the client is using.
     */
    private String _browser;

    /**
     * Operating system version on which the client browser is running.
     */
    private String _osVersion;

    /**
     * Architecture of the OS running on the client browser.
     */
    private String _architecture;

    /**
     * User Agent string.
     */
    private String _userAgent;

    /**
     * Screensize of the client browser.
     */
    private Dimension _screensize;

    /**
     * Locale of the client browser.
     */
    private Locale _locale;

    /**
     * Whether the connection between client and server is secure. 
     */
    private boolean _isConnectionSecure;

    // constructor
    public ClientInfo(){
	// Every other field stays null, and toXml dereferences the screen size and locale, so an
	// object built this way must be filled in before serializing.
	_isConnectionSecure = false;
    }

    /**
     * Creates a ClientInfo that has the specified parameter values.
     *
     * @param clientVersion the version of the Obnonor Client on this client
     * @param javaVersion the Java version that the client browser is using
     * @param javaVendor the Java vendor whose runtime is the client browser is using
     * @param os the operating system that the client browser is running on
     * @param browser the browser that the client running on
     * @param osVersion the operating system version that the client browser is running on
     * @param architecture the architecture that the client browser is running on
     * @param userAgent the User Agent string from the client browser
     * @param screensize the screen size of the client
     * @param locale the locale of the client browser
     * @param isConnectionSecure the flag indicates whether the connection is secure or not
     */
    public ClientInfo(String clientVersion, String javaVersion, String javaVendor,
		      String os, String browser, String osVersion, String architecture, 
		      String userAgent, Dimension screensize, Locale locale, 
		      boolean isConnectionSecure) {
	_obnonorClientVersion = clientVersion;
	_javaVendor = javaVendor;
	_javaVersion = javaVersion;
	_os = os;
	_browser = browser;
	_osVersion = osVersion;
	_architecture = architecture;
	_userAgent = userAgent;
	_screensize = screensize;
	_locale = locale;
	_isConnectionSecure = isConnectionSecure;
    }

    /**
     * Creates an instance of ClientInfo from a valid XML instance of ClientInfo
     * that matches the representation returned by "toXml"
     *
     * @param element the XML element representing the client information
     */
    public ClientInfo(Element element) {
        // Tags that are missing leave their fields null; unknown tags are ignored.
        fromXml(element);
    }

    // public getters

    /**
     * Returns the version of the Obnonor client.
     *
     * @return the version of the Obnonor client
     */
    public String getObnonorClientVersion() {
        return _obnonorClientVersion;
    }

    /**
     * Returns the version of the Java software on the client.
     *
     * @return the version of the Java software on the client
     */
    public String getJavaVersion(){
        return _javaVersion;
    }

    /**
     * Returns the Java vendor name on the client.
     *
     * @return the Java vendor name on the client
     */
    public String getJavaVendor(){
        return _javaVendor;
    }

    /**
     * Returns the OS name of the client.
     *
     * @return the OS name of the client
     */
    public String getOperatingSystem(){
        return _os;
    }

    /**
     * Returns the browser name of the client.
     *
     * @return the browser name of the client
     */
    public String getBrowser(){
        return _browser;
    }

    /**
     * Returns the OS version of the client.
     *
     * @return the OS version of the client
     */
    public String getOsVersion(){
        return _osVersion;
    }

    /**
     * Returns the architecture of the client.
     *
     * @return the architecture of the client
     */
    public String getArchitecture(){
        return _architecture;
    }

    /**
     * Returns the user agent string of the client.
     *
     * @return the user agent string of the client
     */
    public String getUserAgent(){
        return _userAgent;
    }

    /**
     * Returns the screensize of the client.
     *
     * @return the screensize of the client
     */
    public Dimension getScreenSize(){
        return _screensize;
    }

    /**
     * Returns the locale of the client.
     *
     * @return the locale of the client
     */
    public Locale getLocale(){
        return _locale;
    }

    public boolean isConnectionSecure(){
	return _isConnectionSecure;
    }

    /**
     * Returns the XML representation of this {@link ClientInfo}.
     */
    public String toXml(){
        // MessageFormat is not thread-safe, so the shared static format is locked for the whole
        // build.
        synchronized(ELEMENT_FORMAT) {
           
            // Each entry follows "{2}<{0}>{1}</{0}>\n"; for example, "os" with "Linux" becomes
            // four spaces then "<os>Linux</os>" and a newline.
            StringBuffer body = new StringBuffer(ELEMENT_FORMAT.format(new Object[]{ CLIENT_VERSION_TAG,
                                                                       escape(_obnonorClientVersion), INDENT }));

            body.append(ELEMENT_FORMAT.format(new Object[]{ JAVA_VERSION_TAG,
                                                                                           escape(_javaVersion), INDENT }));

            body.append(ELEMENT_FORMAT.format(new Object[]{ JAVA_VENDOR_TAG,
                                                                                           escape(_javaVendor), INDENT }));

            body.append(ELEMENT_FORMAT.format(new Object[]{ OS_TAG, escape(_os), INDENT}));

            body.append(ELEMENT_FORMAT.format(new Object[]{ OS_VERSION_TAG, escape(_osVersion), INDENT}));

            body.append(ELEMENT_FORMAT.format(new Object[]{ BROWSER_TAG, escape(_browser), INDENT}));

            body.append(ELEMENT_FORMAT.format(new Object[]{ ARCHITECTURE_TAG, escape(_architecture), INDENT}));

            body.append(ELEMENT_FORMAT.format(new Object[]{ USER_AGENT_TAG, escape(_userAgent), INDENT}));

            StringBuffer temp = new StringBuffer();
            // Screen size is written as "width,height", for example "1024,768", which fromXml
            // splits at the comma.
            temp.append(_screensize.width);
            temp.append(",").append(_screensize.height);
            body.append(ELEMENT_FORMAT.format(new Object[]{ SCREEN_SIZE_TAG, 
							    temp.toString(), INDENT}));

            // Locale is written as "language,country,variant", for example "en,US," with an empty
            // variant; fromXml splits at the first and last comma.
            temp = new StringBuffer(_locale.getLanguage()).append(",").
                                    append(_locale.getCountry()).append(",").
                                    append(_locale.getVariant());
            body.append(ELEMENT_FORMAT.format(new Object[]{ LOCALE_TAG, escape(temp.toString()), INDENT}));

            body.append(ELEMENT_FORMAT.format(new Object[]{ IS_CONNECTION_SECURE_TAG, 
							    String.valueOf(_isConnectionSecure), 
							    INDENT}));

            // The wrapper uses an empty indent, so client-info sits at column zero around its
            // indented children.
            return WRAPPER_ELEMENT_FORMAT.format(new Object[]{ CLIENT_INFO_TAG, body.toString(), ""});
        }
    }

    /**
     * Replaces the XML markup characters in a text value with entity references; null stays
     * null, which MessageFormat writes as "null".
     */
    private static String escape(String value) {
        return value == null ? null : XmlUtils.encode(value);
    }

    /**
     * Parses the given XML fragment containing an element of type ClientInfo and populates
     * this object from the information in the XML fragment.  The XML fragment must match
     * the format returned by "toXml".
     *
     * @param xml the XML representation of the client information
     */
    public void fromXml(String xml)  throws ParserException{

        // A parse failure throws ParserException before any field is changed.
        Document eventDoc = ParserFactory.getParser().parseXml(xml);
        Element root = eventDoc.getRootElement();
	fromXml(root);
    }

   /**
    * Children are matched by local name only, so the order of tags does not matter and a repeated
    * tag overwrites the earlier value.
    */
   private void fromXml(Element root) {
        // fill the values from the XML
        int childCount = root.getChildCount();
        String localName = null;
        Element el = null;

        for (int i = 0; i < childCount; i++) {
            el = (Element)root.getChildAt(i);
            localName = el.getLocalName();
            if (localName.equals(CLIENT_VERSION_TAG))
                _obnonorClientVersion = el.getFirstTextChild();

            else if (localName.equals(JAVA_VERSION_TAG))
                _javaVersion = el.getFirstTextChild();

            else if (localName.equals(JAVA_VENDOR_TAG))
                _javaVendor = el.getFirstTextChild();

            else if (localName.equals(OS_TAG))
                _os = el.getFirstTextChild();

            else if (localName.equals(BROWSER_TAG))
                _browser = el.getFirstTextChild();

            else if (localName.equals(OS_VERSION_TAG))
                _osVersion = el.getFirstTextChild();

            else if (localName.equals(ARCHITECTURE_TAG))
                _architecture = el.getFirstTextChild();

            else if (localName.equals(USER_AGENT_TAG))
                _userAgent = el.getFirstTextChild();

            else if (localName.equals(SCREEN_SIZE_TAG)) {
                String screenSize = el.getFirstTextChild();
                // A value with no comma gives -1 here, and substring then throws; a non-numeric
                // part throws NumberFormatException.
                int comma = screenSize.indexOf(",");
                int width = Integer.parseInt(screenSize.substring(0, comma));
                int height =Integer.parseInt(screenSize.substring(comma + 1, screenSize.length()));
                _screensize = new Dimension(width, height);
				
            } else if (localName.equals(LOCALE_TAG)) {
                String locale = el.getFirstTextChild();
                int firstComma = locale.indexOf(",");
                // Using lastIndexOf lets an empty country or variant still parse; a value with
                // fewer than two commas breaks the substrings.
                int secondComma = locale.lastIndexOf(",");
                String language = locale.substring(0, firstComma);
                String country = locale.substring(firstComma + 1, secondComma);
                String variant = locale.substring(secondComma + 1, locale.length());
                _locale = new Locale(language, country, variant);
            } else if (localName.equals(IS_CONNECTION_SECURE_TAG)){
		// Any text other than exactly "true", including a missing value, reads as false.
		_isConnectionSecure = "true".equals(el.getFirstTextChild());
	    }
        }
    }
}
