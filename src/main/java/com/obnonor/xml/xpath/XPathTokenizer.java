package com.obnonor.xml.xpath;

import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * Tokenizes an XPath string of tokens.
 * <p>
 * It keeps everything inside pair of matched predicate tags '[' and ']'
 * as single tokens. All other matches surrounding this are successive tokens.
 */
public class XPathTokenizer
{
    private static final char LITERAL = '\'';
    private static final char ESCAPE = '\\';

    private Delimiter[] _delimiters = null;
    /**
     * Tokens are all computed in the constructor; the methods below only move a cursor over this
     * list.
     */
    private Vector _tokens = new XPathResult(30);
    private boolean _returnTokens = false;
    private boolean _trimTokens = false;
    private int _currentStep = 0;

    /**
     * Constructor takes a single char.
     * @param expression The expression to tokenize.
     * @param delimiter The delimiter used to tokenize the string.
     * @throws XPathException If the predicates of the expression are unbalanced.
     */
    public XPathTokenizer(String expression, char delimiter) throws XPathException
    {
        this(expression, String.valueOf(delimiter), false);
    }

    /**
     * Constructor that allows the returning of the delimiters as tokens.
     * @param expression The expression to tokenize.
     * @param delimiter The delimiter used to tokenize the string.
     * @param returnTokens True to separate and return the delimiters as separate string tokens
     * within the token vector.
     * @throws XPathException If the predicates of the expression are unbalanced.
     */
    public XPathTokenizer(String expression, char delimiter, boolean returnTokens) 
        throws XPathException
    {
        this(expression, String.valueOf(delimiter), returnTokens);
    }

    /**
     * Constructor takes a string of single char delimiters.
     * @param expression The expression to tokenize.
     * @param delimiters The delimiter chars used to tokenize the string.
     * @param returnTokens True to separate and return the delimiters as separate string tokens
     * within the token vector.
     * @throws XPathException If the delimiters are empty or the predicates are unbalanced.
     */
    public XPathTokenizer(String expression, String delimiters, boolean returnTokens) 
        throws XPathException
    {
        this(expression, delimiters, returnTokens, false);
    }

    /**
     * Constructor takes a string of single char delimiters.
     * @param expression The expression to tokenize.
     * @param delimiters The delimiter chars used to tokenize the string.
     * @param returnTokens True to separate and return the delimiters as separate string tokens
     * within the token vector.
     * @param trimTokens True to remove trailing and leading whitespace from returned tokens.
     * @throws XPathException If the delimiters are empty or the predicates are unbalanced.
     */
    public XPathTokenizer(String expression, String delimiters,
        boolean returnTokens, boolean trimTokens) throws XPathException
    {
        // An empty delimiter string would give no delimiters, so nothing could ever split.
        if (delimiters.length() == 0) {
            throw new XPathException("Invalid zero length delimiter passed.");
        }

        _delimiters = new Delimiter[delimiters.length()];
        for (int i=0; i < delimiters.length(); i++) {
            _delimiters[i] = new Delimiter(String.valueOf(delimiters.charAt(i)));
        }

        _returnTokens = returnTokens;
        _trimTokens = trimTokens;
        parse(expression);
    }

    /**
     * Constructor that allows the returning of the delimiters as tokens, and allows
     * the delimiter to be specified as a pattern which can be embedded inside normal
     * parsing, i.e., if you wanted to additionally parse the ',' within predicates.
     * @param expression The expression to tokenize.
     * @param delimiters The delimiter patterns used to tokenize the string.
     * @param returnTokens True to separate and return the delimiters as separate string tokens
     * within the token vector.
     * @param trimTokens True to remove trailing and leading whitespace from returned tokens.
     * @throws XPathException the delimiter provided is a zero length string
     */
    public XPathTokenizer(String expression, Delimiter[] delimiters,
        boolean returnTokens, boolean trimTokens) throws XPathException
    {
        _delimiters = delimiters;
        for (int i=0; i < delimiters.length; i++) {
            if (delimiters[i].getDelimiterPattern().length() == 0) {
                throw new XPathException("Invalid zero length delimiter passed.");
            }
        }

        _returnTokens = returnTokens;
        _trimTokens = trimTokens;
        parse(expression);
    }

    /**
     * Returns the number of tokens in this token queue.
     * @return The number of tokens in this token queue.
     */
    public int countTokens()
    {
        return _tokens.size();
    }

    /**
     * Returns true if this has more tokens.
     * @return True if this has more tokens.
     */
    public boolean hasMoreTokens()
    {
        return _currentStep < _tokens.size();
    }
    
    /**
     * Peeks at the next token in the queue without advancing the pointer.
     * @return The next token in the queue.
     */
    public String peek()
    {
        return peek(0);
    }
    
    /**
     * Returns the next token, advancing the pointer.
     * @return The next token in the string.
     */
    public String nextToken()
    {
        // Advances the cursor even past the end, and throws NoSuchElementException when no token
        // remains.
        return getTokenAt(_currentStep++);
    }

    /**
     * Goes to the front of this token stack.
     */
    public void reset()
    {
        _currentStep = 0;
    }

    /**
     * Returns true if you can successfully peek at the given offset.
     * @param offset The offset from the current step to peek.
     * @return True if you can call peek(offset) and get a result.
     */
    public boolean canPeek(int offset)
    {
        return _currentStep+offset < _tokens.size();
    }

    /**
     * Returns the token at the given offset from the current one, without advancing the pointer.
     * @param offset The offset from the current step to peek.
     * @return The token at that offset.
     */
    public String peek(int offset)
    {
        return getTokenAt(_currentStep + offset);
    }

    private String getTokenAt(int index)
    {
        // Negative offsets from peek are rejected here as well as indexes past the end.
        if (index >= _tokens.size() || index < 0) {
            throw new NoSuchElementException();
        }

        return (String)_tokens.elementAt(index);
    }

    /**
     * Returns the matching part of the specified expression.
     */
    private String getDelimiterMatching(String expression, int i) throws XPathException
    {
        String match = null;
        // see if there is a matching pattern starting at this position
        for (int k=0; k < _delimiters.length && match == null; k++) {
             match = _delimiters[k].getMatching(expression, i);
        }

        return match;
    }

    /**
     * Parses the specified XPath into component tokens and stores them.
     */
    private void parse(String expression) throws XPathException
    {
        // keep track of number of nested predicate tags '[' and ']' expected, with
        // a negative score immediately throwing an exception
        int predicateCount = 0;
        boolean insideLiteral = false;

        StringBuffer currentToken = new StringBuffer();

        for (int i=0; i < expression.length(); i++) {
            char c = expression.charAt(i);
            boolean consumedChar = false;

            // toggle literal inclusion if we aren't escaped
            if (c == LITERAL) {

                if (insideLiteral) {
                    // A quote preceded by a backslash does not end the literal; i-1 is valid
                    // because an opening quote was seen before.
                    if (expression.charAt(i-1) != ESCAPE) {
                        insideLiteral = false;
                    }
                } else {
                    insideLiteral = true;
                }

            } else if (c == '[') {

                if (!insideLiteral) {
                    predicateCount++;
                }

            } else if (c == ']') {

                // Brackets inside literals are not counted, so "a['[']" stays balanced.
                if (!insideLiteral) {
                    predicateCount--;
                }

                if (predicateCount < 0) {
                    throw new XPathException("Encountered close predicate char ']' "+
                        "outside a literal without a preceeding open predicate char '['");
                }

            } else if (!insideLiteral && predicateCount == 0) {

                // check if delimiting and we arent in a predicate or a literal
                String match = getDelimiterMatching(expression, i);
                if (match != null) {
                    consumedChar = true;
                    
                    // since we consumed more than one character, we adjust i
                    // remember to subtract one since the loop increments i
                    i = i + match.length() - 1;

                    // add a token for whatever was collected since the last delimiter
                    if (currentToken.length() > 0) {
                        String token = currentToken.toString();
                        if (_trimTokens) {
                            token = token.trim();
                        }
                        // With trimming, whitespace between delimiters is dropped instead of
                        // becoming an empty token.
                        if (token.length() > 0) {
                            _tokens.addElement(token);
                        }

                        // indicate this is a discrete token string
                        currentToken = new StringBuffer();
                    }

                    // if desired, add whatever the delimiter was as a token
                    if (_returnTokens) {
                        _tokens.addElement(match);
                    }
                }
            }

            // Brackets and quotes always reach this point, so they stay in the token text.
            if (!consumedChar) {
                currentToken.append(c);

                // make sure you add the last, accumulated string onto the vector
                if (i+1 == expression.length() && currentToken.length() > 0) {

                    String token = currentToken.toString();
                    if (_trimTokens) {
                        token = token.trim();
                    }

                    // Unclosed '[' is only detected when the expression ends in a non-delimiter
                    // character; an expression ending at a delimiter skips this check.
                    if (token.length() > 0 && predicateCount > 0) {
                        throw new XPathException("Encountered open predicate char '[' "+
                            "outside a literal without a following close predicate char ']'");
                    }

                    if (token.length() > 0) {
                        _tokens.addElement(token);
                    }
                }
            }
        }
    }
}
