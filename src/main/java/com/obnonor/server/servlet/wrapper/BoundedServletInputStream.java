package com.obnonor.server.servlet.wrapper;

import java.io.IOException;

import javax.servlet.ServletInputStream;

/**
 * A wrapper around a ServletInputStream that simply bounds the number of bytes
 * that can be read from the stream.
 */
public class BoundedServletInputStream extends ServletInputStream {

    private int _numBytesRead = 0;
    private int _numBytesToRead = -1;
    private ServletInputStream _underlyingStream = null;


    /**
     * Creates a Bounded inputstream over the specified stream whose size is
     * numBytesToRead bytes.
     *
     * @param source The stream to read bytes from.
     * @param numBytesToRead The number of bytes to read from source.
     */
    public BoundedServletInputStream(ServletInputStream source, int numBytesToRead) {
        _underlyingStream = source;
        _numBytesToRead = numBytesToRead;
    }


    /**
     * Read up to <code>numBytesToRead</code> bytes from the underlying stream.
     * After the total number of <code>numBytesToRead</code> is reached, a value
     * of -1 will be returned indicating the end of the stream.
     *
     * @return -1 or the next byte of data.
     */
    public int read() throws IOException {
        // The count is checked before reading, so exactly numBytesToRead calls reach the
        // underlying stream. A bound of zero or less yields end of stream at once.
        if (_numBytesRead >= _numBytesToRead) {
            return -1;
        }
        // The count rises even when the underlying stream returns -1, so an early end of the
        // source does not extend the bound.
        _numBytesRead++;
        return _underlyingStream.read();
    }


    /**
     * Returns the number of bytes that should be read from the underlying stream.
     */
    public int getNumBytesToRead() {
        // This returns the configured bound, not how many bytes are still left.
        return _numBytesToRead;
    }


    public boolean isFinished() {
        return _numBytesRead >= _numBytesToRead;
    }

    public boolean isReady() {
        return true;
    }

    public void setReadListener(javax.servlet.ReadListener readListener) {
        throw new UnsupportedOperationException();
    }
}
