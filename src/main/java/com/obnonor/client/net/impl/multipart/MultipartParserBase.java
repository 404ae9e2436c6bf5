package com.obnonor.client.net.impl.multipart;

import com.obnonor.client.net.HttpResponseInternal;
import com.obnonor.client.net.MultipartResponseListener;
import com.obnonor.client.net.TimeoutException;
import com.obnonor.client.net.factory.HttpFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Parses multipart content into parts. File parts are returned in the Vector.
 * Form fields are passed to a MultipartResponseListener if one is given, otherwise they are
 * returned in the Vector as well.
 */
public class MultipartParserBase {
	private long contentLength = -1L;
	private String encoding;
	private byte[] buffer = null;

	/**
	 * A null stream throws, and a null boundary is passed on as null bytes. File parts are always
	 * returned. Form fields are returned only when the listener is not a MultipartResponseListener. An
	 * IOException is reported to a MultipartResponseListener and then rethrown. The buffer is kept even when
	 * parsing fails.
	 */
	public Vector parseRequest(InputStream in,String boundary,EventListener listener)
		throws java.io.IOException, TimeoutException, MultipartParserException {
		if (null == in)
			throw new NullPointerException("InputStream parameter");
		Vector v = new Vector();
		ConnectionContext works = null;
		try {
			byte[]bound =null;
			Hashtable head;
			boolean parse = true;
			if(boundary != null) {
				// getBytes uses the platform default charset.
				bound = boundary.getBytes();
			}
			works = new ConnectionContext(in,bound);
			works.setEncoding(encoding);
			// If the stream has no delimiter at all, startParts returns false and an empty Vector
			// is returned.
			boolean more = works.startParts();
			while(more) {
				String headers = works.readHeaders();
				head = parseHeaders(headers);
				if(getFieldName(head)==null){
					works.skipContent();
					more = works.nextPart();
					continue;
				}
				//nested multipart: read its parts with the inner boundary
				String contentType = getHeader(head,"Content-type");
				if(contentType != null && contentType.startsWith("multipart/mixed")) {
					// The 9 is the length of "boundary=". For example, "multipart/mixed;
					// boundary=abc" gives "abc".
					int index = contentType.indexOf("boundary=");
					byte[] nested = contentType.substring(index + 9).getBytes();
					// The nested parse stops at its closing delimiter. setBoundary clears that
					// state again when the outer boundary is restored below.
					works.setBoundary(nested);
					// Only nested parts with a filename are kept, and the rest are skipped. The
					// outer boundary must be restored afterwards or later outer parts are split on
					// the inner one.
					boolean innermore = works.startParts();
					while(innermore) {
						// Nested parts count as files only with a form-data or attachment
						// disposition that has a filename.
						String filename = getFileName(parseHeaders(works.readHeaders()));
						if(filename!=null){
							// add this part to the results
							HttpResponseInternal render = createPart();
							OutputStream out = render.getOutputStream();
							try {
								works.readContentTo(out);
							} finally {
								// Closed in finally, so the part's stream is closed even when
								// reading fails.
								out.close();
							}
							v.addElement(render);
						}else
							works.skipContent();
						innermore= works.nextPart();
					}
					// reset to outer boundary
					works.setBoundary(bound);
				}
				else if(getFileName(head)!=null){
					// add this part to the results
					HttpResponseInternal render = createPart();
					OutputStream out = render.getOutputStream();
					try {
						works.readContentTo(out);
					} finally {
						out.close();
					}
					v.addElement(render);
				} else {
					//form field
					HttpResponseInternal render = createPart();
					OutputStream out = render.getOutputStream();
					try {
						works.readContentTo(out);
					} finally {
						out.close();
					}
					// Hashtable enumeration has no fixed order, so the headers are added in
					// arbitrary order.
					Enumeration en = head.keys();
					while  (en.hasMoreElements()) {
						String header = (String) en.nextElement();
						// put all the headers of the form-fields into the results
						render.addResponseHeader(header, (String)head.get(header));
					}
					// tell caller we just got a formfield
					if(listener!=null && listener instanceof MultipartResponseListener){
						// once one is rejected, the rest are not passed on
						if(parse) {
							//only ask if listener hasn't already rejected one
							parse = ((MultipartResponseListener) listener).onNextPart(render);
						}
					} else
						v.addElement(render);
				}
				more = works.nextPart();
			}
		} catch (java.io.IOException ioex) {
			if(listener!=null && listener instanceof MultipartResponseListener){
				((MultipartResponseListener)listener).onParserException(ioex);
			}
			throw ioex;
		} finally {
			// Runs on failure too, so getPreamble reflects this parse even when it throws.
			if(works != null)
				setPreamble(works.getBuffer());
		}
		return v;
	}
	/**
	 * Returns the trimmed filename from a form-data or attachment Content-disposition, or null
	 * when there is none or its quote is not closed.
	 */
	protected String getFileName(Hashtable headers) {
		String fn = null;
		String cd = getHeader(headers, "Content-disposition");
		if (cd != null && (
			cd.startsWith("form-data") || cd.startsWith("attachment"))) {
			// The 10 is the length of filename=". For example, filename=" a.txt " gives "a.txt"
			// after trimming.
			int fn1 = cd.indexOf("filename=\"");
			int fn2 = cd.indexOf('\"', fn1 + 10);
			if (fn1 != -1 && fn2 != -1) {
				fn = cd.substring(fn1 + 10, fn2).trim();
			}
		}
		return fn;
	}
	protected String getFieldName(Hashtable headers) {
		String cd = getHeader(headers, "Content-disposition");
		String fn = null;
		if (cd != null && cd.startsWith("form-data")) {
			// The 6 is the length of name=". The first occurrence in the header is used.
			int fn1 = cd.indexOf("name=\"");
			int fn2 = cd.indexOf('\"', fn1 + 6);
			if (fn1 != -1 && fn2 != -1) {
				fn = cd.substring(fn1 + 6, fn2);
			}
		}
		// Never returns null. A part without a form-data name gets "EmptyHeader" when it has no
		// headers and "StandardHeader" otherwise.
		if (fn == null) {
			if(headers.size()==0)
				fn = "EmptyHeader";
			else
				fn = "StandardHeader";
		}
		return fn;
	}
	/**
	 * Creates a container which can be used to hold multipart data.
	 */
	protected HttpResponseInternal createPart() {
		return HttpFactory.newResponseInstance();
	}

	/**
	 * Parses the given header text into a table of header names and values.
	 * <CODE>CRLF</CODE> ends a header-line, while an empty line ends the
	 * header-list. Repeated headers are joined with commas.
	 * @param headers Header-part of an HTTP multi-part segment.
	 */
	protected Hashtable parseHeaders(String headers) {
		Hashtable headerTable = new Hashtable();
		// A header line, including its CRLF, must fit in 1024 chars. A longer line throws an index
		// exception, which ends parsing with the headers read so far.
		char[]header = new char[1024];
		int index = 0;
		int pos = 0;
		boolean done = false;
		
		// Text that ends without an empty line runs charAt past the end. The catch turns that into
		// the end of parsing, so the table holds the lines read so far.
		try {
			while(!done) {
				StringBuffer header_line = new StringBuffer();
				index=0;
				// A line is copied up to and including its CRLF, and index - 2 then drops the
				// CRLF.
				while(!(index>=2 && header[index-2]=='\r' && header[index-1]=='\n')) {
					header[index++]=headers.charAt(pos++);
				}
				header_line.append(new String(header, 0, index-2));
				index=0;
				// an empty line means the headers are done
				if ("".equals(header_line.toString())) { // final header-line
					done = true;
					continue;
				} else {
					int colon = header_line.indexOf(":");
					// skip lines without a colon
					if (colon == -1)
						continue;
					// The name ends at the first colon, so "Host: a:80" gives the name "Host" and
					// the value "a:80".
					String name = header_line.substring(0,header_line.indexOf(":")).trim();
					String value = header_line.substring(header_line.indexOf(":") + 1).trim();
					// join with previously seen header
					if (getHeader(headerTable, name) != null) {
						// For example, "Accept: a" then "Accept: b" become "a,b".
						headerTable.put(name, new StringBuffer().append(getHeader(headerTable, name)).append(',').append(value).toString());
					} else
						headerTable.put(name, value);
				}
			}
		} catch(IndexOutOfBoundsException iex){//end of header text reached
		}
		return headerTable;
	}

	/**
	 * The lookup ignores case and only trims the name, so "Content-Type" is also found as
	 * "Content-type".
	 */
	protected final String getHeader(Hashtable headers, String name) {
		// The exact key is tried first. Otherwise the first case-insensitive match in enumeration
		// order wins.
		String key = name.trim();
		String value = (String)headers.get(key);
		if (value == null) {
			Enumeration en = headers.keys();
			while (en.hasMoreElements()) {
				String k = (String) en.nextElement();
				if (key.equalsIgnoreCase(k))
					return (String)headers.get(k);
			}
		}
		return value;
	}
	/**
	 * Null until a parse has run. After that it holds the preamble of the most recent parse, which
	 * may be empty.
	 */
	public byte[] getPreamble() {
		return buffer;
	}
	public void setPreamble(byte[] b) {
		this.buffer = b;
	}
}
