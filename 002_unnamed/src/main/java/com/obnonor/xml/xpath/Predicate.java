/*
 * Parses a bracketed XPath predicate into a flat infix list of quoted literals, numbers,
 * operators, function objects and path expressions, then evaluates that list for a context node,
 * its position and the set size. The constructor strips the brackets, splits the text with the
 * shared delimiter table and turns each token into an expression object. While doing so it records
 * whether any token needs the context node or the function named last. Evaluation keeps an operand
 * stack and an operator stack. Operands are pushed unevaluated and resolved only when an operator
 * consumes them or the final value is read. The static helpers supply the conversions and string
 * and number routines used here and by operator classes such as the binary number operator.
 */
package com.obnonor.xml.xpath;

import com.obnonor.xml.Document;
import com.obnonor.xml.Element;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

/**
 * Each instance holds one parsed predicate, and within this class its fields are written only
 * during construction, so accept and evaluate can be called repeatedly with different nodes.
 */
public class Predicate
{

    /**
     * One filter instance, shared by the minus sign and the word operators or, and, div and mod,
     * so all five pass the same acceptance test.
     */
    private static final Filter NUMERIC_OR_PRECEDING =
        new NumberOrStaticCharFilter(" )]'");

    /**
     * Delimiter table handed to XPathTokenizer by parse. Two-character comparisons such as <=, >=
     * and !=, and the escaped &gt;= and &lt;=, appear before their one-character prefixes. Longer
     * function names such as string-length and substring-after appear before string and substring.
     */
    static final Delimiter[] PREDICATE_DELIMITERS = new Delimiter[]{
        new Delimiter(","),
        new Delimiter("(", new Filter() {
            // Rejects the tokens node and text; getNumChars returns 4, the length of both words.
            public boolean accept ( String token ) {
                return !"node".equals(token) && !"text".equals(token);
            }
            public int getNumChars(){return 4;}
        }),
        new Delimiter(")", new Filter() {
            // Rejects node( and text(, five characters each, which matches getNumChars.
            public boolean accept ( String token ) {
                return !"node(".equals(token) && !"text(".equals(token);
            }
            public int getNumChars(){return 5;}
        }),
        new Delimiter("<="),
        new Delimiter(">="),
        new Delimiter("<"),
        new Delimiter(">"),
        new Delimiter("+"),
        new Delimiter("-",NUMERIC_OR_PRECEDING),
        new Delimiter("!="),
        new Delimiter("="),
        new Delimiter("*", new Filter() {
            // Rejects a token that ends in @ or / or is exactly ::, and getNumChars returns 2, the
            // length of ::.
            public boolean accept ( String token ) {
                return !token.endsWith("@") &&
                       !token.endsWith("/") &&
                       !"::".equals(token);
            }
            public int getNumChars(){return 2;}
        }),
        new Delimiter("&gt;="),
        new Delimiter("&lt;="),
        new Delimiter("&gt;"),
        new Delimiter("&lt;"),
        new Delimiter("or", NUMERIC_OR_PRECEDING),
        new Delimiter("and", NUMERIC_OR_PRECEDING),
        new Delimiter("div", NUMERIC_OR_PRECEDING),
        new Delimiter("mod", NUMERIC_OR_PRECEDING),
        new FunctionDelimiter("count"),
        new FunctionDelimiter("id"),
        new FunctionDelimiter("last"),
        new FunctionDelimiter("local-name"),
        new FunctionDelimiter("name"),
        new FunctionDelimiter("namespace-uri"),
        new FunctionDelimiter("position"),
        new FunctionDelimiter("concat"),
        new FunctionDelimiter("contains"),
        new FunctionDelimiter("normalize-space"),
        new FunctionDelimiter("starts-with"),
        new FunctionDelimiter("string-length"),
        new FunctionDelimiter("string"),
        new FunctionDelimiter("substring-after"),
        new FunctionDelimiter("substring-before"),
        new FunctionDelimiter("substring"),
        new FunctionDelimiter("translate"),
        new FunctionDelimiter("ceiling"),
        new FunctionDelimiter("floor"),
        new FunctionDelimiter("boolean-to-number"),
        new FunctionDelimiter("random"),
        new FunctionDelimiter("is-number"),
        new FunctionDelimiter("is-integer"),
        new FunctionDelimiter("number"),
        new FunctionDelimiter("round"),
        new FunctionDelimiter("sum"),
        new FunctionDelimiter("boolean"),
        new FunctionDelimiter("false"),
        new FunctionDelimiter("not"),
        new FunctionDelimiter("true")
    };

    //
    // Variables
    //
    private Vector _tokens = null;
    /**
     * Set when any token falls back to a path expression, including the joined id path built in
     * parse; such tokens are evaluated against the context node.
     */
    private boolean _requiresContext = false;
    /**
     * Set by getTokenExpression when a token resolves to the function named last.
     */
    private boolean _needsLast = false;
    /**
     * The constructor argument exactly as given, untrimmed and with its brackets, returned by
     * toString.
     */
    private String _unparsedPredicate = null;

    //
    // Static Methods
    //
    public static boolean isFunction( String s ) {
        return PredicateFunction.isFunction(s);
    }

    /**
     * Resolves a deferred operand: a path is evaluated against the context node and a function
     * against the whole context, so both become values. Literals, numbers, booleans and already
     * computed results pass through unchanged. evalEx pushes operands unevaluated, so operators
     * and the final result go through here.
     */
    static Object getEvaluatedValue( Object result, PredicateContext context )
    {
        // This method is used when you are looking for a *VALUE* not a node set!
        if( result instanceof XPathImpl )
            result = ( (XPathImpl) result ).evaluate(context.getContextNode());
        else if ( result instanceof PredicateFunction )
            result = ( (PredicateFunction) result ).evaluate(context);
        return result;
    }

    /**
     * Classifies one token in a fixed order: quoted literal, operator, number, function, and
     * finally path. The order settles ambiguous tokens; for example '12' becomes the string 12,
     * not a number, because the literal test runs first. The flags on the given predicate are set
     * as side effects.
     */
    static Object getTokenExpression( Predicate predicate, String token ) {
        String literal = getLiteral(token);
        if ( literal != null ) {
            return literal;
        }
        PredicateOperator operator = PredicateOperator.getOperator(token);
        if ( operator != null ) {
            return operator;
        }
        Double number = getDouble(token);
        if ( number != null ) {
            return number;
        }
        PredicateFunction function = PredicateFunction.getFunction(predicate,token);
        if ( function != null ) {
            if ( function.getName().equals("last") ) {
                predicate._needsLast = true;
            }
            return function;
        }
        // Anything unrecognised is treated as a location path, which needs the context node.
        predicate._requiresContext = true;
        return new XPathImpl(token);
    }

    /**
     * Uses Java's Double parser, which also accepts forms such as 1e3 and Infinity. A parse
     * failure yields null so the caller can try the next interpretation.
     */
    private static Double getDouble( String s ) {
        try {
            return new Double(s);
        } catch ( NumberFormatException e ) {
            return null;
        }
    }

    /**
     * Only single-quoted text counts as a literal, and the quotes are dropped, so 'abc' yields
     * abc. Any other token yields null.
     */
    private static String getLiteral( String s ){
        if ( s.startsWith("'") && s.endsWith("'") ) {
            String result = s.substring(1);
            return result.substring(0,result.length()-1);
        }
        return null;
    }

    /**
     * Double passes through and Boolean maps to 1 or 0. Anything else goes through string and is
     * parsed, with NaN when parsing fails. Example: a node set whose first node has text 42 gives
     * 42.0, while an empty set gives the empty string and so NaN.
     */
    public static Double number( Object o ) {
        if ( o instanceof Double ) return (Double)o;
        if ( o instanceof Boolean ) return new Double(((Boolean)o).booleanValue() ? 1 : 0);
        Double value = getDouble(string(o));
        if ( value == null ) value = new Double(Double.NaN);
        return value;
    }

    /**
     * A node set uses only its first member, and an empty set gives the empty string. Attributes
     * give their value, text nodes their text, and elements the text gathered by
     * getStringForElement. Strings and numbers use toString, so the number 1 becomes 1.0. Any
     * other object, including null, gives the empty string.
     */
    public static String string( Object o ) {
        if ( o instanceof Vector ) {
            Vector vector = (Vector) o;
            if ( !vector.isEmpty() ) {
                return string(vector.elementAt(0));
            } else {
                return "";
            }
        }
        if ( o instanceof Attribute ) return ((Attribute)o).getValue();
        if ( o instanceof  Text ) return ((Text)o).getText();
        if ( o instanceof Element ) {
            return getStringForElement((Element)o);
        }
        if ( ( o instanceof String ) ||
             ( o instanceof Double ) ) {
            return o.toString();
        }
        return "";
    }

    /**
     * Walks the axis built from the element and appends only Text nodes, in the order the axis
     * yields them; other node types add nothing.
     */
    private static String getStringForElement( Element element ) {
        StringBuffer buffer = new StringBuffer();
        Axis axis = new Axis((short)4,element);

        // Searching for text nodes only.
        for ( Enumeration enumeration = axis; enumeration.hasMoreElements(); ) {
            Object o = enumeration.nextElement();
            if ( o instanceof Text ) buffer.append(((Text)o).getText());
        }
        return buffer.toString();
    }

    /**
     * A node set is true when non-empty, and a number when it is neither zero nor NaN. Anything
     * else is true when its string value is non-empty.
     */
    public static Boolean toBoolean( Object o ) {
        if ( o instanceof Boolean ) {
            return (Boolean)o;
        }
        if ( o instanceof Double ) {
            double d = ((Double)o).doubleValue();
            return ( d == 0D || Double.isNaN(d) ) ? Boolean.FALSE : Boolean.TRUE;
        }
        if ( o instanceof Vector ) {
            return ((Vector)o).isEmpty()?Boolean.FALSE:Boolean.TRUE;
        }
        // Strings land here: any non-empty string is true, so the string false counts as true.
        return string(o).length()>0?Boolean.TRUE:Boolean.FALSE;
    }

    /**
     * The checks run one after another rather than as alternatives, so an attribute climbs to its
     * parent element and then on to that element's document in a single pass. A non-string
     * argument, or a context that does not reach a Document, raises XPathException.
     */
    static Element id( PredicateContext context, Object expected ) {
        if ( ( expected instanceof String ) ) {
            Object contextNode = context.getContextNode();

            if ( contextNode == null ) {
                throw new XPathException(
                    "The context node may not be null when using the id() function.");
            }

            if ( contextNode instanceof Attribute ) {
                contextNode = ((Attribute)contextNode).getParent();
            }

            if ( contextNode instanceof Text ) {
                contextNode = ((Text)contextNode).getParent();
            }

            if ( contextNode instanceof Element ) {
                contextNode = ((Element)contextNode).getOwnerDocument();
            }

            if ( contextNode instanceof Document )
                return ((Document)contextNode).getElementById((String)expected);
            else
                throw new XPathException("Context node was not an expected type: " +
                                         contextNode.getClass().getName());
        }
        else {
            throw new XPathException("Expected literal for @id = literal, not: " +
                                     expected.getClass().getName());
        }
    }

    /**
     * Elements give their qualified name, attributes their getName value, and any other node the
     * empty string.
     */
    static String name( Object o ) {
       if ( o instanceof Element ) {
          return ((Element)o).getQName();
       } else if ( o instanceof Attribute ) {
            return((Attribute)o).getName();
       }

       return "";
    }

    /**
     * For attributes this returns the same getName value that name returns.
     */
    static String localName( Object o ) {
        if ( o instanceof Element ) {
            return ((Element)o).getLocalName();
        } else if ( o instanceof Attribute ) {
            return((Attribute)o).getName();
        }

        return "";
    }

    /**
     * An attribute's namespace is read from its parent element, not from the attribute itself.
     */
    static String namespaceUri( Object o ) {
        if ( o instanceof Element ) {
            return ((Element)o).getNamespaceUri();
        } else if ( o instanceof Attribute ) {
            return ((Attribute)o).getParent().getNamespaceUri();
        }

        return "";
    }

    /**
     * Each element goes through string, so a node-set argument contributes only its first node's
     * text, and an empty vector gives the empty string.
     */
    static String concat( Vector vector ) {
        StringBuffer buffer = new StringBuffer();
        for ( Enumeration enumeration = vector.elements(); enumeration.hasMoreElements(); ) {
            buffer.append(string(enumeration.nextElement()));
        }
        return buffer.toString();
    }

    /**
     * Substring positions are 1-based and clamped. For 12345, start 2 and length 3 give indexes 1
     * to 4, i.e. 234. Start 0 and length 3 give indexes 0 to 2, i.e. 12, because the end is
     * computed from start-1 before the start is clamped. A start past the end clamps both indexes
     * to the length and gives the empty string.
     */
    static String substring( String string, int start, int length ) {
        int startIndex = Math.max(start-1,0);
        if ( startIndex > string.length() ) startIndex = string.length();

        int endIndex = (start-1)+length;
        if (endIndex < 0 ) endIndex = 0;
        if ( endIndex > string.length() ) endIndex = string.length();

        return string.substring(startIndex,endIndex);
    }

    /**
     * No match gives the empty string, and so does an empty find, since it matches at index 0.
     */
    static String substringBefore( String string, String find ) {
        int index = string.indexOf(find);
        if ( index < 0 ) return "";
        return string.substring(0,index);
    }

    /**
     * No match gives the empty string, while an empty find returns the whole string.
     */
    static String substringAfter( String string, String find ) {
        int index = string.indexOf(find);
        if ( index < 0 ) return "";
        return string.substring(index+find.length());
    }

    /**
     * Characters of match beyond the length of with are removed from the value. With duplicates
     * in match, the first mapping wins.
     */
    static String translate( String value, String match, String with ) {
        // string translate(string, match, replace)
        Hashtable lookup = new Hashtable();
        // Each match character maps either to a Character replacement or to the empty string,
        // which marks that character for removal.
        for ( int i = 0; i < match.length(); i++ ) {
            Character key = new Character(match.charAt(i));
            if ( !lookup.containsKey(key) ) {
                lookup.put(key, i < with.length() ? (Object) new Character(with.charAt(i)) : "");
            }
        }

        StringBuffer buffer = new StringBuffer();
        for ( int i = 0; i < value.length(); i++ ) {
            Character character = new Character(value.charAt(i));
            Object replacement = lookup.get(character);
            // A Character means substitute, the empty-string marker means skip, and no entry keeps
            // the character. Example: translate(abc, ab, x) maps a to x and removes b, giving xc.
            if ( replacement instanceof Character ) {
                character = (Character) replacement;
            } else if ( replacement != null ) {
                continue;
            }
            buffer.append(character.charValue());
        }

        return buffer.toString();
    }

    /**
     * Adds the number value of each element. One element that converts to NaN makes the total NaN,
     * and an empty vector gives 0.
     */
    static Double sum ( Vector vector ) {
        double value = 0D;
        for ( Enumeration enumeration = vector.elements(); enumeration.hasMoreElements(); ) {
            value+=number(enumeration.nextElement()).doubleValue();
        }
        return new Double(value);
    }

    //
    // Constructors
    //
    public Predicate ( String childAbbr ) {
        // The raw argument is kept for toString; only the trimmed copy is checked and parsed.
        _unparsedPredicate = childAbbr;
        String predicate = childAbbr.trim();
        if ( predicate.startsWith("[") && predicate.endsWith("]") )
        {
            // Only the outer pair of brackets is removed, so [a[1]] is parsed as a[1].
            predicate = predicate.substring(1);
            predicate = predicate.substring(0,predicate.length()-1);
            _tokens = parse(predicate);
        }
        else
        {
            throw new XPathException("Predicates must begin with '[' and end with ']'");
        }
    }

    public String toString()
    {
        return _unparsedPredicate;
    }

    //
    // Public Methods
    //
    public boolean requiresContext()
    {
        return _requiresContext;
    }

    public boolean requiresLast()
    {
        return _needsLast;
    }

    /**
     * Applies the truth rules in passesPredicate to one node at the given position within a set of
     * the given size.
     */
    public boolean accept( Object node, int pos, int size )
    {
        return passesPredicate(new PredicateContext(node,pos,size));
    }

    /**
     * Returns the predicate's value itself, with any path or function resolved. Unlike accept, a
     * numeric result is not compared with the position.
     */
    public Object evaluate ( Object node, int pos, int size ) {
        PredicateContext context = new PredicateContext(node,pos,size);
        Object result = evalEx(context,_tokens);
        return getEvaluatedValue(result,context);
    }

    /**
     * Builds the infix list that evalEx consumes, one expression object per tokenizer token.
     * previousToken remembers an id function token. If the very next token starts with / or [,
     * both texts are concatenated into one path expression.
     */
    private Vector parse(String predicate)
    {
        Vector expression = new XPathResult();
        String previousToken = null;
        XPathTokenizer tokenizer =
            new XPathTokenizer(predicate,PREDICATE_DELIMITERS,true,true);

        // Convert predicate into tokens
        while ( tokenizer.hasMoreTokens() ) {
            String token = tokenizer.nextToken();

            // This special check is for id(foo)/bar.
            if ( previousToken != null &&
                 ( token.charAt(0) == '/' || token.charAt(0) == '[' ) ) {
                // Drops the id function entry added for the previous token, so the combined path
                // replaces it.
                expression.removeElementAt(expression.size()-1);
                token = previousToken+token;
                previousToken = null;
                _requiresContext = true;
                // This might be absolute, it is for sure not for this predicate.
                expression.addElement(new XPathImpl(token));
            }
            else
            {
                // Clearing here limits the join to the token directly after id.
                previousToken = null;
                Object subExpression = getTokenExpression(this,token);
                if ( subExpression instanceof PredicateFunction ) {
                    PredicateFunction function = (PredicateFunction)subExpression;
                    if ( "id".equals(function.getName()) ) previousToken=token;
                }
                expression.addElement(subExpression);
            }
        }
        return expression;
    }

    /**
     * A node set passes when non-empty and a string when non-empty. A number passes when it rounds
     * to the context position: 2.4 selects position 2, and 2.5 selects position 3 since Math.round
     * rounds halves up. A boolean passes by its value, and any other result type raises
     * XPathException.
     */
    private boolean passesPredicate(PredicateContext context) {
        Object result = getEvaluatedValue(evalEx(context,_tokens),context);

        // Boolean
        // String
        // Number
        // Vector

        if ( result instanceof Vector ) {
            return !((Vector)result).isEmpty();
        }

        if ( result instanceof Double ) {
            int index = (int)Math.round(((Double)result).doubleValue());
            return context.getPosition() == index;
        }

        if ( result instanceof String ) {
            return ((String)result).length() > 0;
        }

        if ( result instanceof Boolean ) {
            return ((Boolean)result).booleanValue();
        }

        throw new XPathException(
            "The predicate evaluated to: " +
            result.getClass().getName() + " which is an unexpected type.");
    }

    /**
     * Evaluates any token list the same way evaluate does, resolving the final deferred operand.
     */
    static Object eval(PredicateContext context, Vector expression) {
        return getEvaluatedValue(evalEx(context,expression),context);
    }

    /**
     * Non-operator tokens are pushed as operands without evaluating them, and operators go through
     * handleOperator. Once the list ends, the remaining operators are applied from the top of the
     * stack down. Only the top operand is returned, possibly still a path or function for the
     * caller to resolve. An empty list, or operators whose results were null and so never pushed,
     * leave no operand and raise XPathException.
     */
    private static Object evalEx(PredicateContext context, Vector expression) {
        Stack operands = new Stack();
        Stack operators = new Stack();

        for ( int index = 0; index < expression.size(); index++ ) {
            Object token = expression.elementAt(index);
            if ( token instanceof PredicateOperator == false ) {
                operands.push(expression.elementAt(index));
            } else {
                handleOperator(context,operands,operators,(PredicateOperator)token);
            }
        }

        while ( !operators.empty() ) {
            evaluateOperator(context,(PredicateOperator)operators.pop(),operands);
        }

        if ( operands.empty() ) {
            throw new XPathException("Invalid expression, no result could be obtained.");
        }
        return operands.pop();
    }

    /**
     * Because the comparison is strict, a stacked operator of equal precedence is applied before
     * the new one is pushed. So 8 - 3 - 1 groups from the left: the second minus first reduces 8 -
     * 3 to 5, then 5 - 1 gives 4.
     */
    private static void handleOperator(
        PredicateContext context,
        Stack operands,
        Stack operators,
        PredicateOperator token )
    {
        // Evaluate stacked operators of equal or higher precedence until an
        // opening "(" is popped or the stack runs out, then push this operator.
        boolean quit = false;
        while ( !quit )
        {
            // An opening parenthesis is pushed at once whatever the stack holds, so operators
            // arriving later cannot pop past it without consuming it.
            if ( operators.empty() ||
                 "(".equals(token.getOperator()) ||
                 token.getPrecidence() > ((PredicateOperator)operators.peek()).getPrecidence()
               )
            {
                // push your operator, we're done
                operators.push(token);
                quit = true;
            }
            else
            {
                // higher order operator
                PredicateOperator poppedOperator = (PredicateOperator) operators.pop();
                // Popping ( ends the loop without pushing the current token, so that token is
                // discarded together with the (.
                if ( "(".equals(poppedOperator.getOperator()) )
                {
                    quit = true;
                }
                else
                {
                    // evaluate the operator
                    evaluateOperator(context,poppedOperator,operands);
                }
            }
        }
    }

    /**
     * Pops as many operands as the operator takes, newest first, so operandArgs[0] holds the
     * operand written last: for 8 - 3 it holds 3 and operandArgs[1] holds 8. A null result pushes
     * nothing.
     */
    private static void evaluateOperator(
        PredicateContext context,
        PredicateOperator operator,
        Stack operands)
    {
        Object[] operandArgs = new Object[operator.getNumberOfArguments()];

        // Unary plus/minus: the missing left operand is taken as zero.
        if ( ( "-".equals(operator.getOperator()) ||
               "+".equals(operator.getOperator()) ) &&
            operands.size() == 1 ) {
            // With only one operand on the stack, - 5 becomes operandArgs {5, 0}, which the binary
            // operator reads as 0 - 5.
            operandArgs[0] = operands.pop();
            operandArgs[1] = new Double(0D);
        } else {
            for ( int i = 0; i < operandArgs.length; i++ ) {
                operandArgs[i] = operands.pop();
            }
        }

        Object result = operator.evaluate(context,operandArgs);
        if ( result != null ) operands.push(result);
    }
}
