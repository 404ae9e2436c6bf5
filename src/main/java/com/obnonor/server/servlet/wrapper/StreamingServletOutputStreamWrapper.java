/*
 * Sends multipart response bytes straight to the container's output stream without buffering, or
 * to an XmlAbsorptionOutputStreamSplitter when the superclass supplies one, so the same bytes also
 * reach a server-side parser. Every write and flush first calls writeHeadersIfNeeded, so part
 * headers come before body bytes. Any write sets a dirty flag, and after that reset and
 * resetBuffer throw. close only flushes; the container stream is ended by reallyClose, which must
 * be the last call.
 */
package com.obnonor.server.servlet.wrapper;

import com.obnonor.util.ResourceDictionary;

import java.io.IOException;

import javax.servlet.ServletOutputStream;

public class StreamingServletOutputStreamWrapper extends MultipartServletOutputStreamWrapper
{
	private ServletOutputStream _actual = null;
	private boolean _isDirty = false;

	public StreamingServletOutputStreamWrapper(ServletOutputStream actual, String boundary) throws IOException
	{
		super(boundary);

		_actual = actual;
	} // StreamingServletOutputStreamWrapper()

	/**
	 * Order matters: pending data is flushed first so it lands before the ending boundary, and the
	 * container stream is closed only after the boundary is written.
	 */
	public void reallyClose() throws IOException
	{
		_actual.flush();
		
		writeEndingBoundary();
		
		_actual.close();
	} // reallyClose()

	protected ServletOutputStream getActualStream()
	{
		return _actual;
	} // getActualStream()

	/**
	 * Nothing is held back because bytes go out on each write, so the buffered length and the
	 * buffer size both report 0.
	 */
	protected int getLengthOfDataInBuffer()
	{
		return 0;
	} // getLengthOfDataInBuffer()

	int getBufferSize()
	{
		return 0;
	} // getBufferSize()

	void reset()
	{
		// Once a byte has been written the output cannot be taken back, so a reset is refused.
		// Before any write this does nothing.
		if (_isDirty)
			throw new IllegalStateException(ResourceDictionary.getMessage("cannotResetResponseCommitted", streamingServletOutputStreamWrapperClass == null ? (streamingServletOutputStreamWrapperClass = classForName("com.obnonor.server.servlet.wrapper.StreamingServletOutputStreamWrapper")) : streamingServletOutputStreamWrapperClass));
	} // reset()

	void resetBuffer()
	{
		if (_isDirty)
			throw new IllegalStateException(ResourceDictionary.getMessage("cannotResetResponseCommitted", streamingServletOutputStreamWrapperClass == null ? (streamingServletOutputStreamWrapperClass = classForName("com.obnonor.server.servlet.wrapper.StreamingServletOutputStreamWrapper")) : streamingServletOutputStreamWrapperClass));
	} // resetBuffer()

	public void write(int b) throws IOException
	{
		// The flag is set before the write, so even a write that fails blocks later resets.
		_isDirty = true;

		writeHeadersIfNeeded();

		XmlAbsorptionOutputStreamSplitter absorptionStream = getAbsorptionOutputStream();

		if (absorptionStream == null)
			_actual.write(b);
		else
			absorptionStream.write(b);
	} // write()
	
	public void write(byte[] bytes, int offset, int length) throws IOException
	{
		_isDirty = true;

		writeHeadersIfNeeded();
		
		XmlAbsorptionOutputStreamSplitter absorptionStream = getAbsorptionOutputStream();
		
		if (absorptionStream == null)
			_actual.write(bytes, offset, length);
		else
			absorptionStream.write(bytes, offset, length);
	} // write()

	public void write(byte[] bytes) throws IOException
	{
		_isDirty = true;

		writeHeadersIfNeeded();
		
		XmlAbsorptionOutputStreamSplitter absorptionStream = getAbsorptionOutputStream();
		
		if (absorptionStream == null)
			_actual.write(bytes);
		else
			absorptionStream.write(bytes);
	} // write()
	
	/**
	 * Leaves the underlying stream open; only reallyClose ends it.
	 */
	public void close() throws IOException
	{
		flush();
	} // close()
	
	public void flush() throws IOException
	{
		writeHeadersIfNeeded();
		
		XmlAbsorptionOutputStreamSplitter absorptionStream = getAbsorptionOutputStream();

		if (absorptionStream == null)
			_actual.flush();
		else
			absorptionStream.flush();
	} // flush()

	/**
	 * Class used for the message lookup, cached on first use. classForName turns a missing class
	 * into NoClassDefFoundError.
	 */
	static Class streamingServletOutputStreamWrapperClass;
  static Class classForName(String clsname){
    try{return Class.forName(clsname);}catch(ClassNotFoundException x){throw new NoClassDefFoundError(x.getMessage());}
  } // classForName()
} // class StreamingServletOutputStreamWrapper
