/*
 * Accepts a string when it occurs within the fixed character string, and reports testing one
 * character at a time.
 */
package com.obnonor.xml.xpath;

public class StaticCharFilter implements Filter
{
	private String _chars = null;

	public StaticCharFilter(String chars)
	{
		_chars = chars;
	}

	public boolean accept(String character)
	{
		return _chars.indexOf(character) >= 0;
	}

	public int getNumChars()
	{
		return 1;
	}
}
