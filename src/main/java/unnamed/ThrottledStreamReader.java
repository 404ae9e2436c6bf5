package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads stream data in chunks bounded by the number of bytes available.
 */
public class ThrottledStreamReader extends ResizableByteBuffer {

    protected ThrottledStreamReader(final int capacity) {
        super(capacity);
    }

    /**
     * With more than 5 bytes to read, a bulk read takes all but the last 5, which are then read
     * one at a time. For example, with 20 available the bulk read asks for 15, then 5 single bytes
     * follow.
     */
    protected int readInto(final InputStream bais, final byte[] bytes, final int pos, final int count) throws IOException {
        if (count <= 0) return 0;
        // read what is in the buffer
        int available = bais.available();
        // read at least one byte
        if (available == 0) {
            available = 1;
        }
        int read = Math.min(available, count);
        int totalRead = 0;
        if (read > 5) {
            final int maxBufferSize = read - 4 - 1;
            totalRead = bais.read(bytes, pos, maxBufferSize);
            if (totalRead < maxBufferSize) {
                // end of stream or short read: return what was read
                return totalRead;
            }
            read -= totalRead;
        }
        // read the remaining few bytes one at a time; -1 signals end of stream when nothing was read
        if (read <= 5) {
            for (int n = 0; n < read; n++) {
                final int byt = bais.read();
                if (byt == -1) {
                    if (totalRead == 0) {
                        return -1;
                    }
                    return totalRead;
                }
                bytes[pos + totalRead] = (byte) byt;
                totalRead += 1;
            }
            return totalRead;
        }
        return totalRead;
    }

    public int readChunk(final InputStream bais, final byte[] bytes, final int pos, final int count) throws IOException {
        return readInto(bais, bytes, pos, count);
    }
}
