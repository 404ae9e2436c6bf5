package com.obnonor.server.messaging.continuum.oio;

import com.obnonor.server.util.BitUtils;

import java.io.UnsupportedEncodingException;

/**
 * <p>Title: ByteArrayWrapper</p>
 *
 * <p>Description: Encapsulate serialization of data to  byte arrays
 *</p>
 */
public class ByteArrayWrapper {

    private byte[] _data = null;
    private int _position = 0;
    private int _limit = 0;

    /**
     * Accepts the byte array and the limit of valid data in it
     */

    ByteArrayWrapper(byte[] data, int limit) {
        _data = data;
        _position = 0;
        _limit = limit;
    }

    /**
     * Ends writing and starts reading: the limit becomes the number of bytes written and the
     * position goes back to zero. For example, after putInt then putShort the limit is 6.
     */
    void flip() {
        _limit = _position;
        _position = 0;
    }

    /**
     * Reads and writes never check the limit. Only the array length stops them, and running past
     * it throws an index exception.
     */
    void putByte(byte b) {
        _data[_position++] = b;
    }

    void putShort(short s) {
        BitUtils.putShort(_data, _position, s);
        _position += 2;
    }

    void putLong(long l) {
        BitUtils.putLong(_data, _position, l);
        _position += 8;
    }

    void putInt(int i) {
        BitUtils.putInt(_data, _position, i);
        _position += 4;
    }

    void putByteArray(byte[] b) {
        System.arraycopy(b, 0, _data, _position, b.length);
        _position += b.length;
    }

    void putByteArray(byte[] b, int srcOffset,  int length) {
        System.arraycopy(b, srcOffset, _data, _position, length);
        _position += length;
    }

    /**
     * Returns the byte at the current position and advances the position
     */
    byte readByte() {
        byte b = _data[_position];
        _position++;
        return b;
    }

    /**
     * Returns the short from the specified position in the byte array
     * This will reset the current position of the byte array to the
     * end of the short from where it was called.
     */
    short readShort() {
        short s = BitUtils.getShort(_data, _position);
        _position += 2;
        return s;
    }

    /**
     * Returns the integer from the specified position in the byte array
     * This will reset the current position of the byte array to the
     * end of the integer from where it was called.
     */
    int readInt() {
        int i = BitUtils.getInt(_data, _position);
        _position += 4;
        return i;
    }

    long readLong() {
        long l = BitUtils.getLong(_data, _position);
        _position += 8;
        return l;
    }

    /**
     * The length counts UTF-8 bytes, not characters, and the position moves on by that byte count.
     */
    String readString(short length) throws UnsupportedEncodingException {
        String s = new String(_data, _position, length, "UTF-8");
        _position += length;
        return s;
    }

    void readByteArray(byte[] dest, int destOffset,  int length) {
        System.arraycopy(_data, _position, dest, destOffset, length);
        _position += length;
    }

    /**
     * Returns the backing array itself, so changes made through it show in this wrapper.
     */
    byte[] getByteArray() {
        return _data;
    }

    int getLimit() {
        return _limit;
    }

    int getPosition() {
        return _position;
    }

    /**
     * Goes negative once the position passes the limit.
     */
    int getRemaining() {
        return _limit - _position;
    }
}
