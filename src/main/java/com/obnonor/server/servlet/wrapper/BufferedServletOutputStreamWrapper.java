package com.obnonor.server.servlet.wrapper;

import com.obnonor.common.util.Configuration;
import com.obnonor.util.ResourceDictionary;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.ServletOutputStream;

/**
 * This class is responsible for buffering up and writing out content produced by the user's
 * servlets. It is also responsible for writing out the boundaries that surround multipart
 * data.
 */
public class BufferedServletOutputStreamWrapper extends MultipartServletOutputStreamWrapper {

    /**
     * Specified in Configuration file.
     */
    private final static int INITIAL_BUFFER_SIZE = Configuration.getInteger("/server/output-stream-wrapper/@bufferSize", "obnonor.xml", 8 * 1024);
    private ByteArrayOutputStream _buffer = new ByteArrayOutputStream();
    private ServletOutputStream _actual = null;
    private boolean _headersWritten = false;
    private boolean _bodyWritten = false;

    /**
     * Create a new wrapper.
     *
     * @param actual The real stream the content is written to
     * @param boundary Delimits the multipart boundaries
     */
    BufferedServletOutputStreamWrapper(ServletOutputStream actual, String boundary) throws IOException {
        super(boundary);
        this._actual = actual;
    }

    /**
     * Getter for the size of the buffer, at least the initial size.
     */
    int getBufferSize() {
        // This reports the larger of the configured size and the bytes held now. With the default
        // of 8192 and 10000 buffered bytes, it returns 10000.
        return (INITIAL_BUFFER_SIZE >= _buffer.size()) ? INITIAL_BUFFER_SIZE : _buffer.size();
    }

    /**
     * Clears the part headers and the buffered content.
     */
    void reset() {
        // Once part headers have gone out, they cannot be recalled, so a reset must fail rather
        // than silently clear them.
        if (_headersWritten) {
            throw new IllegalStateException(ResourceDictionary.getMessage("cannotResetResponseCommitted",
                                                                          BufferedServletOutputStreamWrapper.class));
        }
        clearHeaders();
        _buffer.reset();
    }

    /**
     * Clears the buffered content.
     */
    void resetBuffer() {
        // Body bytes already sent cannot be withdrawn. Before the first flush, clearing the buffer
        // simply discards the pending content.
        if (_bodyWritten) {
            throw new IllegalStateException(ResourceDictionary.getMessage("cannotResetResponseCommitted",
                                                                          BufferedServletOutputStreamWrapper.class));
        }
        _buffer.reset();
    }

    /**
     * Flushes the content, writes the ending boundary and closes the real stream.
     */
    public void reallyClose() throws IOException {
        // The order matters. Pending headers and body are written first, then the closing
        // boundary, and only then is the real stream closed.
        flush();
        writeEndingBoundary();
        _actual.close();
    }

    protected ServletOutputStream getActualStream() {
        return _actual;
    }

    protected int getLengthOfDataInBuffer() {
        return _buffer.size();
    }

    /**
     * Writes an int to local buffer.
     */
    public void write(int b) throws IOException {
        _buffer.write(b);
    }

    /**
     * Writes out a byte array to the local buffer.
     */
    public void write(byte[] bytes, int offset, int length) throws IOException {
        _buffer.write(bytes, offset, length);
    }

    /**
     * Writes out a byte array to the local buffer.
     */
    public void write(byte[] bytes) throws IOException {
        _buffer.write(bytes);
    }


    /**
     * Write out the buffered items to the ServletOutputStream or the
     * xml absorption stream.
     */
    public void flush() throws IOException {
        writeHeadersIfNeeded();
        // This is set even when the superclass had already written the headers, which keeps
        // reset() failing after any flush.
        _headersWritten = true; // this prevents us from resetting headers later

        XmlAbsorptionOutputStreamSplitter absorptionStream = getAbsorptionOutputStream();

        if (absorptionStream == null) {
            // With no absorption stream, bytes go straight to the client. Otherwise the splitter
            // receives them and decides what reaches the real stream.
            _buffer.writeTo(_actual);
            _actual.flush();
        }
        else {
            _buffer.writeTo(absorptionStream);
            absorptionStream.flush();
        }

        // This is set even if the buffer was empty, so resetBuffer() fails after any flush.
        _bodyWritten = true;

        _buffer.reset(); // reset buffer for new content
    }

    /**
     * Just flush the stream.
     */
    public void close() throws IOException {
        // Close only flushes. The real stream stays open so further parts can follow, and
        // reallyClose() ends the response.
        flush();
    }

}
