package com.obnonor.xml.xpath;

/**
 * Object which identifies a delimeter (like String) and places
 * providing a marker for the quantities before and after it in
 * the text block being parsed.
 * <p>
 * Filters are embedded here that get blocks of text preceding and following
 * the delimiter and return true if it passes or false if the filter fails.
 * These embedded filters allow parsers that are identifying delimiters to resolve
 * them if words are embedded inside of other words.  For example
 * the <i>and</i> delimeter should not be found in <i>
 * <pre>
 *    &lt;rad land="true" /&gt;
 * </pre>
 * If one of the filters is null, that filter simply outputs true.
 * <p>
 */
public class Delimiter
{
	private Filter _precedingFilter = null;
	private Filter _followingFilter = null;
	private String _delimiter       = null;
	
	/**
	 * Construct a new Delimeter from the specified String containing
	 * the String delimiter, without any filters.
	 * 
	 * @param delimiter
	 */
	public Delimiter(String delimiter)
	{
		// The cast selects the String overload, which in turn builds a delimiter with no filters.
		this(delimiter, (String)null);
	}
	
	/**
	 * Construct a new Delimeter from the specified String containing
	 * the String delimiter, without any filters.  The second argument
	 * is ignored.
	 * 
	 * @param delimiter
	 */
	public Delimiter(String delimiter, String unused)
	{
		this(delimiter, (Filter)null);
	}
	
	/**
	 * Construct a new Delimeter from the specified String containing
	 * the String delimiter and the filter that the preceding characters
	 * need to be accepted by to be able to label something as a delimiter.
	 * 
	 * @param delimiter
	 */
	public Delimiter(String delimiter, Filter precedingFilter)
	{
		this(delimiter, precedingFilter, null);
	}
	
	/**
	 * Construct a new Delimeter from the specified String containing
	 * the String delimiter and the specified limits on the preceding characters
	 * or following characters need to be accepted to be able to label
	 * something as a delimiter.
	 * 
	 * @param delimiter The string that identifies the delimiter to be detected
	 * @param precedingFilter Filter for the characters preceding the delimiter
	 * @param followingFilter Filter for the characters following the delimiter
	 */
	public Delimiter(String delimiter, Filter precedingFilter, Filter followingFilter)
	{
		_precedingFilter = precedingFilter;
		_followingFilter = followingFilter;
		_delimiter       = delimiter;
	}
	
	/**
	 * Return the entire matching string in a known context from the specified text
	 * and index in the text which matches the starting characters in the specified
	 * text.
	 * 
	 * @param text The block of text that is being evaluated for matches for this Delimiter
	 * @param parsePos The index of the text that needs to be matched against this delimeter
	 * @return String The whole matching text for this Delimeter
	 */
	public String getMatching(String text, int parsePos)
	{
		return getMatching(text, _delimiter, parsePos);
	}
	
	/**
	 * Return the symbole for which we are delimiting the text
	 * @return
	 */
	public String getDelimiterPattern()
	{
		return _delimiter;
	}

	/**
	 * Return the value of the matching entity or null if the given
	 * parameters are not matched, if you'd like to return a 
	 * Delimiter that doesn't end with this String in the formal
	 * bnf but is passed in, you may do so.
	 * 
	 * @param text The block of text being evaluated
	 * @param actualDelimiter If the formal description of this Delimiter in the BNF is
	 * not the same as processing the function, a replace string can be submitted.
	 * @param index The index in the text at which the delimiter is matched
	 */
	public String getMatching(String text, String actualDelimiter, int index)
	{
		int position = 0;

		// Compares one character at a time and stops at the first mismatch or at the end of the
		// text.
		while(position < actualDelimiter.length() && 
			  index + position < text.length()    && 
		      text.charAt(index + position) == actualDelimiter.charAt(position))
		{
			position++;		
		}
		
		// If we have been successful in matching the entire string
		// as well as the successive filters, return the String
		if(position == actualDelimiter.length() && 
		   isPrecedingAccepted(text,index) &&
		   isFollowingAccepted(text,index, actualDelimiter.length()))
		{
			return actualDelimiter;
		}
		else
		{
			return null;
		}
	}

	public String toString()
	{
		return new StringBuffer()
					.append("Delimiter: ")
					.append("preceedingFilter=").append(_precedingFilter).append("  ")
					.append("followingFilter=").append(_followingFilter).append("  ")
					.append("delimiter=").append(_delimiter)
					.toString();
	}
	
	////////////////////////////////////////////////////////////////////////
	// PRIVATE UTILITY METHODS
	////////////////////////////////////////////////////////////////////////
	
	/**
	 * Return a generic boolean that says whether the characters directly before
	 * this index satisfy the required size indicated by the preceding filter
	 * size and match the given filter.
	 * 
	 * @param accepted The text to be parsed
	 * @param index The index of the parsed text being observed
	 * @return <code>boolean</code> 
	 */
	private boolean isPrecedingAccepted(String accepted, int index)
	{
		if(_precedingFilter == null)
			return true;
		
		// Near the start of the text fewer characters are passed on; at index 0 the filter sees an
		// empty string.
		int start = Math.max(index - _precedingFilter.getNumChars(),0);
		String precedingText = accepted.substring(start, index);
		boolean isMatched = _precedingFilter.accept(precedingText);
		
		return isMatched;
	}
	
	/**
	 * Return whether the characters directly after the matched
	 * delimiter are accepted by the following filter.
	 * 
	 * @param text
	 * @param parsePos
	 * @param strLength
	 * @return
	 */
	private boolean isFollowingAccepted(String text, int parsePos, int strLength)
	{
		if(_followingFilter == null)
			return true;
		
		int followingStart  = parsePos + strLength;
		// Limited by the end of the text; for example a 4-character filter after a match that ends
		// one character before the end sees one character.
		int followingEnd    = followingStart + Math.min((text.length() - followingStart), _followingFilter.getNumChars());
		String followingText = text.substring(followingStart, followingEnd);
		
		return _followingFilter.accept(followingText);
	}
}
