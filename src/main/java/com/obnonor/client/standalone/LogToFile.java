/*
 * Buffers free-form text and client events in static strings shared by all instances, and writes
 * them to a file together with the UI document. equals serves as the entry point: a "logFile="
 * string sets the target path, and later strings and ClientEvents are appended. A Document
 * triggers flushLog, which overwrites the file and empties both buffers.
 */
package com.obnonor.client.standalone;

import com.obnonor.client.ClientEvent;
import com.obnonor.util.XmlUtils;
import com.obnonor.xml.Document;
import com.obnonor.xml.Element;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Enumeration;

// writes the logged messages, client events and UI document to a file
public class LogToFile
{
	private static String s_logFree = "";
	private static String s_logXml = "";
	private static String s_logFile = null;
	
	public static void log(String aMsg)
	{
		// Appends whether or not a log file has been set.
		s_logFree += aMsg;
	}
	
	private static void flushLog(String uiDom)
	{
		String data = "<LOG><UiDom>\n " + uiDom + "\n</UiDom>\n" + s_logXml + "<LogGeneric><![CDATA[\n" + s_logFree + "]]></LogGeneric>\n" + "</LOG>\n";
		try
		{
			FileWriter fr=new FileWriter(s_logFile);
			fr.write(data);
			fr.close();
			System.out.println(s_logFile + ", wrote " + data.length());
		}
		catch (IOException e)
		{

		}
		// Buffers are cleared even when the write failed, so each file holds only what arrived
		// since the previous flush.
		s_logFree = "";
		s_logXml = "";
	}
	
	public boolean equals(Object aMsg)
	{
		String str = null;
		
		if (aMsg instanceof String)
		{
			str = (String) aMsg;
			if (str.startsWith("logFile="))
			{
				s_logFile = str.substring(8);
				return false;
			}
		}
		if (s_logFile != null)
		{
			if (str != null)
			{
				s_logFree += str;
			}
			else if (aMsg instanceof ClientEvent)
			{
				ClientEvent evt = (ClientEvent) aMsg;
				s_logXml += "<ClientEvent ";
				for (Enumeration e = evt.getParameterNames ();e.hasMoreElements ();)
				{
					String pn = (String) e.nextElement ();

					String pv = evt.getParameter(pn);
					// Values starting with "nx" are written as just "nx-" instead of their
					// contents.
					if (pv.startsWith("nx"))
						pv = "nx-";
					s_logXml += pn + "=\"" + XmlUtils.encode(pv) + "\" ";
				}
				s_logXml += "/>\n"; 
			}
			else if (aMsg instanceof Document)
			{
				Document doc = (Document)aMsg;
					// flush log only if processing the UI (nb. documents)
					Element e = doc.getRootElement();
					int n = e.getChildCount();
					// Only the root's last child is serialized into the UiDom section.
					Element r = (Element) e.getChildAt(n-1);
					flushLog(r.toXmlWithoutAutoAssignedIds(true));
			}
		}
		// Returns false for every kind of argument.
		return false;
		
	}
}
