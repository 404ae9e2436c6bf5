package com.obnonor.client.net.impl;

import com.obnonor.client.net.TimeoutException;
import com.obnonor.util.PlatformInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Allows for content to reside, raw, in a byte array.
 */
public class ByteBuffer{
	/**
	 *
	 * @return a ByteBuffer
	 */
	public static ByteBuffer instance(){
		return instance(DEFAULT_BUFFER_SIZE);
	}

	/**
	 * @return a ByteBuffer
	 */
	public static ByteBuffer instance(int startSize){
		// On this platform a subclass with a different read strategy is used; callers only see the
		// ByteBuffer type.
		if (PlatformInfo.isJvm11MS()){
			return new ByteBufferMS(startSize);
		}else{
			return new ByteBuffer(startSize);
		}
	}

	/**
	 * Ctor
	 *
	 * @param startSize int
	 */
	protected ByteBuffer(int startSize){
		// Zero or negative sizes fall back to the default capacity, so the array is never empty
		// and doubling always grows it.
		if (startSize > 0){
			_contents = new byte[startSize];
		}else{
			_contents = new byte[DEFAULT_BUFFER_SIZE];
		}
	}
	/**
	 * Clears out the current contents.
	 */
	public final void resetContents(){
		// Keeps the array for reuse; old bytes stay in place but are ignored past _byteCount.
		_byteCount = 0;
	}

	/**
	 * Copies the _contents into a byte array
	 */
	public final void copyInto(byte[] b, int offset, int length){
		// Always copies from index 0; length is not checked against _byteCount, so the caller must
		// pass no more than the stored count.
		System.arraycopy(_contents, 0, b, offset, length);
	}

	/**
	 * Populates a byte array with the data supplied.
	 * NOTE If size of the array provided is larger than the current array, a new
	 *      one of the proper size will be allocated to hold the contents.  No
	 *      failure will occur.
	 *
	 * @param contents byte[]
	 */
	public final void setContent(byte[] contents){
		if (contents != null && contents.length > 0){
			// Grows only when too small; a larger existing array is reused and _byteCount marks
			// the end of valid data.
			if (_contents.length < contents.length){
				_contents = new byte[contents.length];
			}
			_byteCount = contents.length;
			System.arraycopy(contents, 0, _contents, 0, contents.length);
		}else{
			resetContents(); // no contents then no byteCount
		}
	}

	/**
	 * Constructs an appropriately sized array containing the contents of this buffer
	 * @return byte[] containing contents of this buffer
	 */
	public final byte[] getContent(){

		//ensure buffer only returns required content, if appropriate
		//
		if (_byteCount != _contents.length && _byteCount > 0){
			// Trims to exactly _byteCount bytes, e.g. 100 bytes in an 8192 array becomes a
			// 100-byte array, and keeps the trimmed array so later calls return it without
			// copying.
			byte[] exactBuffer = new byte[_byteCount];
			System.arraycopy(_contents, 0, exactBuffer, 0, _byteCount);

			//ensure copy operation only occurs once
			//
			_contents = exactBuffer;

			return exactBuffer;
		}else if (_byteCount <= 0){//if no content return null
			// An empty buffer gives null, not a zero-length array.
			return null;
		}else{
			// When the array is exactly full, the internal array itself is returned, so changes by
			// the caller show up in this buffer.
			return _contents;
		}
	}

	/**
	 * Returns a <code>ContentOutputStream</code> => write to the stream to fill
	 * up this buffer object.
	 *
	 * @return OutputStream
	 */
	public final OutputStream getOutputStream(){
		// Starting a new output stream discards any earlier content.
		_byteCount = 0;

		return new ContentOutputStream(this);
	}

	/**
	 * @return InputStream
	 */
	public final InputStream getInputStream(){
		if (_byteCount <= 0){
			return null;
		}

		return new ByteArrayInputStream(_contents, 0, _byteCount);
	}

	//look for content in buffer from stream, return number of bytes read passing back details
	//is intended for use in transmitting content as received (for io abstraction)
	/**
	 * @return number of bytes read
	 * @throws IOException if an I/O error occurs while reading the _contents.
	 */
	public int getPushConnectionContent(InputStream in, byte[] buffer, int offset, int length) throws IOException{
		// Remembers the last available() figure across calls so each read takes no more than was
		// reported ready.
		if (_lastAvailable <= 0){
			_lastAvailable = in.available();
		}
		if (_lastAvailable == 0){
			// When nothing is reported ready, reads at least one byte, which may block until data
			// arrives.
			_lastAvailable = 1;
		}

		int bytesToRead = Math.min(_lastAvailable, length);

		int bytesRead = in.read(buffer, offset, bytesToRead);

		if (bytesRead > 0){
			_lastAvailable -= bytesRead;
		}

		return bytesRead;
	}

	/**
	 * Reads data from an input stream until it is exhausted and stores the data in the _contents
	 * byte[].  (Any previous data is discarded first).
	 *
	 * @param in InputStream
	 * @throws IOException if an I/O error occurs while reading the _contents.
	 * @return the number of bytes added to this buffer
	 * @see ByteBuffer#getContentFrom(java.io.InputStream)
	 */
	public final int getContentFrom(InputStream in) throws IOException, TimeoutException{
		//default ignores length
		return getContentFrom(in, -1);
	}

	/**
	 * Reads data from an input stream until cnt bytes are read or stream exhausted,
	 * stores the data in the _contents byte[].  (Any previous data is discarded
	 * first).
	 * @param in InputStream
	 * @param length if > 0, reads no more than the amount requested
	 * @throws IOException if an I/O error occurs while reading the _contents.
	 * @return the number of bytes added to this buffer
	 * @see ByteBuffer#getContentFrom(java.io.InputStream)
	 */
	public final int getContentFrom(InputStream in, int length) throws IOException, TimeoutException{
		// A zero length or null stream returns -1 at once, the same result as an empty stream.
		if (in == null || length == 0){
			return -1;
		}

		try{
			/*
			 * _byteCount set to 0, and bytes read in will start at index 0 of _contents (to be
			 * overwritten). Note, setContent does actually reset _byteCount
			 */
			resetContents();// Use the buffer we have first

			// A known length is allocated up front so reading never needs to grow the buffer.
			if (length > _contents.length){
				_contents = new byte[length];
			}

			int bytesRead = 0;
			while (true){
				// With a known length the read asks only for the remaining bytes, so it never
				// consumes past the content.
				if (length > 0){//test will allow us to avoid read past end of content
					bytesRead = readInputStream(in, _contents, _byteCount, length - _byteCount);
				}else{
					bytesRead = readInputStream(in, _contents, _byteCount, _contents.length - _byteCount);
				}
				// At end of stream, returns the bytes gathered so far, or -1 if there were none.
				if (bytesRead == -1){
					// no bytes available
					return _byteCount == 0 ? -1 : _byteCount;
				}

				_byteCount += bytesRead;

				if (_byteCount >= length && length > 0){
					break;
				}
				// Expand the array if we filled it up
				if (_byteCount >= _contents.length){
					// Doubles the array once it is full so the next read has room.
					growBuffer(-1);
				}
			} // end while

			return _byteCount;
		}catch (IOException e){
			// check for connection interrupt/timeout
			if (Thread.currentThread().isInterrupted()){
				throw new TimeoutException("Request timeout at: " + "after reading from the blocking io");
			}

			throw e;
		}
	}

	/**
	 * @param in     InputStream
	 * @param buffer byte[]
	 * @param offset int
	 * @param length int
	 * @return the number of bytes read
	 * @throws IOException thrown by the underlying implementation
	 */
	protected int readInputStream(InputStream in, byte[] buffer, int offset, int length) throws IOException{
		return in.read(buffer, offset, length);
	}

	/**
	 * Helper method when appending data to the current buffer.
	 * @param amount (the number of bytes to extend the buffer); -1 indicates doubling buffer
	 */
	protected final void growBuffer(int amount){
		// Double the existing size unless more was requested
		int destSize = _contents.length + amount;
		// Grows to at least double the size, e.g. 8192 with a request for 100 becomes 16384, and
		// with a request for 20000 becomes 28192.
		if (amount <= 0 || _contents.length * 2 > destSize){
			destSize = _contents.length * 2;
		}

		byte[] b = new byte[destSize];
		System.arraycopy(_contents, 0, b, 0, _byteCount);
		_contents = b;
	}

	/*---------------------------------------------------------------------------
	  ContentOutputStream
	  ---------------------------------------------------------------------------*/
	private static class ContentOutputStream
		extends OutputStream
	{
		private ByteBuffer _byteBuffer;

		public ContentOutputStream(ByteBuffer b){
			_byteBuffer = b;
		}

		public void close() throws IOException{
		}
		public void flush() throws IOException{
		}

		public void write(byte[] buffer, int offset, int length) throws IOException{
			// Grows early, keeping at least one spare slot; the one grow may still be too small if
			// length exceeds the doubled capacity.
			if (_byteBuffer._byteCount + length >= _byteBuffer._contents.length - 1){
				_byteBuffer.growBuffer(length);
			}

			System.arraycopy(buffer, offset, _byteBuffer._contents, _byteBuffer._byteCount, length);
			_byteBuffer._byteCount += length;
		}

		public void write(byte[] buffer) throws IOException{
			write(buffer, 0, buffer.length);
		}

		public void write(int value) throws IOException{
			//NB, only use if absolutely necessary (i.e. lowest priority)
			if (_byteBuffer._byteCount >= _byteBuffer._contents.length - 1){
				_byteBuffer.growBuffer(-1);
			}

			_byteBuffer._contents[_byteBuffer._byteCount++] = (byte)value;
		}
	}



	/*---------------------------------------------------------------------------
	  instance data
	  ---------------------------------------------------------------------------*/
	protected byte[] _contents;
	protected int    _byteCount = 0;
	private int     _lastAvailable = 0;

	/*---------------------------------------------------------------------------
	  static data
	  ---------------------------------------------------------------------------*/
	private static final int DEFAULT_BUFFER_SIZE = 8192;

	private static final String TIMEOUT_ERROR_PREFIX = "Request timeout at: ";

}
