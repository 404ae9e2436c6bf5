package com.obnonor.common.log;

import com.obnonor.xml.Element;
import com.obnonor.xml.xpath.Text;
import com.obnonor.xml.xpath.XPath;
import com.obnonor.xml.xpath.XPathFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.MessageFormat;
import java.util.Vector;

/**
 * A simple LogConsumer that writes the formatted log events to a file
 * named in its configuration element.
 */
public class FileLogConsumer
    extends AsynchronousLogConsumer
{

    /**
     * Utility string formatting class.
     */
    private final static MessageFormat MSG =
        new MessageFormat(LogEvent.LOG_FORMAT+"\r\n");


    /**
     * The stream that outputs to the listing file.
     */
    private PrintStream _stream = null;


    /**
     * Constructor.  Retrieves configuration information and creates the
     * output stream.  Throws and exception if the configuration
     * information is invalid.
     */
    public FileLogConsumer(Element configuration)
       throws FileNotFoundException
    {
        // A missing filename gives a null path, and new File then throws NullPointerException
        // rather than FileNotFoundException.
        File file = new File(getText("filename/text()", configuration));
        // Opening truncates any existing file; nothing is appended.
        _stream = new PrintStream(new FileOutputStream(file));
    }


    /**
     * Processes the LogEvent and logs it appropriately.
     *
     * @param evt The event to be logged.
     */
    public void doConsume(LogEvent evt)
    {
        // MSG ends with CRLF, so each event becomes one line whatever the platform separator.
        _stream.print(evt.getLogString(MSG));
    }


    /**
     * Overriden to shutdown the underlying outputstream.
     */
    public void doShutdown()
    {
        // Errors are printed, not thrown, so a failed close does not stop the shutdown of other
        // consumers.
        try { _stream.close(); } catch (Exception e) { e.printStackTrace(); }
    }


    /**
     * Utility method for retrieving a piece of text from the "element",
     * based on the given xpath.  If there is more than one match, only
     * the first match is returned merely for convenience.  If the match
     * cannot be found, the default is used instead.
     *
     * @param path     The xpath to retrieve the text.
     * @param context  The element to retrieve the text from.
     * @param def      The default return value if the element cannot be
     *                 found.
     *
     * @return The text from the expected element, or the default value
     *         if not found.
     */
    private String getText(String path, Element context, String def)
    {
        XPath xpath = XPathFactory.createXPath(path);
        Vector v = xpath.evaluate(context);
        // The first match is assumed to be a Text node; a non-text match throws
        // ClassCastException.
        if (v.size() != 0) return ((Text) v.elementAt(0)).getText();
        else return def;
    }


    /**
     * Utility method for retrieving a piece of text from the "element",
     * based on the given xpath.  If there is more than one match, only
     * the first match is returned merely for convenience.  If the match
     * cannot be found, a null value is returned.
     *
     * @param xpath    The xpath to retrieve the text.
     * @param context  The element to retrieve the text from.
     *
     * @return The text from the expected element, or null if not found.
     */
    private String getText(String xpath, Element context)
    {
        return getText(xpath, context, null);
    }


}
