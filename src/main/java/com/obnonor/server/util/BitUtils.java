/*
 * Reads and writes short, int and long values in a byte array at a caller-given offset, in
 * big-endian order (most significant byte first). Writers split a value into bytes with
 * getNthIntByte or getNthLongByte, shifting right by 8 bits per byte, and readers rebuild it with
 * makeInt or makeLong. Nothing checks bounds: index through index plus the value's width minus one
 * must lie inside the array, or an ArrayIndexOutOfBoundsException is thrown.
 */
package com.obnonor.server.util;

public class BitUtils
{
	public static void putShort(final byte[] buffer, final int index, final short value)
	{
		buffer[index] = (byte) (value >> 8);
		buffer[index + 1] = (byte) value;
	}
	
	public static void putInt(final byte[] buffer, final int index, final int value)
	{
		buffer[index] = getNthIntByte(value, 3);
		buffer[index+1] = getNthIntByte(value, 2);
		buffer[index+2] = getNthIntByte(value, 1);
		buffer[index+3] = getNthIntByte(value, 0);
	}

	public static void putLong(final byte[] buffer, final int index, final long value)
	{
		buffer[index] = getNthLongByte(value, 7);
		buffer[index+1] = getNthLongByte(value, 6);
		buffer[index+2] = getNthLongByte(value, 5);
		buffer[index+3] = getNthLongByte(value, 4);
		buffer[index+4] = getNthLongByte(value, 3);
		buffer[index+5] = getNthLongByte(value, 2);
		buffer[index+6] = getNthLongByte(value, 1);
		buffer[index+7] = getNthLongByte(value, 0);
	}
	
	public static short getShort(final byte[] buffer, final int index)
	{
		// The high byte is sign-extended by the shift, but the cast to short drops those upper
		// bits; the low byte is masked so it cannot set them. For example, bytes 0xFF,0x80 give
		// -128.
		return (short) ((buffer[index] << 8) | (buffer[index + 1] & 0xff));	
	}

	public static int getInt(final byte[] buffer, final int index)
	{
		return makeInt(buffer[index],
                       buffer[index+1],
                       buffer[index+2],
                       buffer[index+3]);		
	}
	
	public static long getLong(final byte[] buffer, final int index)
	{
		return makeLong(buffer[index],
                        buffer[index+1],
                        buffer[index+2],
                        buffer[index+3],
                        buffer[index+4],
                        buffer[index+5],
                        buffer[index+6],
                        buffer[index+7] 
                        );
	}

	private static int makeInt(final byte b3, final byte b2, final byte b1, final byte b0)
	{
	    // Each byte is masked with 0xff before shifting, so a negative byte is not sign-extended
	    // over the higher bytes.
	    return (((b3 & 0xff) << 24) |
                ((b2 & 0xff) << 16) |
                ((b1 & 0xff) <<  8) |
                ((b0 & 0xff) << 0));
	}
	
	private static long makeLong(final byte b7, final byte b6, final byte b5, final byte b4, final byte b3, final byte b2, final byte b1, final byte b0)
	{
	    // Each byte is widened to long before shifting, because an int shift count is taken mod
	    // 32, which would turn 56 into 24.
	    return ((((long)b7 & 0xff) << 56) |
	            (((long)b6 & 0xff) << 48) |
	            (((long)b5 & 0xff) << 40) |
	            (((long)b4 & 0xff) << 32) |
	            (((long)b3 & 0xff) << 24) |
	            (((long)b2 & 0xff) << 16) |
	            (((long)b1 & 0xff) <<  8) |
	            (((long)b0 & 0xff) << 0));
	}

	private static byte getNthIntByte(final int value, final int byteNum)
	{
		// The cast keeps only the low 8 bits of the shifted value. For example, 0x12345678 with
		// byteNum 2 shifts to 0x1234 and yields 0x34.
		return (byte) (value >> (byteNum * 8));
	}

	private static byte getNthLongByte(final long value, final int byteNum)
	{
		return (byte) (value >> (byteNum * 8));
	}
	
	/**
	 * Only static methods are offered, so no instance can be created.
	 */
	private BitUtils()
	{}

}
