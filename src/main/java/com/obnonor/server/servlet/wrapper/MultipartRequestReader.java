package com.obnonor.server.servlet.wrapper;

import com.obnonor.server.resourcepool.bytebuffers.ByteBufferPool;
import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

/**
 * Reads in the raw stream of bytes coming in on a multipart request.
 * It carves the request up into its separate parts and presents them
 * as distinct streams.
 * The request must be read "sequentially": call getStreamForNextPart,
 * which will return a stream that is bounded to the current part in
 * the request. If it returns null then there are no more parts to read.
 */
public class MultipartRequestReader {

    private static Log s_log = LogFactory.getLog("MultipartRequestReader");

    private ServletInputStream _sourceInputStream = null;
    private HashMap _headers = new HashMap();

    private String _boundary = null;
    private String _endingBoundary = null;

    /**
     * Creates a new reader over the specified request.
     * @param request The Request whose data will be read by this class.
     */
    public MultipartRequestReader(HttpServletRequest request) throws IOException, MalformedRequestException {
        // The stream is obtained before validation, so the request body is claimed even when a
        // MalformedRequestException follows.
        _sourceInputStream = request.getInputStream();

        // first we look at the content-type header to determine the boundary of the
        // multipart request
        if (request.getContentType() == null) {
            throw new MalformedRequestException(MalformedRequestException.BAD_REQUEST_NO_CONTENT_TYPE_HEADER);
        }

        String boundary = getBoundaryFromContentType(request.getContentType());
        if (boundary == null) {
            throw new MalformedRequestException(MalformedRequestException.BAD_REQUEST_NO_BOUNDARY_DEFINED);
        }

        // Part delimiter lines are "--" plus the boundary, and the final delimiter also ends with
        // "--".
        _boundary = new StringBuffer().append("--").append(boundary).toString();
        _endingBoundary = new StringBuffer().append("--").append(boundary).append("--").toString();
    }


    /**
     * Reads up to the next boundary and the headers of that part, and returns
     * a stream bounded by the part's Content-Length. Returns null if there is
     * no further part, no Content-Length header, or the part could not be read.
     */
    public BoundedServletInputStream getStreamForNextPart() {
        try {
            if (!readNextBoundaryAndHeaders()) {
                return null;
            }
            // Header names are matched exactly, case included, so a part sending "content-length"
            // is treated as having no length.
            Vector v = getHeaderValues("Content-Length");
            if (v == null) {
                return null;
            }
            // Only the first value is used if the header repeats.
            String contentLength = (String) v.firstElement();
            int cl = Integer.parseInt(contentLength);
        // return a bounded stream
            return new BoundedServletInputStream(_sourceInputStream, cl);
        }
        catch (NumberFormatException nfe) {
            // A non-numeric length is logged and treated like the end of parts.
            s_log.exception(nfe);
        }
        catch (IOException ioe) {
            s_log.exception(ioe);
        }
        return null;
    }

    /**
     * Returns an Iterator to loop through the
     * headers of the current partition
     */
    public Iterator headerNameIterator() {
        return _headers.keySet().iterator();
    }



    /**
     * Get the values of the sent header.
     * @param header String representation of the name of the headler.
     * @return Vector The values of the header.
     */
    public Vector getHeaderValues(String header) {
        return (Vector) _headers.get(header);
    }

    /**
     * Read into the stream until the next boundary marker, indicating the end
     * of the current "part" and the beginning of the next one, is found.
     * Return true if another boundry is found, signifying another part exists.
     * Return false if the end boundary is found, or if nothing was found at all,
     * signifying there are no more parts and the stream is empty.
     *
     * This method should only be called on a stream that is NOT bounded.
     */
    private boolean readNextBoundaryAndHeaders() throws IOException {
        // Headers are cleared first, so after a false return the previous part's headers are gone.
        _headers.clear();
        // A line longer than 16 KB is split across reads, so a boundary only matches if it falls
        // at the start of a read.
        byte[] buf = ByteBufferPool.checkout(16 * 1024);
        try {
            int read = 0;
            while ((read = _sourceInputStream.readLine(buf, 0, buf.length)) != -1) {
                // Trimming lets the boundary match whether the line ends in CRLF or just LF.
                String temp = new String(buf, 0, read).trim();
                if (temp.equals(_boundary)) {
                    break;
                }
                if (temp.equals(_endingBoundary)) {
                    return false;
                }
            }
            // A blank line ends the headers. Since lines are trimmed, a line holding only
            // whitespace also counts as blank.
            while ((read = _sourceInputStream.readLine(buf, 0, buf.length)) > 0) {
                String line = new String(buf, 0, read).trim();
                if (line.length() == 0) {
                    break;
                }
                parseHeader(line);
            }
            // End of stream during the header lines means no usable part.
            if (read == -1) {
                return false;
            }
            return true;
        }
        finally {
            ByteBufferPool.checkin(buf);
        }
    }



    /**
     * *SHOULD ONLY BE CALLED BY READNEXTBOUNDARYANDHEADERS
     * Parses the header line into name:value pairs and stores
     * them into this instances headers Hashmap.
     *
     */
    private void parseHeader(String header) {
        StringTokenizer toker = new StringTokenizer(header,":");
        // A line without a colon gives only one token, and nextToken() then throws
        // NoSuchElementException. A value containing ':' is cut at the first colon, for example
        // "a: b:c" stores "b".
        String name = toker.nextToken();
        String value = toker.nextToken().trim();

        Vector v = (Vector) _headers.get(name);
        if (v == null) {
            v = new Vector();
        }
        v.add(value);
        // Repeated names keep every value, in order.
        _headers.put(name, v);
    }



    /**
     * Returns a string containing the
     * boundary as a string.
     * If no boundary exists, a null will be returned
     */
    private String getBoundaryFromContentType(String raw) {
        // boundary is defined as: boundary="--------------------"

        // search for boundary=
        int boundaryEqualsIndex = raw.indexOf("boundary=");
        if (boundaryEqualsIndex == -1) {
            return null; // boundary not defined
        }

        // With "multipart/mixed; boundary=\"abc\"; x=1" the text between "boundary=" and the next
        // ';' is "\"abc\"", which becomes abc.
        int beginIndex = boundaryEqualsIndex + "boundary=".length();
        int endingIndex = raw.indexOf(";", beginIndex);
        if (endingIndex == -1) {
            endingIndex = raw.length();
        }

        String boundary = raw.substring(beginIndex, endingIndex);
        boundary = boundary.trim();
        // Quotes are removed only when both ends are quoted. A single quote mark stays as given.
        if (boundary.startsWith("\"") && boundary.endsWith("\"")) {
            boundary = boundary.substring(1, boundary.length() - 1);
        }

        return boundary;
    }
}
