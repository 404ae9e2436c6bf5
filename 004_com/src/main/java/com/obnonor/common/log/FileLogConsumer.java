/*
 * Writes log events to a file named by the filename text of its configuration element, formatting
 * each one with the shared log format plus CRLF. The stream opened in the constructor is closed by
 * doShutdown.
 */
package com.obnonor.common.log;

import com.obnonor.util.LogEvent;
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

public class FileLogConsumer extends AsynchronousLogConsumer {

	private static final MessageFormat MSG = new MessageFormat(LogEvent.LOG_FORMAT + "\r\n");

	public FileLogConsumer(Element configuration) throws FileNotFoundException {
		// With no filename text, getText returns null and the File constructor throws
		// NullPointerException.
		File file = new File(getText("filename/text()", configuration));

		_stream = new PrintStream(new FileOutputStream(file));
	}

	public void doConsume(LogEvent evt) {
		_stream.print(evt.getLogString(MSG));
	}

	public void doShutdown() {
		try {
			_stream.close();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	private String getText(String path, Element context, String def) {
		XPath xpath = XPathFactory.createXPath(path);

		Vector v = xpath.evaluate(context);

		// Only the first match is used, and it is cast to Text, so the path must select text
		// nodes.
		if (v.size() != 0) {
			return ((Text)v.elementAt(0)).getText();
		}

		return def;
	}

	private String getText(String xpath, Element context) {
		return (getText(xpath, context, null));
	}

	private PrintStream _stream = null;
}
