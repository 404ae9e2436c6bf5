/*
 * Builds the manifest as text on every GET. First comes the root start tag with the version
 * attributes, then one line for each configured entry, then the closing tag. The result is sent as
 * UTF-8 XML. Each entry is a shallow copy of the configured element, given a lastModified only
 * when it lacks one.
 */
package com.obnonor.server.servlet;

import com.obnonor.common.util.Configuration;
import com.obnonor.common.util.PropertiesLoader;
import com.obnonor.util.XmlUtils;
import com.obnonor.xml.Element;

import java.io.IOException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves the manifest that the desktop client's install reads: the param, resource, configuration
 * and binary entries of the "desktop-client-deployment.xml" configuration, on a
 * desktopClientManifest root carrying the server's version. An entry with no lastModified
 * attribute gets the time of the web application resource its url names.
 */
public class DesktopManifestServlet extends HttpServlet {

    private static final String DEPLOYMENT_XML = "desktop-client-deployment.xml";
    private static final String ENTRIES_XPATH = "/desktopClientManifest/*";
    private static final String LAST_MODIFIED = "lastModified";

    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        StringBuffer xml = new StringBuffer("<desktopClientManifest");
        // A version attribute whose property is missing is left off, not written empty.
        appendAttribute(xml, "majorVersion", PropertiesLoader.getProperty("Obnonor.version.major"));
        appendAttribute(xml, "minorVersion", PropertiesLoader.getProperty("Obnonor.version.minor"));
        appendAttribute(xml, "maintenanceVersion", PropertiesLoader.getProperty("Obnonor.version.maintenance"));
        appendAttribute(xml, "buildNumber", PropertiesLoader.getProperty("Obnonor.build.number"));
        xml.append(">\n");

        List entries = Configuration.getElements(ENTRIES_XPATH, DEPLOYMENT_XML);
        for (Iterator i = entries.iterator(); i.hasNext(); ) {
            // The shallow copy keeps only the entry's attributes, with a new id and without its
            // children. Setting lastModified on the copy leaves the configured element unchanged.
            Element entry = ((Element) i.next()).clone(false);
            String url = entry.getAttribute("url");
            // An explicit lastModified is kept as given. An entry without a url attribute gets
            // none added.
            if (entry.getAttribute(LAST_MODIFIED) == null && url != null) {
                entry.setAttribute(LAST_MODIFIED, String.valueOf(getLastModified(url)));
            }
            // The copy has no children, so each entry is written as one self-closing element, and
            // generated ids are left out.
            xml.append("  ").append(entry.toXmlWithoutAutoAssignedIds(true)).append("\n");
        }
        xml.append("</desktopClientManifest>\n");

        response.setContentType("text/xml; charset=UTF-8");
        response.getOutputStream().write(xml.toString().getBytes("UTF-8"));
    }

    private long getLastModified(String url) throws IOException {
        // Context resources are looked up by paths that begin with '/', so a relative url such as
        // "lib/a.jar" becomes "/lib/a.jar".
        URL resource = getServletContext().getResource(url.startsWith("/") ? url : "/" + url);
        // A missing resource gives 0. URLConnection.getLastModified also returns 0 when the time
        // is unknown, so a 0 in the manifest does not tell the two cases apart.
        return resource == null ? 0 : resource.openConnection().getLastModified();
    }

    private static void appendAttribute(StringBuffer xml, String name, String value) {
        if (value != null) {
            // Missing values are skipped. A present value goes through XmlUtils.encode before it
            // is placed between double quotes.
            xml.append(' ').append(name).append("=\"").append(XmlUtils.encode(value)).append('"');
        }
    }
}
