package com.obnonor.util;

/**
 * Utility to perform Base 64 encoding and decoding.
 */
public final class Base64 {

	/**
	 * Legal characters for representation of Base 64 values.
	 */
	private static byte[] sixtyFour =
		"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=".getBytes();
	

	/**
	 * Translates a Base 64 value to either its 6-bit reconstruction value 
	 * or a negative number indicating some other meaning.
	 */
	private static byte[] binaryValue = new byte[256];	

	static {
	
		// Every byte starts as -1 so decode can skip any byte that is not one of the 64 alphabet
		// characters, including '=' padding and line breaks.
		for (int i=0; i<256; i++) {
			binaryValue[i] = -1;
		}
		
		for (int i=65; i<=90; i++) {
			binaryValue[i] = (byte) (i-65);		// upper case characters
		}
	
		for (int i=97; i<=122; i++) {
			binaryValue[i] = (byte) (26 + i-97);// lower case characters
		}
	
		for (int i=48; i<=57; i++) {
			binaryValue[i] = (byte) (52 + i-48);// digits
		}
	
		binaryValue[43] = 62; 					// '+'
		binaryValue[47] = 63;					// '/'
	}


	/************************************************************************************
	 *	Encodes a byte array into Base 64 characters.
     *  @param data the bytes to encode
	 *	@return a byte array of Base 64 characters, padded with '='.
	 *			This array only contains ASCII bytes.
	 ************************************************************************************/
	public static final byte[] encode(byte[] data) {

		// Every started group of 3 input bytes becomes 4 output characters, e.g. 5 bytes give
		// ((5+2)/3)*4 = 8 characters.
		byte[] results = new byte[((data.length + 2) / 3) * 4];
	
		for (int inpos = 0, outpos = 0; inpos < data.length; inpos += 3,
			outpos += 4) {
			
		    boolean second = false;
		    boolean third = false;
		    int value;
	
		    // Masking with 0xff stops a negative byte from sign-extending into the upper bits of
		    // the 24-bit group.
		    value = (data[inpos] & 0xff) << 16;
	
		    if ((inpos + 1) < data.length) {
				value |= (data[inpos + 1] & 0xff) << 8;
				second = true;
		    }
	
		    if ((inpos + 2) < data.length) {
				value |= (data[inpos + 2] & 0xff);
				third = true;
	    	}
	
		    // Characters are written from last to first, shifting 6 bits each time; a missing
		    // input byte turns its slot into '=' padding.
		    results[outpos + 3] = third ? sixtyFour[value & 0x3f] : (byte) '=';
		    value >>= 6;
		    results[outpos + 2] = second ? sixtyFour[value & 0x3f] : (byte) '=';
		    value >>= 6;
		    results[outpos + 1] = sixtyFour[value & 0x3f];
		    value >>= 6;
		    results[outpos] = sixtyFour[value & 0x3f];
		}
		return results;
	}


	/************************************************************************************
	 *	Decodes a byte array consisting of Base 64 characters.
     *  @param data should consists of Base 64 characters (as bytes)
	 *	@return the decoded bytes
	 ************************************************************************************/
	public static final byte[] decode(byte[] data) {

		int tempLen = data.length;

		for (int i=0; i<data.length; i++) {
			// A byte above 127 is negative in Java, so this index is negative for non-ASCII input
			// and throws ArrayIndexOutOfBoundsException.
			if (binaryValue[ (int)data[i] ] < 0) {
				tempLen--;
			}
		}

		// Counts only alphabet characters, rounded up to whole 4-character groups, each worth 3
		// bytes; e.g. "QUJD" gives 3.
		int len = ((tempLen + 3) / 4) * 3;
	
		// Two trailing '=' mean the last group carried one byte, one '=' means it carried two;
		// this assumes the padding sits at the very end.
		if (data.length > 1 && data[data.length-2] == '=') {
			len -= 2;
		}
		else if (data.length > 0 && data[data.length-1] == '=') {
			len--;
		}

		byte[] out = new byte[len];

		int shift = 0;
		int accum = 0;
		int index = 0;
	
		for (int ix=0; ix<data.length; ix++) {
		
			int value = binaryValue[ (int)data[ix] ];
		
			if (value >= 0) {
				accum <<= 6;
				shift += 6;
				accum |= value;
				// Once 8 or more bits are held, the top 8 are emitted; at most 14 bits remain in
				// use, and the high bits left in accum are cut off by the mask.
				if (shift >= 8) {
			    	shift -= 8;
			    	out[ index++ ] = (byte) ((accum >> shift) & 0xff);
				}
			}
		}

		return out;
	}
}
