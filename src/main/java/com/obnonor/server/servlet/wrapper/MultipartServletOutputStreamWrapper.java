package com.obnonor.server.servlet.wrapper;

import com.obnonor.server.util.ObnonorClassLoader;
import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;
import com.obnonor.util.ResourceDictionary;
import com.obnonor.xml.DocumentRegistry;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.ServletOutputStream;

/**
 * This class is a wrapper around an OutputStream that should perform 2 things. First
 * it should write multipart data boundaries and headers around the data written to it.
 * And second, it should filter what xml content should be written out to dom orfeus
 * if a DOM in orfeus is absorbing the content.
 * @see #writeBoundary
 * @see com.obnonor.server.servlet.wrapper.BufferedServletOutputStreamWrapper for concrete in-memory implementation
 */
public abstract class MultipartServletOutputStreamWrapper extends ServletOutputStream {

    /**
     * Each delimiter starts with CRLF so the previous body's last line ends before the "--"
     * marker.
     */
    private static final String BOUNDARY_PREFIX = "\r\n--";
    private static final String ENDING_BOUNDARY_SUFFIX = "--";
    private static final byte[] CRLF = "\r\n".getBytes();

    private static final Log s_log = LogFactory.getLog("ObnonorServlet");

    // BasicDocumentRegistry.areServerDocumentsPresent(), looked up lazily by reflection
    private static Method s_isUiOrDatasetPresentMethod = null;

    private String _boundary = null;
    private HashMap _headers = new HashMap();
    private boolean _headersWritten = false;
    private boolean _leadingBoundaryWritten = false;

    // this stream filters out xincludes and if needed absorbs content into a dom orfeus
    private XmlAbsorptionOutputStreamSplitter _xmlAbsorptionStream = null;

    // -------------------------------------------------------------------------------------> initialization
    /**
     * Lazily looks up the method object that checks for obnonor document presence. The lookup
     * may fail, in which case the failure is logged and null is returned.
     */
    private static synchronized Method getIsUiOrDatasetPresentMethod() {
        if (s_isUiOrDatasetPresentMethod == null) {
            try {
                // must load orfeus class
                ObnonorClassLoader loader = ObnonorClassLoader.getInstance();
                // The class is loaded through ObnonorClassLoader by name, so this wrapper has no
                // compile-time dependency on it.
                Class bdpClass = Class.forName("com.obnonor.server.xml.BasicDocumentRegistry", true, loader);

                // now get the method
                s_isUiOrDatasetPresentMethod = bdpClass.getDeclaredMethod("areServerDocumentsPresent", null);
            }
            // rethrow runtime exceptions
            catch (RuntimeException e) {
                // Runtime exceptions propagate to the caller, while checked lookup failures are
                // only logged and leave null.
                throw e;
            }
            // catch everything else
            catch (Exception e) {
                s_log.exception(ResourceDictionary.getMessage("couldNotObtainRegistry", MultipartServletOutputStreamWrapper.class), e);
            }
        }

        return s_isUiOrDatasetPresentMethod;
    }

    /**
     * Create a new wrapper.
     *
     * @param boundary The boundary String delimiting parts
     */
    public MultipartServletOutputStreamWrapper(String boundary) {
        this._boundary = boundary;
    }


    /**
     * Set headers for a particular "part" of the multipart response. Since each part
     * resembles its own http request/response exchange, we can specify headers that
     * pertain to it. Headers can only be set while the headers of the current part
     * have not yet been written; otherwise an Exception will be thrown.
     *
     * Headers are written when the stream is first flushed after a boundary
     * (see writeBoundary()).
     *
     * @param headerName The name of the header
     * @param headerVal The value of the header
     */
    public void setHeaderForPart(String headerName, String headerVal) throws WrapperException {
        // Headers belong to the part whose headers are not yet on the wire. After the first flush
        // of a part, changes are refused until writeBoundary().
        if (_headersWritten) {
            throw new WrapperException("partHeadersAlreadyCommitted");
        }

        // This replaces any earlier values for the same name.
        Vector v = new Vector(1);
        v.add(headerVal);
        _headers.put(headerName, v);
    }

    /**
     * Same as setHeaderForPart(hdr, val) except this method allows multiple
     * values per name to be used. All the header constraints specified in
     * setHeaderForPart(hdr, val) also apply to this method.
     *
     * @param headerName The name of the header
     * @param headerVal The value of the header
     */
    public void addHeaderForPart(String headerName, String headerVal) throws WrapperException {
        if (_headersWritten) {
            throw new WrapperException("partHeadersAlreadyCommitted");
        }

        Vector v = (Vector) _headers.get(headerName);
        if (v == null) {
            // The first value for a name goes through setHeaderForPart, which creates the list.
            setHeaderForPart(headerName, headerVal);
        }
        else {
            v.add(headerVal);
        }
    }


    /**
     * Writes out the multipart boundary to the underlying stream and resets our internal
     * boundary flag which causes subsequent writes to write their headers out.
     */
    public void writeBoundary() throws IOException, WrapperException {

        byte[] boundaryBytes = new StringBuffer().append(BOUNDARY_PREFIX).append(_boundary).toString().getBytes();

        // Any buffered body must be flushed first, or it would land after the boundary in the
        // wrong part.
        if (getLengthOfDataInBuffer() > 0) {
            throw new WrapperException("cannotWriteBoundaryBeforePreviousBody");
        }
        // This also means the first part must be flushed once (writing the leading boundary and
        // headers) before any boundary can be written.
        if (!_headersWritten) {
            throw new WrapperException("cannotWriteBoundaryBeforePreviousHeaders");
        }

        // This is written straight to the real stream, bypassing the absorption stream.
        getActualStream().write(boundaryBytes);
        getActualStream().flush();

        // reset since we just wrote a boundary so we'll allow the user to write headers again
        _headersWritten = false;

        // release this part's absorption stream
        if (_xmlAbsorptionStream != null) {
            // The splitter is scoped to one part. Closing it here finishes that part's absorption
            // before the next part begins.
            _xmlAbsorptionStream.close();
            _xmlAbsorptionStream = null;
        }

        _headers.clear(); // no longer need to keep a copy
    }


    /**
     * This method will be called to setup the dom absorption for a particular part of the
     * multipart response. This is when we decide if the content for this part (all of which
     * will be written before the next boundary) should be directed towards dom orfeus.
     *
     * @throws IOException if the absorption stream cannot be created.
     */
    void setUpDomAbsorptionForCurrentPart(DocumentRegistry dp, String documentPrefix) throws IOException {
        // when checking if we should absorb the content...
        if (shouldAbsorbContent(dp)) {
            if (s_log.isDebug()) {
                s_log.debug(ResourceDictionary.getMessage("absorbingContent", MultipartServletOutputStreamWrapper.class));
            }
            // The splitter wraps the real stream, so content it passes through still reaches the
            // client.
            _xmlAbsorptionStream = new XmlAbsorptionOutputStreamSplitter(dp, getActualStream(), documentPrefix);
        }
        else if (s_log.isDebug()) {
            s_log.debug(ResourceDictionary.getMessage("notAbsorbingContent", MultipartServletOutputStreamWrapper.class));
        }
    }


    /**
     * This method will be called to setup a dom absorption of the specified xincludeId
     * in the current part.
     *
     * @throws IOException if the absorption stream cannot be created.
     */
    void setUpXincludeDomAbsorptionForCurrentPart(DocumentRegistry dp, String documentPrefix, String xincludeId) throws IOException {
        // when checking if we should absorb the content...
        if (shouldAbsorbContent(dp)) {
            _xmlAbsorptionStream = new XmlAbsorptionOutputStreamSplitter(dp, getActualStream(), documentPrefix, xincludeId);
        }
    }


    /**
     * Some part of this response wrapper has an exception. Inform the dom absorption stream that this
     * is happening.
     * @param e The exception to pass on
     */
    void propogateExceptionToDomAbsorber(IOException e) {
        if (_xmlAbsorptionStream != null) {
            _xmlAbsorptionStream.propagateException(e);
        }
    }

    /**
     * Subclasses route buffered body bytes through this when it is not null.
     */
    protected XmlAbsorptionOutputStreamSplitter getAbsorptionOutputStream() {
        return _xmlAbsorptionStream;
    }

    /**
     * Writes the leading boundary once, before the first part.
     */
    private void writeLeadingBoundaryIfNeeded() throws IOException {
        // nothing to do
        if (_leadingBoundaryWritten) {
            return;
        }

        // The flag is set before writing, so a failed write is not attempted again.
        _leadingBoundaryWritten = true;
        byte[] boundaryBytes = new StringBuffer().append(BOUNDARY_PREFIX).append(_boundary).toString().getBytes();
        getActualStream().write(boundaryBytes);
    }

    protected void writeEndingBoundary() throws IOException {
        // For the boundary "b", this writes "\r\n--b--".
        byte[] endingBoundaryBytes = new StringBuffer().append(BOUNDARY_PREFIX).append(_boundary).append(ENDING_BOUNDARY_SUFFIX).toString().getBytes();
        getActualStream().write(endingBoundaryBytes);
        getActualStream().flush();
    }


    /**
     * Displays the headers needed by the next chunk of data.
     * This needs to be sent in the following format:
     *    Header Name: Header Value\r\n
     * Followed by an additional \r\n indicating the end of the sent headers.
     */
    protected void writeHeadersIfNeeded() throws IOException {
        // possibly we need to send out a boundary
        writeLeadingBoundaryIfNeeded();

        // Headers go out once per part. writeBoundary() clears the flag for the next part.
        if (_headersWritten) {
            return; // nothing to do
        }

        // ends the boundary line
        getActualStream().write(CRLF);

        // now the headers
        // if there aren't any we still have to separate our headers from the
        // data by writing out a blank line.
        if (_headers.size() > 0) {
            Iterator keys = _headers.keySet().iterator();

            // for each name, lop through the corresponding values
            // and write them out
            while (keys.hasNext()) {
                String name = (String) keys.next();
                Vector values = (Vector) _headers.get(name);

                for (int i = 0; i < values.size(); i++) {
                    String value = (String) values.get(i);

                    StringBuffer buff = new StringBuffer(name);
                    buff.append(": ").append(value).append("\r\n");
                    getActualStream().write(buff.toString().getBytes());
                }
            }

        }

        // blank line separating the headers from the body,
        // written even if there are no headers
        getActualStream().write(CRLF);
        getActualStream().flush();

        // From here on, setHeaderForPart and addHeaderForPart throw until the next boundary.
        _headersWritten = true;
    }

    /**
     * Should only be called to clear headers when header have not been marked as previously written.
     */
    protected void clearHeaders() {
        _headers.clear();
    }

    // --------------------------------------------------------------------------------------> abstract
    public abstract void reallyClose() throws IOException;
    protected abstract ServletOutputStream getActualStream();
    protected abstract int getLengthOfDataInBuffer();
    abstract int getBufferSize();
    abstract void reset();
    abstract void resetBuffer();


    // -------------------------------------------------------------------------------------> decide if we should absorb content
    /**
     * This method determines if a chunk should be routed to a dom orfeus in the server.
     */
    private boolean shouldAbsorbContent(DocumentRegistry dp) {
        // determine if there are any server documents (in memory ui's or datasets) in orfeus
        Method isUiOrDatasetPresentMethod = getIsUiOrDatasetPresentMethod();

        boolean absorb = false;

        // could be null if orfeus is not present or the lookup above failed
        if (isUiOrDatasetPresentMethod == null) {
            // If presence cannot be checked, absorption is the default rather than skipping it.
            absorb = true;
        }

        try {
            // The reflected method is invoked on dp, so dp must be an instance of the loaded
            // registry class. Otherwise the resulting IllegalArgumentException is a runtime
            // exception and propagates.
            if (!absorb && (Boolean) isUiOrDatasetPresentMethod.invoke(dp, null)) {
                absorb = true;
            }
        }
        // rethrow runtime exceptions
        catch (RuntimeException e) {
            throw e;
        }
        // catch everything else
        catch (Exception e) {
            s_log.exception(ResourceDictionary.getMessage("notDeterminedAbsorbing", MultipartServletOutputStreamWrapper.class), e);
            // An undetermined check also defaults to absorbing.
            absorb = true; // we couldn't determine if we should absorb content, so we default to absorbing it
        }

        return absorb;
    }

    public boolean isReady() {
        return true;
    }

    public void setWriteListener(javax.servlet.WriteListener writeListener) {
        throw new UnsupportedOperationException();
    }
}
