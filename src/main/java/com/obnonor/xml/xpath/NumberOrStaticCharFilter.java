package com.obnonor.xml.xpath;

/**
 * Filter that accepts empty text, text starting with a digit,
 * or text accepted by <code>StaticCharFilter</code>.
 */
public class NumberOrStaticCharFilter extends StaticCharFilter
{
	/**
     * @param filterChars The characters passed to the base filter.
     */
	public NumberOrStaticCharFilter(String filterChars)
	{
		super(filterChars);
	}

	/**
     * Return a boolean that identifies the filter's acceptance of
     * the given text, either by a leading digit or by acceptance
     * according to the methods in the base class.
     * 
     * @param text The text being filtered
     * @return boolean The filter rules that the text is acceptable
     */
	public boolean accept(String text)
	{
        // Empty text, such as the text after a match at the end of an expression, is always
        // accepted.
        if(text.length() == 0)
            return true;
        
        char firstChar = text.charAt(0);
        return Character.isDigit(firstChar) || super.accept(text);
	}
}
