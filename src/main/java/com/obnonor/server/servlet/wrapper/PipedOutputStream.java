/*
 * Writes bytes straight into the ring buffer of the connected PipedInputStream, using that
 * stream's positions and lap counters under the lock on its buffer. The writer blocks while the
 * buffer is full and wakes the reader after each write. Closing either end sets the same closed
 * flag, which stops further writes and lets the reader drain what remains before seeing end of
 * stream.
 */
package com.obnonor.server.servlet.wrapper;

import com.obnonor.util.ResourceDictionary;

import java.io.IOException;
import java.io.OutputStream;

public class PipedOutputStream extends OutputStream {
  /* Instance fields...
   */
  PipedInputStream _sink;
  
  /* Fields...
   */
  byte[] _oneByte = new byte[1];
  
  /* Class attributes...
   */
  // I18N
  private static final String MSG_UNCONNECTED_PIPE = ResourceDictionary.getMessage("unconnectedPipe", PipedOutputStream.class);
  // I18N
  private static final String MSG_PIPE_ALREADY_CONNECTED = ResourceDictionary.getMessage("pipeAlreadyConnected", PipedOutputStream.class);
  // I18N
  private static final String MSG_BROKEN_PIPE = ResourceDictionary.getMessage("brokenPipe", PipedOutputStream.class);

  public PipedOutputStream() throws IOException {
    this(null);
  }
  
  public PipedOutputStream(PipedInputStream sink) throws IOException {
    if (sink != null) {
      connect(sink);
    }
  }
  
  public void close() throws IOException {
    if (_sink == null) {
      throw new IOException(MSG_UNCONNECTED_PIPE);
    }

    synchronized (_sink._buffer) {
      // The flag is set under the lock, so a reader waiting on an empty buffer sees it when flush
      // wakes it.
      _sink._closed = true;
      flush();
    }
  }
  
  public void connect(PipedInputStream sink) throws IOException {
    if (_sink != null) {
      throw new IOException(MSG_PIPE_ALREADY_CONNECTED);
    }
    _sink = sink;
    // Links both ends so either stream can reach the shared buffer and closed flag.
    _sink._source = this;
  }
  
  protected void finalize() throws Throwable {
    close();
  }
  
  public void flush() throws IOException {
    synchronized (_sink._buffer) {
      _sink._buffer.notifyAll();
    }
  }
  
  public void write(int b) throws IOException {
    _oneByte[0] = (byte)b;
    write(_oneByte);
  }
  
  public void write(byte[] b) throws IOException {
    write(b, 0, b.length);
  }
  
  public void write(byte[] b, int off, int len) throws IOException {
    if (_sink == null) {
      throw new IOException(MSG_UNCONNECTED_PIPE);
    }
    if (_sink._closed) {
      throw new IOException(MSG_BROKEN_PIPE);
    }
    synchronized (_sink._buffer) {
      while (len != 0) {
        // Full buffer: the writer is a lap ahead at the same index; if the reader has since
        // closed, the remaining bytes are dropped without an error.
        if (_sink._writePosition == _sink._readPosition &&
            _sink._writeLaps > _sink._readLaps) {
          if (_sink._closed) {
            return;
          }
          try {
            // Notify, just in case the data bytes had been depleted
            // the last time around...
            _sink._buffer.notifyAll();
            // Wait to be notified by our friendly input stream once it
            // has consumed the data bytes that already reside in the
            // buffer...
            _sink._buffer.wait();
          } catch (InterruptedException e) {
            throw new IOException(e.getMessage());
          }
        } else {
          // Fills only the free run up to the read position, or up to the array end when the
          // reader is behind; e.g. write at 1000 and read at 200 in 1024 bytes gives 24, after
          // which the index wraps to 0.
          int amount = Math.min(len, (_sink._writePosition < _sink._readPosition ?
              _sink._readPosition : _sink._buffer.length) -
              _sink._writePosition);
          System.arraycopy(b, off, _sink._buffer, _sink._writePosition, amount);
          
          _sink._writePosition += amount;
          if (_sink._writePosition == _sink._buffer.length) {
            _sink._writePosition = 0;
            _sink._writeLaps++;
          }
          off += amount;
          len -= amount;
        }
      }
      
      _sink._buffer.notifyAll();
    }
  }
  
}
