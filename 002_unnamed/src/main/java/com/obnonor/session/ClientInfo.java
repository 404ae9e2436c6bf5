/*
 * Holds a snapshot of client environment details (versions, vendor, OS, browser, architecture,
 * user agent, screen size, locale and whether the connection is secure) and turns it into a flat
 * client-info XML element and back. toXml writes one indented child element per field inside a
 * wrapper element. fromXml walks the child elements by local name and assigns the matching field.
 * Screen size travels as "width,height" and locale as "language,country,variant", and the parser
 * splits both on commas. toXml needs screen size and locale to be set first.
 */
package com.obnonor.session;

import com.obnonor.util.XmlSerializable;
import com.obnonor.util.XmlUtils;
import com.obnonor.xml.Element;
import com.obnonor.xml.ParserException;
import com.obnonor.xml.ParserFactory;

import java.awt.Dimension;
import java.text.MessageFormat;
import java.util.Locale;

/**
 * Class to hold information about the client
 */
public class ClientInfo implements XmlSerializable
{
    public static final String CLIENT_INFO_TAG      = "client-info";
    /**
     * Each tag name is used both by toXml when writing and by fromXml when matching children, so
     * renaming one changes what is written and what is read.
     */
    private static final String CLIENT_VERSION_TAG   = "client-version";
    private static final String JAVA_VERSION_TAG     = "java-version";
    private static final String JAVA_VENDOR_TAG      = "java-vendor";
    private static final String OS_TAG               = "os";
    private static final String BROWSER_TAG          = "browser";
    private static final String OS_VERSION_TAG       = "os-version";
    private static final String ARCHITECTURE_TAG     = "architecture";
    private static final String USER_AGENT_TAG       = "user-agent";
    private static final String SCREEN_SIZE_TAG      = "screen-size";
    private static final String LOCALE_TAG           = "locale";
    private static final String IS_CONNECTION_SECURE_TAG = "is-connection-secure";
    

    /**
     * Argument 0 is the tag, 1 the text and 2 the indent; for example {"os", "Linux", "    "}
     * yields "    <os>Linux</os>\n".
     */
    private static final MessageFormat ELEMENT_FORMAT = 
         new MessageFormat("{2}<{0}>{1}</{0}>\n");
    /**
     * With indent "" and body B this yields "<client-info>\n" + B + "</client-info>\n", so the
     * children keep their own four-space indent inside the wrapper.
     */
    private static final MessageFormat WRAPPER_ELEMENT_FORMAT = 
         new MessageFormat("{2}<{0}>\n{1}{2}</{0}>\n");
    private static final String INDENT = "    ";

    private String    _obnonorClientVersion= null;
    private String    _javaVersion         = null;
    private String    _javaVendor          = null;
    private String    _os                  = null;  
    private String    _browser             = null;
    private String    _osVersion           = null;
    private String    _architecture        = null;  
    private String    _userAgent           = null;
    /**
     * Stays null after the default constructor and after fromXml when no screen-size child is
     * present; toXml reads its width and height directly, so it must be set before toXml is
     * called.
     */
    private Dimension _screensize          = null;
    /**
     * Like the screen size, this must be non-null before toXml is called, because toXml reads its
     * language, country and variant.
     */
    private Locale    _locale              = null;
    /**
     * fromXml sets this to true only when the text is exactly "true".
     */
    private boolean   _isConnectionSecure  = false;
    
    /**
     * Default constructor
     **/
    public ClientInfo ( ) {

    }

    /**
     * Constructor 
     */
    public ClientInfo (String obnonorClientVersion, String javaVersion, String javaVendor,
                       String os, String browser, String osVersion, String architecture,
                       String userAgent, Dimension screensize, Locale locale, boolean isConnectionSecure)
    {
        _obnonorClientVersion  = obnonorClientVersion; 
        _javaVendor            = javaVendor;
        _javaVersion           = javaVersion;
        _os                    = os;
        _browser               = browser;
        _osVersion             = osVersion;
        _architecture          = architecture;
        _userAgent             = userAgent;
        _screensize            = screensize;
        _locale                = locale;
        _isConnectionSecure    = isConnectionSecure;
    }

    /**
     * Constructor
     **/
    public ClientInfo (Element e)
    {
        // Only the fields whose tags appear as children of e are assigned; the rest keep their
        // default values.
        fromXml(e);
    }
       
    /**
     * Returns the client version
     **/
    public String getObnonorClientVersion ()
    {
        return _obnonorClientVersion;    
    }

    /**
     * Returns the java version of the client
     **/
    public String getJavaVersion ()
    {
        return _javaVersion;
    }

    /**
     * Returns the java vendor of the client
     **/
    public String getJavaVendor ()
    {
        return _javaVendor; 
    }
    
    /**
     * Returns the OS of the client
     **/
    public String getOperatingSystem ()
    {
        return _os;     
    }

    /**
     * Returns the Browser of the client
     **/
    public String getBrowser () 
    {
        return _browser; 
    }

    /**
     * Returns the OS version of the client
     **/
    public String getOsVersion ()
    {
        return _osVersion;
    }

    /**
     * Returns the OS architecture of the client
     **/
    public String getArchitecture ()
    {
        return _architecture;
    }

    /**
     * Returns the user agent of the client
     **/
    public String getUserAgent ()
    {
        return _userAgent;    
    }

    /**
     * Returns the screen size of the client
     **/
    public Dimension getScreenSize ()
    {
        return _screensize;
    }

    /**
     * Returns the locale set on the client
     **/
    public Locale getLocale ( )
    {
        return _locale;    
    }
    
    /**
     * Method allowing users to know if connection secured or not
     */
    public boolean isConnectionSecure(){
    	return _isConnectionSecure;
    }
    
    /**
     * {@inheritDoc}
     **/
    public String toXml () {

        // We need to synchronize on our message format object for thread
        // safety.
        synchronized(ELEMENT_FORMAT) {

            // The one lock on ELEMENT_FORMAT also covers the use of WRAPPER_ELEMENT_FORMAT at the
            // end of this block. The free-text values go through escape so that markup characters
            // in them cannot break the element.
            StringBuffer xml = new StringBuffer(ELEMENT_FORMAT.format(new Object[] {CLIENT_VERSION_TAG, escape(_obnonorClientVersion), INDENT}));
            xml.append(ELEMENT_FORMAT.format(new Object[] {JAVA_VERSION_TAG, escape(_javaVersion), INDENT}));
            xml.append(ELEMENT_FORMAT.format(new Object[] {JAVA_VENDOR_TAG, escape(_javaVendor), INDENT}));
            xml.append(ELEMENT_FORMAT.format(new Object[] {OS_TAG, escape(_os), INDENT}));
            xml.append(ELEMENT_FORMAT.format(new Object[] {OS_VERSION_TAG, escape(_osVersion), INDENT}));
            xml.append(ELEMENT_FORMAT.format(new Object[] {BROWSER_TAG, escape(_browser), INDENT}));
            xml.append(ELEMENT_FORMAT.format(new Object[] {ARCHITECTURE_TAG, escape(_architecture), INDENT}));
            xml.append(ELEMENT_FORMAT.format(new Object[] {USER_AGENT_TAG, escape(_userAgent), INDENT}));
            
            // Only integers and a comma are written here, so no escaping is applied; a 1280 by 800
            // screen becomes "1280,800".
            StringBuffer sizes = new StringBuffer();
            sizes.append(_screensize.width);
            sizes.append(",").append(_screensize.height);
            xml.append(ELEMENT_FORMAT.format(new Object[] {SCREEN_SIZE_TAG, sizes.toString(), INDENT}));
            
            // Empty parts still keep their separators: a locale with language "fr", country "CA"
            // and no variant becomes "fr,CA,". This gives fromXml the two commas it needs.
            StringBuffer localeSb = new StringBuffer(_locale.getLanguage());
            localeSb.append(",").append(_locale.getCountry());
            localeSb.append(",").append(_locale.getVariant());
            xml.append(ELEMENT_FORMAT.format(new Object[] {LOCALE_TAG, escape(localeSb.toString()), INDENT}));
            
            // String.valueOf gives "true" or "false", which is the exact text that fromXml checks
            // for.
            xml.append(ELEMENT_FORMAT.format(new Object[] {IS_CONNECTION_SECURE_TAG, String.valueOf(_isConnectionSecure), INDENT}));
            
            // The empty indent leaves the wrapper tags at column zero.
            return WRAPPER_ELEMENT_FORMAT.format(new Object[] {CLIENT_INFO_TAG, xml.toString(), ""});
        }
    }

    /**
     * Replaces the XML markup characters in a text value with entity references; null stays
     * null, which MessageFormat writes as "null".
     */
    private static String escape(String value)
    {
        return value == null ? null : XmlUtils.encode(value);
    }

    /**
     * {@inheritDoc}
     */
    public void fromXml(String xml) throws ParserException
    {
        // The string is parsed, and its root element is passed to the private fromXml; the root's
        // own name is not checked.
        fromXml(ParserFactory.getParser().parseXml(xml).getRootElement());
    }

    /**
     * Initializes fields from <code>Element</code> <em>e</em>
     * 
     * @param e <code>Element</code> from which to initialize
     */
    private void fromXml(Element e) {

        int childCount            = e.getChildCount();
        Element child             = null;
        String     lclientInfoName = null;

        // Children are matched by local name, so the order they come in does not matter. A
        // repeated tag overwrites the value set before it, and a name that matches no tag is
        // skipped.
        for (int i = 0; i < childCount; i++) {
            child          = (Element) e.getChildAt(i);
            lclientInfoName = child.getLocalName();

            if (lclientInfoName.equals(CLIENT_VERSION_TAG)) {
                _obnonorClientVersion = child.getFirstTextChild();
            }
            else if (lclientInfoName.equals(JAVA_VERSION_TAG)) {
                _javaVersion = child.getFirstTextChild();
            }
            else if (lclientInfoName.equals(JAVA_VENDOR_TAG)) {
                _javaVendor = child.getFirstTextChild();
            }
            else if (lclientInfoName.equals(OS_TAG)) {
                _os = child.getFirstTextChild();
            }
            else if (lclientInfoName.equals(BROWSER_TAG)) {
                _browser = child.getFirstTextChild();
            }
            else if (lclientInfoName.equals(OS_VERSION_TAG)) {
                _osVersion = child.getFirstTextChild(); 
            }
            else if (lclientInfoName.equals(ARCHITECTURE_TAG)) { 
                _architecture = child.getFirstTextChild();
            }
            else if (lclientInfoName.equals(USER_AGENT_TAG)) {
                _userAgent = child.getFirstTextChild();
            }
            else if (lclientInfoName.equals(SCREEN_SIZE_TAG)) {
                // For "1280,800" the separator is 4, the width is parseInt("1280") and the height
                // is parseInt("800"). With no comma, indexOf returns -1 and substring throws
                // StringIndexOutOfBoundsException; text that is not a number makes parseInt throw
                // NumberFormatException.
                String wh = child.getFirstTextChild();
                int separator = wh.indexOf(",");
                int width = Integer.parseInt(wh.substring(0,separator));
                int height = Integer.parseInt(wh.substring(separator+1, wh.length()));
                _screensize = new Dimension(width,height);
            }
            else if (lclientInfoName.equals(LOCALE_TAG)) {
                // For "fr,CA," firstSep is 2 and secondSep is 5, which gives language "fr",
                // country "CA" and an empty variant. The text needs at least two commas: with only
                // one, firstSep equals secondSep and the country substring throws. Because
                // lastIndexOf is used, any extra commas end up in the country.
                String localeString = child.getFirstTextChild();
                int firstSep = localeString.indexOf(",");
                int secondSep = localeString.lastIndexOf(",");
                
                String language = localeString.substring(0, firstSep);
                String country = localeString.substring(firstSep + 1, secondSep);
                String variant = localeString.substring(secondSep + 1, localeString.length());
                
                _locale = new Locale(language,country, variant);
            }
            else if(lclientInfoName.equals(IS_CONNECTION_SECURE_TAG)){
                // The match is exact and case-sensitive, so "TRUE", an empty string or a missing
                // text value all give false.
                _isConnectionSecure = "true".equals(child.getFirstTextChild());
            }
        }
    }
}
