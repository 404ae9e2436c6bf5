/*
 * Receives bytes from a connected PipedOutputStream through a fixed-size ring buffer that this
 * stream owns and the writer fills directly. Read and write positions, plus lap counters, tell an
 * empty buffer (same position, same laps) from a full one (same position, writer one lap ahead).
 * Both sides lock on the buffer array itself. Each waits on it while it can make no progress and
 * calls notifyAll after moving data.
 */
package com.obnonor.server.servlet.wrapper;

import com.obnonor.util.ResourceDictionary;

import java.io.IOException;
import java.io.InputStream;

public class PipedInputStream extends InputStream {
  /* Instance fields...
   */
  byte[] _buffer;
  boolean _closed = false;
  int _readLaps = 0;
  int _readPosition = 0;
  PipedOutputStream _source;
  int _writeLaps = 0;
  int _writePosition = 0;

  /* Fields...
   */
  byte[] _oneByte = new byte[1];
  
  /* Constants... 
   */
  static final int DEFAULT_BUFFER_SIZE = 1024;

  /* Class attributes...
   */
  // I18N
  private static final String MSG_UNCONNECTED_PIPE = ResourceDictionary.getMessage("inputPipeUnconnected", PipedInputStream.class);
  // I18N
  private static final String MSG_PIPE_ALREADY_CONNECTED = ResourceDictionary.getMessage("inputPipeAlreadyConnected", PipedInputStream.class);

  public PipedInputStream() throws IOException {
    this(null);
  }

  public PipedInputStream(PipedOutputStream source) throws IOException {
    this(source, DEFAULT_BUFFER_SIZE);
  }

  public PipedInputStream(PipedOutputStream source, int bufferSize)
      throws IOException {
    if (source != null) {
      connect(source);
    }
    _buffer = new byte[bufferSize];
  }
  
  public int available() throws IOException {
    // With 1024 bytes: write at 1000 and read at 900 gives 100; write wrapped to 10 and read at
    // 900 gives 1024 - 900 + 10 = 134; equal positions report 1024 only when the writer is a lap
    // ahead.
    return (_writePosition > _readPosition) ?
           (_writePosition - _readPosition) :
           (_writePosition < _readPosition) ?
            (_buffer.length - _readPosition + _writePosition) :
            (_writeLaps > _readLaps) ? (_buffer.length) : (0);
  }
  
  public void close() throws IOException {
    if (_source == null) {
      throw new IOException(MSG_UNCONNECTED_PIPE);
    }

    synchronized (_buffer) {
      _closed = true;
      _buffer.notifyAll();
    }
  }
  
  public void connect(PipedOutputStream source) throws IOException {
    if (_source != null) {
      throw new IOException(MSG_PIPE_ALREADY_CONNECTED);
    }
    _source = source;
    source._sink = this;
  }
  
  protected void finalize() throws Throwable {
    close();
  }
  
  public void mark(int readLimit) {
    return; // No-op
  }
  
  public boolean markSupported() {
    return false;
  }
  
  public int read() throws IOException {
    int result = read(_oneByte);
    return (result == -1) ? (-1) : (_oneByte[0] & 0xFF);
  }
  
  public int read(byte[] b) throws IOException {
    return read(b, 0, b.length);
  }
  
  public int read(byte[] b, int off, int len) throws IOException {
    if (_source == null) {
      throw new IOException(MSG_UNCONNECTED_PIPE);
    }
    synchronized (_buffer) {
      int totalAmountRead = 0;
      // Blocks until all len bytes are copied or the pipe is closed, so a short count comes back
      // only after close, and -1 only when closed with nothing read; len 0 returns 0 at once.
      while (len != 0) {
        if (_writePosition == _readPosition && _writeLaps == _readLaps) {
          if (_closed) {
            return totalAmountRead == 0 ? -1 : totalAmountRead;
          }
          try {
            _buffer.wait();
          } catch (InterruptedException e) {
            throw new IOException(e.getMessage());
          }
        } else {
          // Copies only the contiguous run up to the write position or, when the data has wrapped,
          // up to the array end; the next pass continues from index 0.
          int amount = Math.min(len, (_writePosition > _readPosition ?
              _writePosition : _buffer.length) - _readPosition);
          System.arraycopy(_buffer, _readPosition, b, off, amount);

          _readPosition += amount;
          if (_readPosition == _buffer.length) {
            _readPosition = 0;
            _readLaps++;
            // Wrapping frees space that a writer blocked on a full buffer may be waiting for, so
            // it is woken here rather than only at the end.
            _buffer.notifyAll();
          }
          off += amount;
          len -= amount;
          totalAmountRead += amount;
        }
      }
      
      _buffer.notifyAll();
      return totalAmountRead;
    }
  }

}
