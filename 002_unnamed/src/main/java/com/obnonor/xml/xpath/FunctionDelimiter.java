package com.obnonor.xml.xpath;

/**
 * Specialized delimiter whose main purpose it to identify special functionality and
 * match the entire giving function expression independently.
 * This delimiter FOLLOWS the following logic:
 * <ul>
 * 	<li>The call is matches precisely
 *  <li>The parens are closed by a open to close counter
 *  <li>All quoted strings are not confused with a paren
 * </ul>
 * <p>
 */
public final class FunctionDelimiter extends Delimiter
{
	private String _function = null;
    
	/**
	 * Construct a new FunctionDelimiter whose function name equals the
	 * one being supplied.
	 * 
	 * @param function
	 */
	public FunctionDelimiter(String function)
	{
		// The stored pattern is only a label; matching uses the function name followed by an open
		// paren.
		super(function + "(*)");
		_function = function;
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
		// The signature already includes the open paren, which is why the counter starts at 1.
		String signature = getMatching(text, _function + "(", parsePos);
        if(signature == null)
            return null;
       
        StringBuffer returnValue = new StringBuffer(signature);
        
        //----------------------------------------------------------------------------------
        // This is the open paren counter we use to match parens all the way down
        //----------------------------------------------------------------------------------
        int openParenCounter = 1;
        
        //----------------------------------------------------------------------------------
        // Boolean to indicate whether or not we are successfully closing out this delimeter
        //----------------------------------------------------------------------------------
        boolean closeDelimFound = false;
        
        //----------------------------------------------------------------------------------
        // Quote is used to label an open quoted string
        //----------------------------------------------------------------------------------
        boolean openQuote = false;
        for(int i = parsePos + signature.length(); i < text.length() && !closeDelimFound; i++)
        {
            char ch = text.charAt(i);
            returnValue.append(ch);
            
            // Only single quotes are tracked, so parens inside 'a(b' are ignored; double quotes
            // are not treated as quotes.
            if(ch == '\'')
            {
                openQuote = !openQuote;
            }
            else if(ch == '(' && !openQuote)
            {
                openParenCounter++;
            }
            else if(ch == ')' && !openQuote)
            {
                openParenCounter--;
                // For "f(g(x)) and y" the loop stops after the second close paren and returns
                // "f(g(x))".
                if(openParenCounter == 0)
                    closeDelimFound = true;
            }
            
        }
        
        //----------------------------------------------------------------------------------
        // Failure to close the parens
        //----------------------------------------------------------------------------------
        if(openParenCounter != 0)
            throw new XPathException("unparsableExpressionUnmatchedParens", text);
            
		return returnValue.toString();
	}

	/**
	 * Return a description of this FunctionDelimiter.
	 */
	public String toString()
	{
		return new StringBuffer()
						.append("FunctionDelimiter: ")
						.append(_function)
						.toString();
	}
}
