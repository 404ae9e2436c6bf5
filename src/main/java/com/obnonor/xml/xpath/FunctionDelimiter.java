package com.obnonor.xml.xpath;

/**
 * A XPath function is identified as something written like this: 
 * <pre>
 * NAME(VALUE)
 * NAME(VALUE, NAME(SUB_VALUE_1, SUB_VALUE_2, NAME(SUB_SUB_VALUE3A, SUB_SUB_VALUE3B)), NAME('UNITARY VALUE'))
 * </pre>
 * Multiple parameters are allowed, separated by ','.  Parens or ' (single quote) can be used in literals, 
 * but if they aren't quoted, they won't match what is expected    
 */
public final class FunctionDelimiter extends Delimiter
{

  private String            _function  = null;

  /**
   * Constructs a new FunctionDelimiter
   * <br><b>Examples</b>
   * substring, substring-before, substring-after, contains, 
   * @param functionName for a string for the name of the function being filtered
   */
  public FunctionDelimiter(final String functionName) 
  {
    super(functionName+"(*)");
    _function = functionName;
  }
  
  public String getMatching(final String xpath, final int pos) throws XPathException
  {
    // The "(*)" pattern from the constructor is only for display; matching uses the name plus an
    // opening paren.
    String  s = getMatching(xpath, _function + "(", pos);
    if (s == null)
      return null;
    boolean inLiteral = false;
    StringBuffer buff = new StringBuffer(s);
    int nestingCount = 1;
    boolean done = false;
    for (int k = pos + s.length(); k < xpath.length() && !done; k ++)
    {
      char c = xpath.charAt(k);
      buff.append(c);
      // A quote toggles literal mode, so parens inside 'a(b' are not counted; quotes cannot be
      // escaped.
      if (c == '\'')
        inLiteral = !inLiteral;
      else if ((c == '(') && !inLiteral)
        nestingCount ++;
      else if ((c == ')') && !inLiteral)
      {
        nestingCount --;
        if (nestingCount == 0)
          done = true;
      }
    }
    // Running off the end before the matching close paren leaves the count above zero, e.g.
    // "f(a(b)" ends at 1.
    if (nestingCount != 0)
      throw new XPathException("unparsableExpressionUnmatchedParens", xpath);
    // The returned string runs from the function name through its matching close paren, e.g.
    // "concat(a,(b))".
    return buff.toString();
  }
  
  public String toString()
  {
    return "FunctionDelimiter: " + _function;
  }
  
}
