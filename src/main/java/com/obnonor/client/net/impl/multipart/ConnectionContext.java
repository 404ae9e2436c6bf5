package com.obnonor.client.net.impl.multipart;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads a multipart stream part by part: the preamble, the header block and body of each part,
 * and the boundary lines between them. A delimiter is CRLF, "--" and the boundary; the first one
 * may stand at the very start of the stream without the CRLF.
 */
public class ConnectionContext {
	private final InputStream in;
	private byte[] delimiter;
	private int[] fallback;
	private String encoding;
	private byte[] preamble;
	private boolean atBoundary = false;
	private boolean ended = false;

	public ConnectionContext(InputStream in, byte[] boundary) {
		// Wrapped because all reads below take one byte at a time.
		this.in = new BufferedInputStream(in);
		setBoundary(boundary);
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public void setBoundary(byte[] boundary) {
		byte[] b = (boundary == null) ? new byte[0] : boundary;
		delimiter = new byte[b.length + 4];
		delimiter[0] = '\r';
		delimiter[1] = '\n';
		delimiter[2] = '-';
		delimiter[3] = '-';
		System.arraycopy(b, 0, delimiter, 4, b.length);
		// fallback[m] is the length of the longest proper prefix of the delimiter that also ends
		// its first m bytes. readTo falls back to it on a mismatch, so an overlapping match is not
		// missed.
		fallback = new int[delimiter.length + 1];
		for (int i = 1, k = 0; i < delimiter.length; i++) {
			while (k > 0 && delimiter[i] != delimiter[k]) k = fallback[k];
			if (delimiter[i] == delimiter[k]) k++;
			fallback[i + 1] = k;
		}
		// Clearing ended lets reading go on after a closing delimiter.
		ended = false;
	}

	/**
	 * Reads the preamble up to the first delimiter and returns whether a part follows it. The
	 * preamble of the first call is kept (see getBuffer).
	 */
	public boolean startParts() throws IOException {
		ByteArrayOutputStream pre = new ByteArrayOutputStream();
		// the stream start counts as a line start, so "--boundary" may open it
		atBoundary = readTo(pre, 2);
		byte[] bytes = pre.toByteArray();
		// With two bytes counted as matched, readTo writes that assumed CRLF out at the first
		// mismatch, so the first two bytes are not stream data.
		if (bytes.length >= 2) {
			byte[] stripped = new byte[bytes.length - 2];
			System.arraycopy(bytes, 2, stripped, 0, stripped.length);
			bytes = stripped;
		}
		if (preamble == null) {
			preamble = bytes;
		}
		return nextPart();
	}

	/** Reads a part's header lines up to and including the empty line that ends them. */
	public String readHeaders() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int lineLength = 0;
		int prev = -1;
		int c;
		while ((c = in.read()) >= 0) {
			out.write(c);
			if (c == '\n' && prev == '\r') {
				if (lineLength == 0) break;
				lineLength = 0;
			} else if (c != '\r') {
				lineLength++;
			}
			prev = c;
		}
		return (encoding == null) ? out.toString("ISO-8859-1") : out.toString(encoding);
	}

	public void readContentTo(OutputStream out) throws IOException {
		atBoundary = readTo(out, 0);
	}

	public void skipContent() throws IOException {
		atBoundary = readTo(null, 0);
	}

	/** Moves past the next delimiter and returns whether another part follows it. */
	public boolean nextPart() throws IOException {
		if (!atBoundary) {
			atBoundary = readTo(null, 0);
		}
		if (!atBoundary) {
			return false;
		}
		atBoundary = false;
		int first = in.read();
		int second = (first < 0) ? -1 : in.read();
		// A closing delimiter ends all reading until setBoundary is called again.
		if (first == '-' && second == '-') {
			ended = true;
			return false;
		}
		// the rest of the boundary line
		int c = second;
		while (c >= 0 && c != '\n') {
			c = in.read();
		}
		return c >= 0;
	}

	/** The preamble read by the first startParts call. */
	public byte[] getBuffer() {
		return preamble;
	}

	/**
	 * Copies bytes to <code>out</code> (if not null) up to the next delimiter, which is consumed.
	 * <code>matched</code> is how many delimiter bytes count as already seen. Returns false at the
	 * end of the stream.
	 */
	private boolean readTo(OutputStream out, int matched) throws IOException {
		if (ended) {
			return false;
		}
		int m = matched;
		while (true) {
			int c = in.read();
			if (c < 0) {
				// The bytes of a partial match turn out to be content, so they are written before
				// stopping.
				if (out != null) out.write(delimiter, 0, m);
				ended = true;
				return false;
			}
			while (m > 0 && delimiter[m] != (byte) c) {
				int k = fallback[m];
				if (out != null) out.write(delimiter, 0, m - k);
				m = k;
			}
			if (delimiter[m] == (byte) c) {
				if (++m == delimiter.length) {
					return true;
				}
			} else if (out != null) {
				out.write(c);
			}
		}
	}
}
