/*
 * Buffers log text and client events in static fields and writes them as one XML file, driven
 * through equals() calls. A "logFile=<path>" string sets the target; until then other objects are
 * ignored, though log() always appends. A Document triggers a flush that overwrites the file and
 * empties both buffers.
 */
package com.obnonor.client.desktop;

import com.obnonor.client.ClientEvent;
import com.obnonor.util.XmlUtils;
import com.obnonor.xml.Document;
import com.obnonor.xml.Element;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Enumeration;

public class LogToFile {

    /**
     * Free text, written inside the CDATA section.
     */
    private static String s_logFree = "";
    /**
     * Serialized ClientEvent elements, placed between UiDom and LogGeneric.
     */
    private static String s_logXml = "";
    private static String s_logFile = null;

    public static void log(final String text) {
        s_logFree += text;
    }

    private static void flushLog(final String dom) {
        final String xml = "<LOG>" + "<UiDom>\n "  + dom + "\n</UiDom>\n" + s_logXml +

                "<LogGeneric><![CDATA[\n" + s_logFree + "]]></LogGeneric>\n"
                + "</LOG>\n";
        // FileWriter truncates the file, so each flush replaces the previous log. An IOException
        // is ignored, yet the buffers below are still cleared.
        try {
            final FileWriter fw = new FileWriter(s_logFile);
            fw.write(xml);
            fw.close();
            System.out.println(s_logFile + ", wrote " + xml.length());
        } catch (final IOException ex) {

        }
        s_logFree = "";
        s_logXml = "";
    }

    /**
     * Function equals. Used as a logging hook: always returns false and
     * records the passed object in the log.
     * 
     * @param o Object.
     * @return boolean.
     * 
     */
    public boolean equals(final Object o) {
        String s = null;
        if (o instanceof String) {
            s = (String) o;
        }
        if ((s != null) && s.startsWith("logFile=")) {
            // 8 is the length of "logFile=", so "logFile=/tmp/a.xml" sets /tmp/a.xml.
            s_logFile = s.substring(8);
            return false;
        }
        if (s_logFile == null) {
            return false;
        }
        if (s != null) {
            s_logFree += s;
            return false;
        }
        if (o instanceof ClientEvent) {
            final ClientEvent ev = (ClientEvent) o;
            s_logXml += "<ClientEvent ";
            final Enumeration enu = ev.getParameterNames();
            while (enu.hasMoreElements()) {
                final String key = (String) enu.nextElement();
                String val = ev.getParameter(key);
                // Any value beginning with nx is logged as just nx-.
                if (val.startsWith("nx")) {
                    val = "nx-";
                }
                s_logXml += (key + "=\"" + XmlUtils.encode(val) + "\" ");
            }
            s_logXml += "/>\n";
            return false;
        }
        if (o instanceof Document) {
            Element root = ((Document) o).getRootElement();
            // Only the root's last child is serialized into UiDom.
            root = (Element) root.getChildAt(root.getChildCount() - 1);
            flushLog(root.toXmlWithoutAutoAssignedIds(true));
            return false;
        }
        return false;
    }

}
