/*
 * Adapts a ResizableByteBuffer to the OutputStream API. Each write appends bytes at the buffer's
 * count, growing the array first if the write would reach its last slot. close and flush do
 * nothing.
 */
package unnamed;

import java.io.OutputStream;

class BufferOutputStream extends OutputStream {
    private ResizableByteBuffer buffer;

    public BufferOutputStream(ResizableByteBuffer buffer) {
        this.buffer = buffer;
    }

    public void close() {
    }

    public void flush() {
    }

    public void write(byte[] data, int pos, int count) {
        // Grows when the new end would reach the final index, so one slot past the written data
        // always stays free; a single byte passes -1 to grow.
        if (buffer.count + count >= buffer.buffer.length - 1) {
            buffer.grow(count);
        }
        System.arraycopy(data, pos, buffer.buffer, buffer.count, count);
        buffer.count += count;
    }

    public void write(byte[] data) {
        write(data, 0, data.length);
    }

    public void write(int byteData) {
        if (buffer.count >= buffer.buffer.length - 1) {
            buffer.grow(-1);
        }
        buffer.buffer[buffer.count++] = (byte) byteData;
    }
}
