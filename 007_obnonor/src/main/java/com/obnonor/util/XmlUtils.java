package com.obnonor.util;

/**
 * A set of utils that are common to the area of XML processing
 *
 */
public class XmlUtils {

	// a white space used to tab in the xml
	private final static String INDENTATION = "    ";

	/**
	 * Will convert the count into white space and return
	 * the requested number of indentations
	 *
	 * @param count the number of indentations
	 * @return the indentation string
	 */
	public static String getIndentation(int count) {

		// A negative count throws here, from the StringBuffer constructor. A count of zero gives
		// an empty string.
		StringBuffer buffer = new StringBuffer(INDENTATION.length() * count);

		for (int i = 0; i < count; i++) {
			buffer.append(INDENTATION);
		}

		return buffer.toString();
	}

	/**
	 * This method will encode the given String value, converting its &, <,
	 * >, ', and " characters into their escaped values for inclusion within
	 * an XML Document.
	 * 
	 * @param value the String to encode
	 * 
	 * @return the encoded String, converting the &, <, >, ', and "
	 *         characters to the corresponding XML escape sequences. If
	 *         the value is null, this will return an empty String.
	 */
	public static String encode(final String value) {
		
		if (value == null) {
			return "";
		}

		// The buffer starts at the input length and grows as escapes lengthen the output.
		final StringBuffer buffer = new StringBuffer(value.length());

		for (int i = 0; i < value.length(); i++) {
			final char c = value.charAt(i);

			// Escaping the ampersand as well keeps decode(encode(s)) equal to s. Text already
			// escaped is escaped again, so "&lt;" becomes "&amp;lt;".
			if (c == '&') {
				buffer.append("&amp;");
			} else if (c == '<') {
				buffer.append("&lt;");
			} else if (c == '>') {
				buffer.append("&gt;");
			} else if (c == '\'') {
				buffer.append("&apos;");
			} else if (c == '"') {
				buffer.append("&quot;");
			} else {
				buffer.append(c);
			}
		}

		return buffer.toString();
	}

	/**
	 * This method will decode the given String value, converting any &amp;
	 * &lt;, &gt;, &apos;, and &quot; seuqneces.
	 * 
	 * @param value the String to decode
	 * @return the decoded String, converting the &amp;, &lt;, &gt;, &apos;,
	 *         and &quot; sequences to the corresponding individual
	 *         characters. If the value is null, this will return an empty
	 *         String.
	 */
	public static String decode(final String value) {
		
		if (value == null) {
			return "";
		}

		final StringBuffer buffer = new StringBuffer(value.length());

		for (int i = 0; i < value.length(); i++) {

			final char c = value.charAt(i);

			if (c == '&') {
				// The match ignores case, so "&AMP;" also decodes to "&". A short tail such as
				// "&am" fails every match and is copied literally.
				if (value.regionMatches(true, i, "&amp;", 0, 5)) {
						buffer.append("&");
						// The loop's own increment adds the fifth character, so 4 here skips the
						// whole "&amp;" sequence.
						i += 4;
				} else if (value.regionMatches(true, i, "&lt;", 0, 4)) {
					buffer.append("<");
					i += 3;
				} else if (value.regionMatches(true, i, "&gt;", 0, 4)) {
					buffer.append(">");
					i += 3;
				} else if (value.regionMatches(true, i, "&apos;", 0, 6)) {
					buffer.append("'");
					i += 5;
				} else if (value.regionMatches(true, i, "&quot;", 0, 6)) {
					buffer.append("\"");
					i += 5;
				} else {
					// Unknown entities and numeric character references are left as written.
					buffer.append(c);
				}
			} else {
				buffer.append(c);
			}
		}

		return buffer.toString();
	}
	
	/**
	 * This method tests if a string is a valid xml tag name.
	 * <br/>
	 * Note: names must start with a letter or _, may contain only letters,
	 *       digits, '.', '_' and '-', and names that start with xml in any
	 *       case are rejected.
	 * 
	 * @param tagName the string you wish to test if valid or not
	 * @return true if this is a valid tagname, false if it is not
	 */
	public static boolean isValidXmlTagName(final String tagName) {

		// it must be non null
		if (tagName == null) {
			return false;
		}

		// it must have length > 0
		if (tagName.length() == 0) {
			return false;
		}

		// it must start with a letter or _
		final char c = tagName.charAt(0);
		// Character.isLetter accepts any Unicode letter, not only ASCII letters. Colons are never
		// accepted, so prefixed names fail.
		if (!Character.isLetter(c) && (c != '_')) {
			return false;
		}

		// if it starts with xml in any case, then it is invalid
		if ((tagName.length() >= 3) && (tagName.substring(0, 3).equalsIgnoreCase("xml"))) {
			return false;
		}

		// ensure that all other characters are valid
		for (int i = 1; i < tagName.length(); i++) {
			final char ch = tagName.charAt(i);
			if (!Character.isLetterOrDigit(ch) && (ch != '.')
				&& (ch != '_') && (ch != '-')) {
				return false;
			}
		}

		// if we get this far then it was good
		return true;
	}

}
