/*
 * Decides whether a client and HTTP request fit a set of match rules read from XML. The
 * constructor compiles the xpath attribute of every match child into an XPath expression and keeps
 * only the first address attribute. isMatch then requires every expression to hold against the
 * client info, rendered as XML and parsed, and requires the remote address to fit the address
 * pattern. A missing criterion is skipped, so a null or empty rules element matches everything.
 */
package com.obnonor.server.session.config;

import com.obnonor.server.session.SessionConstants;
import com.obnonor.session.ClientInfo;
import com.obnonor.xml.Document;
import com.obnonor.xml.Element;
import com.obnonor.xml.Parser;
import com.obnonor.xml.ParserException;
import com.obnonor.xml.ParserFactory;
import com.obnonor.xml.xpath.XPath;
import com.obnonor.xml.xpath.XPathFactory;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * This class is used to define rules that determine what FlushPolicy will be used for a given session. Rules have two types of matching criteria:
 * xpath and ip address.
 */
public class Rules implements SessionConstants {

    private static final XPath XPATH_MATCHES = XPathFactory.createXPath("match/@xpath");
    private static final XPath ADDRESS_MATCH = XPathFactory.createXPath("match/@address");

    private Set _xpathMatches = null;
    private String _ipaddress = null;

    private Element _rulesElement = null;

    Rules(Element rulesElement) {
        _rulesElement = rulesElement;
        // The set is created even when rulesElement is null, so isMatch can test its size without
        // a null check.
        _xpathMatches = new HashSet();
        if (rulesElement != null) {
            Vector xpathAttributes = XPATH_MATCHES.evaluate(rulesElement);
            for (Enumeration e = xpathAttributes.elements(); e.hasMoreElements();) {
                com.obnonor.xml.xpath.Attribute a = (com.obnonor.xml.xpath.Attribute) e.nextElement();
                _xpathMatches.add(XPathFactory.createXPath(a.getValue()));
            }
            Vector address = ADDRESS_MATCH.evaluate(rulesElement);
            // Any further address attributes are ignored.
            if (address.size() > 0) {
                com.obnonor.xml.xpath.Attribute a = (com.obnonor.xml.xpath.Attribute) address.elementAt(0);
                _ipaddress = a.getValue();
            }
        }
    }

    public java.lang.String toString() {
        if (_rulesElement == null) {
            return "<rules/>";
        }
        return _rulesElement.toXmlWithoutAutoAssignedIds(true);
    }

    public String toXml() {
        if (_rulesElement == null) {
            return "<rules/>";
        }
        return _rulesElement.toXml(true);
    }

    boolean isMatch(ClientInfo clientInfo, HttpServletRequest request) {

        if (_xpathMatches.size() > 0) {
            try {
                Parser p = ParserFactory.getParser();
                // The client info is parsed once and reused for every expression; a parse failure
                // is logged and treated as no match.
                Document d = p.parseXml(clientInfo.toXml());
                for (Iterator i = _xpathMatches.iterator(); i.hasNext();) {
                    XPath xpath = (XPath) i.next();
                    boolean b = xpath.evaluateAsBoolean(d);
                    if (!b) {
                        return false;
                    }
                }
            } catch (ParserException e) {
                s_log.exception(e);
                return false;
            }
        }

        if (_ipaddress != null) {
            String remoteAddress = request.getRemoteAddr();
            StringTokenizer one = new StringTokenizer(_ipaddress, ".");
            StringTokenizer two = new StringTokenizer(remoteAddress, ".");
            while (two.hasMoreTokens() && one.hasMoreTokens()) {
                String p1 = one.nextToken();
                String p2 = two.nextToken();
                if (!p1.equals(p2) && !"*".equals(p1)) {
                    return false;
                }

            }
            if (one.hasMoreTokens() || two.hasMoreTokens()) {
                // rules are more specific than the ip address, or the other
                // way around.
                return false;
            }
        }
        return true;
    }

}
