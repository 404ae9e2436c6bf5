package com.obnonor.client.net.impl;

import java.io.IOException;
import java.io.InputStream;

/**
 * Workaround for input stream returning
 * zero byte reads erroneously.
 */
public class ByteBufferMS extends ByteBuffer{
	/**
	 * Ctor
	 */
	protected ByteBufferMS(int startSize){
		super(startSize);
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

		// A zero or negative length request returns 0, never -1.
		if (length <= 0){
			return 0;
		}

		int available = in.available();
		if (available == 0){
			//we are connected, so at least try a read
			available = 1;
		}

		int bytesToRead = Math.min(available, length);

		int bytesRead = 0;

		if (bytesToRead > 5){
			//attempt to read in larger chunks until less
			int chunckSizeToRead = bytesToRead - 4 - 1;
			bytesRead = in.read(buffer, offset, chunckSizeToRead);//try to read less that you need

			// A short bulk read, including -1 at end of stream, is returned directly without the
			// byte-by-byte tail.
			if (bytesRead < chunckSizeToRead){
				return bytesRead;
			}else{
				bytesToRead -= bytesRead;
			}
		}

		// have <= 5 bytes to read
		// just read into buffer byte by byte
		if (bytesToRead <= 5){
			int nextByte = 0;
			for (int i = 0; i < bytesToRead; i++){
				nextByte = in.read();

				if (nextByte == -1){
					// no bytes available
					return bytesRead == 0 ? -1 : bytesRead;
				}

				buffer[bytesRead + offset] = (byte)nextByte;
				bytesRead++; // We are operating with the caller's buffer
			}

			return bytesRead;
		}
		return bytesRead;
	}

	/**
	 * Skips the base class's remembered available() count and reads through the same chunked path.
	 */
	public int getPushConnectionContent(InputStream in, byte[] buffer, int offset, int length)
		throws IOException{
		return readInputStream(in, buffer, offset, length);
	}
}
