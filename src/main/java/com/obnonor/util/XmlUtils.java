/*
 * Static helpers for XML text: indentation, escaping and unescaping of the five predefined
 * entities, and tag-name validation.
 */
package com.obnonor.util;

/**
 * XML helper class
 */
public class XmlUtils
{
	private static final String INDENTATION = " " + " " + " " + " ";

	/**
	 * Each level adds four spaces, so 2 gives eight; 0 gives an empty string, and a negative value
	 * makes the StringBuffer constructor throw NegativeArraySizeException.
	 */
	public static String getIndentation(int x)
	{
		StringBuffer sb = new StringBuffer(INDENTATION.length() * x);

		for (int i = 0; i < x; i++)
			sb.append(INDENTATION);

		return sb.toString();
	}

	/**
	 *  Replace any XML special characters with the equivalent XML escape sequence
	 */
	public static String encode(String string)
	{
		if (string == null)
			return "";

		StringBuffer result = new StringBuffer(string.length());

		for (int i = 0; i < string.length(); i++)
		{
			char c = string.charAt(i);

			// The ampersand is encoded like the other characters, so existing entities are escaped
			// again, for example "&lt;" becomes "&amp;lt;".
			if (c == '&')
				result.append("&amp;");
			else if (c == '<')
				result.append("&lt;");
			else if (c == '>')
				result.append("&gt;");
			else if (c == '\'')
				result.append("&apos;");
			else if (c == '\"')
				result.append("&quot;");
			else
				result.append(c);
		}

		return result.toString();
	}
	
	/**
	 * Escapes only the double quote; '&', '<' and the other special characters pass through
	 * unchanged.
	 */
	public static String encodeDoubleQuotes(String string)
	{
	    if (string == null)
	        return "";
	    
        StringBuffer result = new StringBuffer(string.length());
        
        for (int i = 0; i < string.length(); i++)
        {
            char c = string.charAt(i);
            if (c == '\"')
                result.append("&quot;");
            else
                result.append(c);
        }
        
        return result.toString();
	}

	/**
	 *  Replace any XML escape sequences with the equivalent character
	 */
	public static String decode(String string)
	{
		if (string == null)
			return "";

		StringBuffer result = new StringBuffer(string.length());

		// Decoding is one pass, so "&amp;lt;" becomes "&lt;", undoing exactly one encode.
		for (int i = 0; i < string.length(); i++)
		{
			char c = string.charAt(i);

			if (c == '&')
			{
				// Matching ignores case, so "&AMP;" also decodes; i moves to the entity's ';' and
				// the loop increment steps past it. Any other '&' sequence, such as a numeric
				// reference, is kept as is.
				if (string.regionMatches(true, i, "&amp;", 0, 5))
				{
					result.append("&");
					i += 4;
				}
				else if (string.regionMatches(true, i, "&lt;", 0, 4))
				{
					result.append("<");
					i += 3;
				}
				else if (string.regionMatches(true, i, "&gt;", 0, 4))
				{
					result.append(">");
					i += 3;
				}
				else if (string.regionMatches(true, i, "&apos;", 0, 6))
				{
					result.append("'");
					i += 5;
				}
				else if (string.regionMatches(true, i, "&quot;", 0, 6))
				{
					result.append("\"");
					i += 5;
				}
				else
				{
					result.append(c);
				}
			}
			else
			{
				result.append(c);
			}
		}

		return result.toString();
	}

	public static boolean isValidXmlTagName(String name)
	{
		if (name == null)
			return false;

		if (name.length() == 0)
			return false;

		char c = name.charAt(0);

		if (!Character.isLetter(c) && c != '_')
			return false;

		// Names starting with "xml" in any case are rejected, for example "XmlData".
		if (name.length() >= 3 && name.substring(0, 3).equalsIgnoreCase("xml"))
			return false;

		for (int i = 1; i < name.length(); i++)
		{
			c = name.charAt(i);

			// Only letters, digits, '.', '_' and '-' may follow, so a colon, and with it a
			// prefixed name like "a:b", is rejected.
			if (!Character.isLetterOrDigit(c) && c != '.' && c != '_' && c != '-')
				return false;
		}

		return true;
	}
}
