/*
 * Growable byte array that is filled from an InputStream and read back as an array or a stream;
 * count marks how many leading bytes are valid. readFully either reads a fixed length or reads to
 * the end of the stream, doubling the array when it fills, and turns an IOException on an
 * interrupted thread into a CancelException. The factory methods return a ThrottledStreamReader
 * subclass when PlatformInfo.isJvm11MS is true, and readInto is the read hook a subclass can
 * override.
 */
package unnamed;

import com.obnonor.util.PlatformInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ResizableByteBuffer {

    protected byte[] buffer;

    protected int count = 0;

    /**
     * Bytes the stream reported as available that readChunk has not read yet; it carries over
     * between calls.
     */
    private int available = 0;

    public static ResizableByteBuffer create() {
        return createWithCapacity(8192);
    }

    public static ResizableByteBuffer createWithCapacity(int capacity) {
        if (PlatformInfo.isJvm11MS()) {
            return new ThrottledStreamReader(capacity);
        }
        else {
            return new ResizableByteBuffer(capacity);
        }
    }

    protected ResizableByteBuffer(int capacity) {
        if (capacity > 0) {
            buffer = new byte[capacity];
        }
        else {
            // A zero or negative capacity falls back to 8192 bytes.
            buffer = new byte[8192];
        }
    }

    public final void reset() {
        count = 0;
    }

    public final void copyTo(byte[] b, int off,int len) {
        System.arraycopy(buffer, 0, b, off, len);
    }

    public final void setContent(byte[] b) {
        if (b == null || b.length <= 0) {
            reset();
            return;
        }
        if (buffer.length < b.length) {
            buffer = new byte[b.length];
        }
        count = b.length;
        System.arraycopy(b, 0, buffer, 0, b.length);
    }

    public final byte[] toByteArray() {
        // The internal array is trimmed to count and replaced, so the caller gets the internal
        // array itself, not a copy. An empty buffer gives null.
        if(count != buffer.length && count > 0) {
            byte[] b = new byte[count];
            System.arraycopy(buffer, 0, b, 0, count);
            buffer = b;
            return buffer;
        }
        else if (count <=0) {
            return null;
        }
        return buffer;
    }

    public final OutputStream openOutputStream() {
        count = 0;
        return new BufferOutputStream(this);
    }

    public final InputStream openInputStream() {
        if (count <= 0) {
            return null;
        }
        // ByteArrayInputStream reads the internal array directly, so later writes to this buffer
        // change what the stream returns.
        return new ByteArrayInputStream(buffer, 0, count);
    }

    public int readChunk(InputStream in, byte[] b, int off,int len) throws IOException {
        if (available <= 0) {
            // The available count is refreshed only after the previous one has been used up. A
            // reported 0 becomes 1, so the read can still block for a byte.
            available = in.available();
        }
        if (available == 0) {
            available = 1;
        }
        // This local count is the length of this read, not the fill field. Example: 100 available,
        // len 40 reads up to 40 bytes and leaves 60.
        int count = in.read(b, off, Math.min(available, len));
        if (count > 0) {
            available -= count;
        }
        return count;
    }

    public final int readAll(InputStream in) throws IOException, CancelException {
        return readFully(in, -1);
    }

    public final int readFully(InputStream in, int parseLength) throws IOException, CancelException {
        // A parseLength of -1 reads to end of stream, a positive value reads up to that many
        // bytes, and 0 or a null stream returns -1 at once.
        if (in == null || parseLength == 0) {
            return -1;
        }
        try {
            this.reset();
            if (parseLength > buffer.length) {
                buffer = new byte[parseLength];
            }
            int length = 0;
            while (true) {
                if (parseLength > 0) {
                    length = readInto(in, buffer, count, parseLength - count);
                }
                else {
                    length = readInto(in, buffer, count, buffer.length - count);
                }
                if (length == -1) {
                    break; // end of stream
                }
                count += length;
                if (count >= parseLength && parseLength > 0) {
                    return count;
                }
                if (count >= buffer.length) {
                    grow(-1);
                }
            }
            // A stream that ends before any byte arrives gives -1, not 0.
            return count == 0 ? -1 :
                   count;
        }
        catch (IOException e) {
            // An IOException on an interrupted thread is reported as a cancellation; otherwise it
            // is rethrown unchanged.
            if (Thread.currentThread().isInterrupted()) {
                throw new CancelException("Request timeout at: after reading from the blocking io");
            }
            else {
                throw e;
            }
        }
    }

    protected int readInto(InputStream in,
                           byte[] b, int offset, int len) throws IOException {
        return in.read(b, offset, len);
    }


    protected final void grow(int toGrow) {
        int newLength = buffer.length + toGrow;
        // The new length is the larger of the current length plus toGrow and double the current
        // length. For 8192, toGrow -1 gives 16384 and toGrow 10000 gives 18192.
        if (toGrow <= 0 || buffer.length * 2 > newLength) {
            newLength = buffer.length * 2;
        }
        byte[] b = new byte[newLength];
        System.arraycopy(buffer, 0, b, 0, count);
        buffer = b;
    }

}
