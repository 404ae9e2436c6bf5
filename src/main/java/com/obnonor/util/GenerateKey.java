/*
 * Declares string-returning AES and DES key generators and constants naming both modes.
 */
package com.obnonor.util;

public interface GenerateKey {
	public static final String ENCRYPT_MODE_DES = "DES";
    public static final String ENCRYPT_MODE_AES = "AES";
	
	public String generateAESKey();
	public String generateDESKey();

}
