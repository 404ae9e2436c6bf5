/*
 * Describes a client's environment (client and Java versions, Java vendor, OS, browser,
 * architecture, user agent, screen size, locale and whether the connection is secure) and converts
 * it to and from a small XML fragment. toXml writes each value as an indented child element inside
 * a client-info wrapper. It encodes screen size as "width,height" and locale as
 * "language,country,variant". fromXml parses a string with the factory's parser and then walks the
 * root's children by local name, reversing those encodings. Unknown children are ignored, and a
 * missing child leaves its field at its current value.
 */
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

public class ClientInfo implements XmlSerializable
{
    public static final String CLIENT_INFO_TAG = "client-info";

    private static final String CLIENT_VERSION_TAG = "client-version";
    private static final String JAVA_VERSION_TAG = "java-version";
    private static final String JAVA_VENDOR_TAG = "java-vendor";
    private static final String OS_TAG = "os";
    private static final String BROWSER_TAG = "browser";
    private static final String OS_VERSION_TAG = "os-version";
    private static final String ARCHITECTURE_TAG = "architecture";
    private static final String USER_AGENT_TAG = "user-agent";
    private static final String SCREEN_SIZE_TAG = "screen-size";
    private static final String LOCALE_TAG = "locale";
    private static final String IS_CONNECTION_SECURE_TAG = "is-connection-secure";


    /**
     * Argument {0} is the tag, {1} the text and {2} the leading indent, so tag os, text Linux and
     * INDENT give "    <os>Linux</os>" followed by a newline.
     */
    private static final MessageFormat ELEMENT_FORMAT = new MessageFormat("{2}<{0}>{1}</{0}>\n");

    //this is used for <client-info></client-info>
    private static final MessageFormat WRAPPER_ELEMENT_FORMAT = new MessageFormat("{2}<{0}>\n{1}{2}</{0}>\n");

    private static final String INDENT = "    ";


    /**
     * The fields are set only by the full constructor or by fromXml; the no-argument constructor
     * leaves them null, and the secure flag false.
     */
    private String _obnonorClientVersion = null;
    private String _javaVersion = null;
    private String _javaVendor = null;
    private String _os = null;
    private String _browser = null;
    private String _osVersion = null;
    private String _architecture = null;
    private String _userAgent = null;
    private Dimension _screensize = null;
    private Locale _locale = null;
    private boolean _isConnectionSecure = false;

    public ClientInfo()
    {
    }

    public ClientInfo(String clientVersion,
                      String javaVersion,
                      String javaVendor,
                      String os,
                      String browser,
                      String osVersion,
                      String architecture,
                      String userAgent,
                      Dimension screensize,
                      Locale locale,
                      boolean isConnectionSecure)
    {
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
     * The element's own name is not checked; only its child elements are read.
     */
    public ClientInfo(Element element)
    {
        fromXml(element);
    }

    public String getObnonorClientVersion()
    {
        return _obnonorClientVersion;
    }

    public String getJavaVersion()
    {
        return _javaVersion;
    }

    public String getJavaVendor()
    {
        return _javaVendor;
    }

    public String getOperatingSystem()
    {
        return _os;
    }

    public String getBrowser()
    {
        return _browser;
    }

    public String getOsVersion()
    {
        return _osVersion;
    }

    public String getArchitecture()
    {
        return _architecture;
    }

    public String getUserAgent()
    {
        return _userAgent;
    }

    public Dimension getScreenSize()
    {
        return _screensize;
    }

    public Locale getLocale()
    {
        return _locale;
    }

    public boolean isConnectionSecure()
    {
        return _isConnectionSecure;
    }

    public String toXml()
    {
        // Both shared MessageFormat instances are used only inside this lock, because one
        // MessageFormat must not be used by several threads at once.
        synchronized (ELEMENT_FORMAT)
        {
            // The output order puts os-version before browser, which differs from the field order;
            // fromXml matches children by name, so the order does not matter when reading.
            StringBuffer body = new StringBuffer(ELEMENT_FORMAT.format(new Object[]{CLIENT_VERSION_TAG, escape(_obnonorClientVersion), INDENT}));
            body.append(ELEMENT_FORMAT.format(new Object[]{JAVA_VERSION_TAG, escape(_javaVersion), INDENT}));
            body.append(ELEMENT_FORMAT.format(new Object[]{JAVA_VENDOR_TAG, escape(_javaVendor), INDENT}));
            body.append(ELEMENT_FORMAT.format(new Object[]{OS_TAG, escape(_os), INDENT}));
            body.append(ELEMENT_FORMAT.format(new Object[]{OS_VERSION_TAG, escape(_osVersion), INDENT}));
            body.append(ELEMENT_FORMAT.format(new Object[]{BROWSER_TAG, escape(_browser), INDENT}));
            body.append(ELEMENT_FORMAT.format(new Object[]{ARCHITECTURE_TAG, escape(_architecture), INDENT}));
            body.append(ELEMENT_FORMAT.format(new Object[]{USER_AGENT_TAG, escape(_userAgent), INDENT}));

            //encode the screen size values as xxx,yyy - width,height
            StringBuffer temp = new StringBuffer();
            // Requires a non-null screen size. The numbers are joined into a String first; an
            // Integer argument would go through MessageFormat's locale number format and could
            // come out as "1,280". For example, 1280x1024 gives "1280,1024".
            temp.append(_screensize.width);
            temp.append(",").append(_screensize.height);
            body.append(ELEMENT_FORMAT.format(new Object[]{SCREEN_SIZE_TAG, temp.toString(), INDENT}));

            //encode the locale values as lang,country,variant
            temp = new StringBuffer(_locale.getLanguage()).append(",").append(_locale.getCountry()).append(",").append(_locale.getVariant());
            // Requires a non-null locale. For example, Locale("en", "US") gives "en,US," with an
            // empty variant after the second comma.
            body.append(ELEMENT_FORMAT.format(new Object[]{LOCALE_TAG, escape(temp.toString()), INDENT}));

            // Writes "true" or "false", which the reader compares against the exact string "true".
            body.append(ELEMENT_FORMAT.format(new Object[]{IS_CONNECTION_SECURE_TAG, String.valueOf(_isConnectionSecure), INDENT}));

            // The wrapper gets an empty indent, so client-info starts at column zero while its
            // children carry INDENT.
            return WRAPPER_ELEMENT_FORMAT.format(new Object[]{CLIENT_INFO_TAG, body.toString(), ""});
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

    public void fromXml(String xml) throws ParserException
    {
        // Only the root element of the parsed document is used; a ParserException from the parser
        // reaches the caller.
        Document eventDoc = ParserFactory.getParser().parseXml(xml);
        fromXml(eventDoc.getRootElement());
    }

    private void fromXml(Element root)
    {
        int childCount = root.getChildCount();
        String localName = null;
        Element el = null;

        for (int i = 0; i < childCount; i++)
        {
            // The cast assumes every child node is an Element.
            el = (Element) root.getChildAt(i);
            localName = el.getLocalName();
            // Matching uses the local name, so a namespace prefix on a child does not affect which
            // field it fills.
            if (localName.equals(CLIENT_VERSION_TAG))
            {
                _obnonorClientVersion = el.getFirstTextChild();
            }
            else if (localName.equals(JAVA_VERSION_TAG))
            {
                _javaVersion = el.getFirstTextChild();
            }
            else if (localName.equals(JAVA_VENDOR_TAG))
            {
                _javaVendor = el.getFirstTextChild();
            }
            else if (localName.equals(OS_TAG))
            {
                _os = el.getFirstTextChild();
            }
            else if (localName.equals(BROWSER_TAG))
            {
                _browser = el.getFirstTextChild();
            }
            else if (localName.equals(OS_VERSION_TAG))
            {
                _osVersion = el.getFirstTextChild();
            }
            else if (localName.equals(ARCHITECTURE_TAG))
            {
                _architecture = el.getFirstTextChild();
            }
            else if (localName.equals(USER_AGENT_TAG))
            {
                _userAgent = el.getFirstTextChild();
            }
            else if (localName.equals(SCREEN_SIZE_TAG))
            {
                String screenSize = el.getFirstTextChild();

                // The text is split at the first comma: "1280,1024" gives width 1280 and height
                // 1024. Text with no comma makes indexOf return -1, and substring then throws.
                int comma = screenSize.indexOf(",");
                int width = Integer.parseInt(screenSize.substring(0, comma));
                int height = Integer.parseInt(screenSize.substring(comma + 1, screenSize.length()));

                _screensize = new Dimension(width, height);
            }
            else if (localName.equals(LOCALE_TAG))
            {
                String locale = el.getFirstTextChild();
                // The first and last commas separate the parts, so "en,US," yields language "en",
                // country "US" and variant "". For "en,," the country and the variant are both
                // empty.
                int firstComma = locale.indexOf(",");
                int secondComma = locale.lastIndexOf(",");
                String language = locale.substring(0, firstComma);
                String country = locale.substring(firstComma + 1, secondComma);
                String variant = locale.substring(secondComma + 1, locale.length());

                _locale = new Locale(language, country, variant);
            }
            else if (localName.equals(IS_CONNECTION_SECURE_TAG))
            {
                // Any text other than exactly lowercase "true" sets the flag to false.
                _isConnectionSecure = "true".equals(el.getFirstTextChild());
            }
        }
    }
}
