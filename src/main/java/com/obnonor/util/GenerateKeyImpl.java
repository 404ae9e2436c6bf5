/*
 * Implements GenerateKey with methods that return a constant string and take no input.
 */
package com.obnonor.util;

public class GenerateKeyImpl implements GenerateKey{

	public String generateAESKey() {
		return "";
	}

	public String generateDESKey() {
		return "";
	}
}
