package com.obnonor.xml.xpath;

import com.obnonor.xml.Document;
import com.obnonor.xml.Element;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

/**
 * Parses one predicate such as [position() = 2] once; the token vector is then reused for each
 * node it is evaluated against.
 */
public class Predicate
{
	/**
	 * Check to see if the string (including the trailing '(') is a function.
	 *
	 * @param test String to test
	 * @return true if the string is a function.
	 * @exception XPathException an invalid or unsupported function may throw this exception
	 */
	public static boolean isFunction( String test ) throws XPathException
	{
		return Function.isFunction( test );
	}


	/**
	 * A path is evaluated against the context node alone, a function against the full context of
	 * node, position and size. Other values come back unchanged.
	 */
	private static Object getEvaluatedValue( Object obj, Context context ) throws XPathException
	{
		// If it is a XPath object, evaluate it and use that result.
		if ( obj instanceof XPathImpl )
		{
			obj = ((XPathImpl)obj).evaluate( context.getContextNode() );
		}
		else if ( obj instanceof Function )
		{
			obj = ((Function)obj).evaluate( context );
		}
		return obj;
	}

	/**
	 * The checks run in a fixed order: literal, operator, number, function, then path. A token
	 * matching an earlier kind never reaches the later checks.
	 */
	private static Object getTokenExpression( Predicate predicate, String token ) throws XPathException
	{
		// Literal?
		// If so, return directly as string
		String literal = getLiteral( token );
		if ( literal != null )
		{
			return literal;
		}
		// Operator?
		// If so, find first match and return that object directly.
		Operator operator = Operator.getOperator( token );
		if ( operator != null )
		{
			return operator;
		}

		// Number?
		// If so, return directly as Double
		Double number = getDouble( token );
		// new Double also accepts forms such as "NaN", "Infinity" and "1e3", so those tokens are
		// read as numbers, not paths.
		if ( number != null )
		{
			return number;
		}

		// Function?
		// If so, return a new Function object
		Function func = Function.getFunction( predicate, token );
		if ( func != null )
		{
			// last() needs the total count in advance; requiresLast() reports this flag.
			if ( func.getName().equals( "last" ) )
			{
				predicate._needsLast = true;
			}
			return func;
		}

		// Not any of the above - an XPath path
		predicate._requiresContext = true;
		// Any path needs a context node; requiresContext() reports this.
		return new XPathImpl( token );
	}



	/**
	 * Returns null instead of throwing for text that is not a number.
	 */
	private static Double getDouble( String token )
	{
		try
		{
			return new Double( token );
		}
		catch ( NumberFormatException e )
		{
			return null;
		}
	}


	/**
	 * If the token is surrounded by quotes, strip the quotes and return
	 * the resulting string, else return null.
	 */
	private static String getLiteral( String literal )
	{
		// Only the outer quotes are removed; backslash escapes inside stay in the string.
		if ( literal.startsWith( "'" ) && literal.endsWith( "'" ) )
		{
			literal = literal.substring( 1 );
			return literal.substring( 0, literal.length() - 1 );
		}
		return null;
	}

	private static final char LITERAL = '\'';
	private static final char ESCAPE = '\\';


	private static final Filter NUMERIC_OR_PRECEDING =
		new NumberOrStaticCharFilter( " )]'" );


	/**
	 * Two-character operators and entity forms are listed before their one-character prefixes,
	 * e.g. "<=" before "<" and "&gt;=" before "&gt;".
	 */
	private static final Delimiter[] PREDICATE_DELIMITERS = new Delimiter[]
	{
		new Delimiter( "," ),
		new Delimiter( "(", new Filter()
		{
			public boolean accept( String str )
			{
				// getNumChars() matches the length of "node" and "text", the only strings refused.
				return ( "node".equals(str) == false &&
					"text".equals(str) == false );
			}
			public int getNumChars()
			{
				return 4;
			}
		}),
		new Delimiter( ")", new Filter()
		{
			public boolean accept( String str )
			{
				// Same rule for ')', with 5 matching "node(" and "text(".
				return ( "node(".equals(str) == false &&
					"text(".equals(str) == false );
			}
			public int getNumChars()
			{
				return 5;
			}
		}),


		new Delimiter( "<=" ),
		new Delimiter( ">=" ),
		new Delimiter( "<" ),
		new Delimiter( ">" ),
		new Delimiter( "+" ),
		new Delimiter( "-", NUMERIC_OR_PRECEDING ),
		new Delimiter( "!=" ),
		new Delimiter( "=" ),
		new Delimiter( "*", new Filter()
		{
			public boolean accept( String str )
			{
				// Refuses '*' after "@", "/" or "::"; a length of 2 covers "::".
				return ( str.endsWith("@") == false &&
					str.endsWith("/") == false &&
					"::".equals( str ) == false );
			}
			public int getNumChars()
			{
				return 2;
			}
		}),

		// Special double characters
		new Delimiter( "&gt;=" ),
		new Delimiter( "&lt;=" ),
		new Delimiter( "&gt;" ),
		new Delimiter( "&lt;" ),

		//
		// Logical Operators
		// ( Any Translateable name must be added )
		//
		new Delimiter( "or", NUMERIC_OR_PRECEDING ),
		new Delimiter( "and", NUMERIC_OR_PRECEDING ),
		new Delimiter( "div", NUMERIC_OR_PRECEDING ),
		new Delimiter( "mod", NUMERIC_OR_PRECEDING ),

		//
		// XPath Functions
		//
		new FunctionDelimiter( "count" ),
		new FunctionDelimiter( "id" ),
		new FunctionDelimiter( "last" ),
		new FunctionDelimiter( "local-name" ),
		new FunctionDelimiter( "name" ),
		new FunctionDelimiter( "namespace-uri" ),
		new FunctionDelimiter( "position" ),

		new FunctionDelimiter( "concat" ),
		new FunctionDelimiter( "contains" ),
		new FunctionDelimiter( "normalize-space" ),
		new FunctionDelimiter( "starts-with" ),
		new FunctionDelimiter( "string-length" ),
		new FunctionDelimiter( "string" ),
		new FunctionDelimiter( "substring-after" ),
		new FunctionDelimiter( "substring-before" ),
		new FunctionDelimiter( "substring" ),
		new FunctionDelimiter( "translate" ),

		new FunctionDelimiter( "ceiling" ),
		new FunctionDelimiter( "floor" ),

		new FunctionDelimiter( "boolean-to-number" ),
		new FunctionDelimiter( "random" ),
		new FunctionDelimiter( "is-number" ),
		new FunctionDelimiter( "is-integer" ),

		new FunctionDelimiter( "number" ),
		new FunctionDelimiter( "round" ),
		new FunctionDelimiter( "sum" ),

		new FunctionDelimiter( "boolean" ),
		new FunctionDelimiter( "false" ),
		new FunctionDelimiter( "not" ),
		new FunctionDelimiter( "true" ),
	};




	//
	// Public
	//
	public static Double number( Object obj )
	{
		// Doubles pass through. Anything else goes through its string value, and text that does
		// not parse becomes NaN.
		if ( obj instanceof Double )
		{
			return (Double)obj;
		}
		Double d = getDouble( string( obj ) );
		if ( d == null )
		{
			d = new Double( Double.NaN );
		}
		return d;
	}


	/**
	 * Gives the first node of a list, an attribute value, text content, an element's joined text,
	 * or the toString of a String or Double. Anything else, including Boolean and null, gives "".
	 */
	public static String string( Object obj )
	{
		if ( obj instanceof Vector )
		{
			Vector v = (Vector)obj;
			if ( v.isEmpty() == false )
			{
				return string( v.elementAt(0) );
			}
			return "";
		}
		else
		{
			if ( obj instanceof Attribute )
			{
				return ((Attribute)obj).getValue();
			}
			if ( obj instanceof Text )
			{
				return ((Text)obj).getText();
			}
			if ( obj instanceof Element )
			{
				return getStringForElement( (Element)obj );
			}

			// Double.toString keeps a fraction, so the number 1 becomes "1.0".
			if ( obj instanceof String || obj instanceof Double )
			{
				return obj.toString();
			}
			return "";
		}
	}

	/**
	 * Joins the text of the Text nodes the Axis yields, in that order; other nodes add nothing.
	 */
	private static String getStringForElement( Element element )
	{
		StringBuffer buff = new StringBuffer();
		Enumeration e = new Axis( (short) 4, element );
		while ( e.hasMoreElements() )
		{
			Object o = e.nextElement();
			if ( o instanceof Text )
			{
				buff.append( ((Text)o).getText() );
			}
		}
		return buff.toString();
	}


	/**
	 * A list is true when non-empty; other values are true when their string value is non-empty.
	 */
	public static Boolean toBoolean( Object obj )
	{
		if ( obj instanceof Boolean )
		{
			return (Boolean) obj;
		}
		if ( obj instanceof Vector )
		{
			return ( ((Vector)obj).isEmpty() ) ?
				Boolean.FALSE :
				Boolean.TRUE;
		}
		String s = string( obj );
		return ( s.length() > 0 ) ?
			Boolean.TRUE :
			Boolean.FALSE;
	}


	//
	// Private Static Methods
	//
	private static Element id( Context ctx, Object o ) throws XPathException
	{
		// Looks the id up in the document that owns the context node.
		if ( o instanceof String )
		{
			Object ctxNode = ctx.getContextNode();
			if ( ctxNode == null )
			{
				throw new XPathException( "The context node may not be null when using the id() function." );
			}
			if ( ctxNode instanceof Attribute )
			{
				// Keep this order: an attribute's or text node's parent then falls through to the
				// Element check below.
				ctxNode = ((Attribute)ctxNode).getParent();
			}
			if ( ctxNode instanceof Text )
			{
				ctxNode = ((Text)ctxNode).getParent();
			}
			if ( ctxNode instanceof Element )
			{
				ctxNode = ((Element)ctxNode).getOwnerDocument();
			}
			if ( ctxNode instanceof Document )
			{
				return ((Document)ctxNode).getElementById( (String)o );
			}
			throw new XPathException( "Context node was not an expected type: " + ctxNode.getClass().getName() );
		}
		throw new XPathException( "Expected literal for @id = literal, not: " + o.getClass().getName() );
	}




	private static String name( Object node )
	{
		if ( node instanceof Element )
		{
			return ((Element)node).getQName();
		}
		if ( node instanceof Attribute )
		{
			return ((Attribute)node).getName();
		}
		return "";
	}


	private static String localName( Object node )
	{
		if ( node instanceof Element )
		{
			return ((Element)node).getLocalName();
		}
		if ( node instanceof Attribute )
		{
			return ((Attribute)node).getName();
		}
		return "";
	}


	private static String namespaceUri( Object node )
	{
		if ( node instanceof Element )
		{
			return ((Element)node).getNamespaceUri();
		}
		if ( node instanceof Attribute )
		{
			return ((Attribute)node).getParent().getNamespaceUri();
		}
		return "";
	}


	private static String concat( Vector args )
	{
		StringBuffer buff = new StringBuffer();
		Enumeration e = args.elements();
		while ( e.hasMoreElements() )
		{
			buff.append( string( e.nextElement() ) );
		}
		return buff.toString();
	}


	/**
	 * Positions are 1-based and both ends are clamped to the string. substring('12345', 2, 3)
	 * gives indexes 1 to 4, "234".
	 */
	private static String substring( String s, int start, int numChars )
	{
		int startIndex = Math.max( start - 1, 0 );	// start may be a negative number
		if ( startIndex > s.length() )	// Start greater than string length?
		{
			startIndex = s.length();	// Set to max string length
		}
		// The end is measured from the unclamped start, so a start before 1 shortens the result:
		// substring('12345', 0, 3) ends at index 2, giving "12".
		int endIndex = ( start - 1 ) + numChars;
		if ( endIndex < 0 )						// end < 0
		{
			endIndex = 0;						// Set end to beginning of string
		}
		if ( endIndex > s.length() )	// End greater than string length?
		{
			endIndex = s.length();		// Set to max string length
		}
		return s.substring( startIndex, endIndex );
	}


	private static String substringBefore( String s, String sub )
	{
		int index = s.indexOf( sub );
		if ( index < 0 )
		{
			return "";
		}
		return s.substring( 0, index );
	}



	private static String substringAfter( String s, String sub )
	{
		int index = s.indexOf( sub );
		if ( index < 0 )
		{
			return "";
		}
		return s.substring( index + sub.length() );
	}



	/**
	 * Each character of one maps to the character at the same index of two. Characters past the
	 * shorter string are left unchanged, so translate('abc', 'ab', 'x') is 'xbc'.
	 */
	private static String translate( String s, String one, String two )
	{
		Hashtable table = new Hashtable();
		for ( int i = 0 ; i < one.length() && i < two.length() ; i++ )
		{
			Character c = new Character( one.charAt( i ) );
			Character c2 = new Character( two.charAt( i ) );
			// If a character repeats in one, the later pairing replaces the earlier one.
			table.put( c, c2 );
		}
		StringBuffer buff = new StringBuffer();
		for ( int i = 0 ; i < s.length() ; i++ )
		{
			Character c = new Character( s.charAt( i ) );
			Character c2 = (Character)table.get( c );
			if ( c2 != null )
			{
				c = c2;
			}
			buff.append( c.charValue() );
		}
		return buff.toString();
	}


	/**
	 * A node that is not numeric makes the total NaN.
	 */
	private static Double sum( Vector nodes ) throws XPathException
	{
		Enumeration e = nodes.elements();
		double total = 0;
		while ( e.hasMoreElements() )
		{
			total += number( e.nextElement() ).doubleValue();
		}
		return new Double( total );
	}


	//
	// Private Static Inner Classes
	//
	private static class Operator
	{
		/*
		Multiply Operator *
		Divide	Operator div
		Modulus Operator mod
		Addition Operator +
		Subtraction Operator -
		Less-than Operator <
		Greater-than Operator >
		Less-than or Equal-to Operator <=
		Greater-than or Equal-to Operator >=
		Equals Operator =
		Not Equal-to Operator !=
		And Operator and
		Or Operator or
		*/
		static final int MULT_OPERATOR = 0;
		static final int DIV_OPERATOR = 1;
		static final int MOD_OPERATOR = 2;
		static final int PLUS_OPERATOR = 3;
		static final int MINUS_OPERATOR = 4;

		static final int LESS_THAN_OPERATOR = 5;
		static final int GREATER_THAN_OPERATOR = 6;
		static final int LESS_THAN_OR_EQUAL_OPERATOR = 7;
		static final int GREATER_THAN_OR_EQUAL_OPERATOR = 8;
		static final int EQUALS_OPERATOR = 9;
		static final int NOT_EQUAL_OPERATOR = 10;
		static final int AND_OPERATOR = 11;
		static final int OR_OPERATOR = 12;

		/**
		 * Shared table from operator text to instance. Entity forms such as "&lt;" map to the same
		 * instances as their plain forms.
		 */
		private static final Hashtable s_operatorStringToOperator = new Hashtable();

		static Operator getOperator( String operatorString )
		{
			return (Operator) s_operatorStringToOperator.get( operatorString );
		}

		private static void mapOperator( String token, Operator op )
		{
			s_operatorStringToOperator.put( token, op );
		}

		// Maps a binary operator
		private static void mapBinaryOperator( int index, String token, int precidence )
		{
			s_operatorStringToOperator.put( token, new BinaryNumberOperator( index, token, precidence ) );
		}

		private static void mapComparisonOperator( int index, String token, int precidence, boolean isBoolean )
		{
			s_operatorStringToOperator.put( token, new ComparisonOperator( index, token, precidence, isBoolean ) );
		}

		private int _numArgs = -1;
		private int _precidence = -1;
		public String _operator = null;
		public int _index = -1;

		/**
		 * Precedence, highest first: * div mod 200, + - 150, < > <= >= 125, = != 100, and 50, or
		 * 25. So 1 + 2 * 3 = 7 and x groups as ((1 + (2 * 3)) = 7) and x.
		 */
		static
		{
			try
			{
				// Grouping operators
				mapOperator( "(", new Operator( "(" ) );
				mapOperator( ")", new Operator( ")" ) );

				// Binary operators
				mapBinaryOperator( MULT_OPERATOR, "*", 200 );
				mapBinaryOperator( DIV_OPERATOR, "div", 200 );

				mapBinaryOperator( MOD_OPERATOR, "mod", 200 );

				mapBinaryOperator( PLUS_OPERATOR, "+", 150 );
				mapBinaryOperator( MINUS_OPERATOR, "-", 150 );

				// Comparison operators
				mapComparisonOperator( LESS_THAN_OPERATOR, "<", 125, false );
				mapOperator( "&lt;", getOperator("<") );

				mapComparisonOperator( GREATER_THAN_OPERATOR, ">", 125, false );
				mapOperator( "&gt;", getOperator(">") );

				mapComparisonOperator( LESS_THAN_OR_EQUAL_OPERATOR, "<=", 125, false );
				mapOperator( "&lt;=", getOperator("<=") );

				// GREATER_THAN_OR_EQUAL_OPERATOR
				mapComparisonOperator( GREATER_THAN_OR_EQUAL_OPERATOR, ">=", 125, false );
				mapOperator( "&gt;=", getOperator(">=") );

				// Boolean comparison operators
				mapComparisonOperator( EQUALS_OPERATOR, "=", 100, true );
				mapComparisonOperator( NOT_EQUAL_OPERATOR, "!=", 100, true );

				mapComparisonOperator( AND_OPERATOR, "and", 50, true );
				mapComparisonOperator( OR_OPERATOR, "or", 25, true );
			}
			catch ( Throwable t )
			{
				t.printStackTrace();
			}
		}

		// Constructor used especially for ( and )
		private Operator( String op )
		{
			// Used only for '(' and ')', with precedence 0 and no arguments, so any real operator
			// is pushed above them.
			_operator = op;
			_precidence = 0;
			_numArgs = 0;
		}

		public Operator( int index, String op, int precidence, int numArgs )
		{
			_operator = op;
			_precidence = precidence;
			_numArgs = numArgs;
			_index = index;
		}

		/**
		 * Grouping operators keep this; a null result means nothing is pushed.
		 */
		public Object evaluate( Context context, Object[] args ) throws XPathException
		{
			// Will be overriden...
			return null;
		}

		public String getOperator()
		{
			return _operator;
		}

		public int getPrecidence()
		{
			return _precidence;
		}

		public int getNumberOfArguments()
		{
			return _numArgs;
		}

		public String toString()
		{
			return getOperator();
		}
	}


	/**
	 * Base for every two-operand operator; the argument count is fixed at 2.
	 */
	private abstract static class BinaryOperator extends Operator
	{
		public BinaryOperator( int index, String op, int precidence )
		{
			super( index, op, precidence, 2 );
		}

		/**
		 * Operands arrive right first, so the swap hands subclasses left and right in source
		 * order. For 7 - 2, args is {2, 7} and the call is evaluate(7, 2).
		 */
		public Object evaluate( Context context, Object[] args ) throws XPathException
		{
			if ( args.length != 2 )
			{
				throw new XPathException( "wrongNumberOfArguments",
					new String[] { getOperator(), String.valueOf(args.length) } );
			}

			// Note the inverted order of the args!
			return evaluate( context, args[1], args[0] );
		}

		public abstract Object evaluate( Context context, Object left, Object right ) throws XPathException;
	}


	/**
	 * Arithmetic for *, div, mod, + and -. Both sides are resolved and converted with
	 * Predicate.number first.
	 */
	private final static class BinaryNumberOperator extends BinaryOperator
	{
		public BinaryNumberOperator( int index, String op, int precidence )
		{
			super( index, op, precidence );
		}

		public Object evaluate( Context context, Object l, Object r ) throws XPathException
		{
			Double left = Predicate.number( Predicate.getEvaluatedValue( l, context ) );
			Double right = Predicate.number( Predicate.getEvaluatedValue( r, context ) );

			// Any operand that is not numeric, such as the string 'abc', makes the result NaN.
			if ( left.isNaN() || right.isNaN() )
			{
				return new Double( Double.NaN );
			}
			else
			{
				return evaluate( left, right );
			}
		}

		public Object evaluate( Double left, Double right ) throws XPathException
		{
			switch ( _index )
			{
				case MULT_OPERATOR:

					if ( ( left.doubleValue() == Double.NEGATIVE_INFINITY && right.doubleValue() == Double.POSITIVE_INFINITY ) ||
						( right.doubleValue() == Double.NEGATIVE_INFINITY && left.doubleValue() == Double.POSITIVE_INFINITY ) )
					{
						return new Double( Double.NEGATIVE_INFINITY );
					}

					if ( ( left.doubleValue() == Double.NEGATIVE_INFINITY && right.doubleValue() == Double.NEGATIVE_INFINITY ) ||
						( right.doubleValue() == Double.POSITIVE_INFINITY && left.doubleValue() == Double.POSITIVE_INFINITY ) )
					{
						return new Double( Double.POSITIVE_INFINITY );
					}

					if ( ( left.doubleValue() == Double.NEGATIVE_INFINITY || left.doubleValue() == Double.POSITIVE_INFINITY ) &&
						right.doubleValue() == 0 )
					{
						return new Double( Double.NaN );
					}

					if ( ( right.doubleValue() == Double.NEGATIVE_INFINITY || right.doubleValue() == Double.POSITIVE_INFINITY ) &&
						left.doubleValue() == 0 )
					{
						return new Double( Double.NaN );
					}

					return new Double( left.doubleValue() * right.doubleValue() );

				case DIV_OPERATOR:
				case MOD_OPERATOR:

					// A zero divisor gives an infinity with the sign of the left operand, or NaN
					// when that is zero too. So 5 div 0 is Infinity, -5 div 0 is -Infinity and 0
					// div 0 is NaN.
					if ( right.doubleValue()  == 0 )
					{
						if ( left > 0 )
						{
							return new Double( Double.POSITIVE_INFINITY );
						}
						else if ( left < 0 )
						{
							return new Double( Double.NEGATIVE_INFINITY );
						}
						else
						{
							return new Double( Double.NaN );
						}
					}
					else if ( ( left.doubleValue() == Double.POSITIVE_INFINITY ||
								left.doubleValue() == Double.NEGATIVE_INFINITY ) &&
								( right.doubleValue() == Double.POSITIVE_INFINITY ||
								right.doubleValue() == Double.NEGATIVE_INFINITY ) )
					{
						return new Double( Double.NaN );
					}
					else if ( right.doubleValue() == Double.POSITIVE_INFINITY ||
							right.doubleValue() == Double.NEGATIVE_INFINITY )
					{
						return new Double( 0 );
					}
					else
					{
						if ( _index == MOD_OPERATOR )
						{
							return new Double( left.doubleValue() % right.doubleValue() );
						}
						else
						{
							return new Double( left.doubleValue() / right.doubleValue() );
						}
					}

				case PLUS_OPERATOR:
					if ( left.doubleValue() == Double.POSITIVE_INFINITY &&
							right.doubleValue() == Double.POSITIVE_INFINITY )
					{
						return new Double( Double.POSITIVE_INFINITY );
					}
					return new Double( left.doubleValue() + right.doubleValue() );

				case MINUS_OPERATOR:
					if ( left.doubleValue() == Double.POSITIVE_INFINITY &&
							right.doubleValue() == Double.POSITIVE_INFINITY )
					{
						return new Double( Double.NaN );
					}
					return new Double( left.doubleValue() - right.doubleValue() );

				default:
					throw new XPathException( "Unknown BinaryNumberOperator type: " + _operator );
			}
		}
	}


	/**
	 * Relational, equality and logical operators. The result is always Boolean.TRUE or
	 * Boolean.FALSE.
	 */
	private final static class ComparisonOperator extends BinaryOperator
	{
		/**
		 * True for =, !=, and, or. When neither side is a node list, false makes the relational
		 * operators compare as numbers.
		 */
		private boolean _booleanOperator = false;

		public ComparisonOperator( int index, String operator, int precidence, boolean booleanOperator )
		{
			super( index, operator, precidence );
			_booleanOperator = booleanOperator;
		}

		public Object evaluate( Context context, Object left, Object right ) throws XPathException
		{
			// Java's && short-circuits. The right side of 'or' is evaluated only when the left is
			// false, and the right side of 'and' only when the left is true.
			if ( _index == OR_OPERATOR )
			{
				return ( false == Predicate.toBoolean( Predicate.getEvaluatedValue(left, context) ).booleanValue() &&
						false == Predicate.toBoolean( Predicate.getEvaluatedValue(right, context) ).booleanValue() ) ?
					Boolean.FALSE :
					Boolean.TRUE;
			}
			if ( _index == AND_OPERATOR )
			{
				return ( Predicate.toBoolean( Predicate.getEvaluatedValue(left, context) ).booleanValue() &&
						Predicate.toBoolean( Predicate.getEvaluatedValue(right, context) ).booleanValue() ) ?
					Boolean.TRUE :
					Boolean.FALSE;
			}

			// ( No boolean operations below this point! )
			// Make sure both are evaluated. If either is not, evaluate.
			left = Predicate.getEvaluatedValue( left, context );
			right = Predicate.getEvaluatedValue( right, context );
			boolean pass = false;

			// Vector vs. Vector
			if ( left instanceof Vector && right instanceof Vector )
			{
				// Compare string values of each element.
				Enumeration leftEnum = ((Vector)left).elements();
				// A node list matches when any pair of string values passes, so [a = b] holds if
				// some node of a equals some node of b. An empty list on either side gives false
				// for every operator, including !=.
				while ( leftEnum.hasMoreElements() && pass == false )
				{
					String l = Predicate.string( leftEnum.nextElement() );
					Enumeration rightEnum = ((Vector)right).elements();
					while ( rightEnum.hasMoreElements() && pass == false )
					{
						String r = Predicate.string( rightEnum.nextElement() );
						pass = test( l, r );
					}
				}
				return ( pass ) ? Boolean.TRUE : Boolean.FALSE;
			}
			else if ( left instanceof Double && right instanceof Vector )
			{
				Double l = (Double) left;
				Enumeration rightEnum = ((Vector)right).elements();
				while ( rightEnum.hasMoreElements() && pass == false )
				{
					Double r = Predicate.number( rightEnum.nextElement() );
					pass = test( l, r );
				}
				return ( pass ) ? Boolean.TRUE : Boolean.FALSE;
			}
			else if ( right instanceof Double && left instanceof Vector )
			{
				Double r = (Double) right;
				Enumeration leftEnum = ((Vector)left).elements();
				while ( leftEnum.hasMoreElements() && pass == false )
				{
					Double l = Predicate.number( leftEnum.nextElement() );
					pass = test( l, r );
				}
				return ( pass ) ? Boolean.TRUE : Boolean.FALSE;
			}
			else if ( left instanceof String && right instanceof Vector )
			{
				String l = (String) left;
				Enumeration rightEnum = ((Vector)right).elements();
				while ( rightEnum.hasMoreElements() && pass == false )
				{
					String r = Predicate.string( rightEnum.nextElement() );
					pass = test( l, r );
				}
				return ( pass ) ? Boolean.TRUE : Boolean.FALSE;
			}
			else if ( right instanceof String && left instanceof Vector )
			{
				String r = (String) right;
				Enumeration leftEnum = ((Vector)left).elements();
				while ( leftEnum.hasMoreElements() && pass == false )
				{
					String l = Predicate.string( leftEnum.nextElement() );
					pass = test( l, r );
				}
				return ( pass ) ? Boolean.TRUE : Boolean.FALSE;
			}
			else if ( left instanceof Boolean && right instanceof Vector )
			{
				Boolean l = (Boolean) left;
				Enumeration rightEnum = ((Vector)right).elements();
				while ( rightEnum.hasMoreElements() && pass == false )
				{
					Boolean r = Predicate.toBoolean( rightEnum.nextElement() );
					pass = test( l, r );
				}
				return ( pass ) ? Boolean.TRUE : Boolean.FALSE;
			}
			else if ( right instanceof Boolean && left instanceof Vector )
			{
				Boolean r = (Boolean) right;
				Enumeration leftEnum = ((Vector)left).elements();
				while ( leftEnum.hasMoreElements() && pass == false )
				{
					Boolean l = Predicate.toBoolean( leftEnum.nextElement() );
					pass = test( l, r );
				}
				return ( pass ) ? Boolean.TRUE : Boolean.FALSE;
			}

			// Neither are vectors. Compare directly or notify that comparision is not possible.
			if ( !_booleanOperator )
			{
				// Relational operators on two non-lists compare numerically. A value that does not
				// parse becomes NaN, which makes <, >, <= and >= false.
				Double l = Predicate.number( left );
				Double r = Predicate.number( right );

				return ( test( l, r ) ) ?
					Boolean.TRUE :
					Boolean.FALSE;
			}

			// For = and != the type used is Boolean first, then number, then string. So 1 = '1.0'
			// compares as numbers and holds, and true() = 'x' compares as booleans.
			if ( left instanceof Boolean || right instanceof Boolean )
			{
				Boolean l = Predicate.toBoolean( left );
				Boolean r = Predicate.toBoolean( right );

				return ( test( l, r ) ) ?
					Boolean.TRUE :
					Boolean.FALSE;
			}
			else if ( left instanceof Double || right instanceof Double )
			{
				Double l = Predicate.number( left );
				Double r = Predicate.number( right );

				return ( test( l, r ) ) ?
					Boolean.TRUE :
					Boolean.FALSE;
			}
			else if ( left instanceof String && right instanceof String )
			{
				String l = (String) left;
				String r = (String) right;
				return ( test( l, r ) ) ? Boolean.TRUE : Boolean.FALSE;
			}
			else
			{
				// Any other pairing, such as a String against an object of another type, yields
				// false.
				return ( pass ) ? Boolean.TRUE : Boolean.FALSE;
			}
		}

		public boolean test( String l, String r ) throws XPathException
		{
			switch( _index )
			{
				case LESS_THAN_OPERATOR:
					return l.compareTo( r ) < 0;
				case GREATER_THAN_OPERATOR:
					return l.compareTo( r ) > 0;
				case LESS_THAN_OR_EQUAL_OPERATOR:
					return l.compareTo( r ) <= 0;
				case GREATER_THAN_OR_EQUAL_OPERATOR:
					return l.compareTo( r ) >= 0;
				case EQUALS_OPERATOR:
					return l.equals( r );
				case NOT_EQUAL_OPERATOR:
					return l.equals( r ) == false;
				default:
					throw new XPathException( "Unknown ComparisonOperator type: " + _operator );
			}
		}


		/**
		 * NaN on either side makes every comparison false except !=, which is true.
		 */
		public boolean test( Double left, Double right ) throws XPathException
		{
			switch( _index )
			{
				case LESS_THAN_OPERATOR:
					return left < right;
				case GREATER_THAN_OPERATOR:
					return left > right;
				case LESS_THAN_OR_EQUAL_OPERATOR:
					return left <= right;
				case GREATER_THAN_OR_EQUAL_OPERATOR:
					return left >= right;
				case EQUALS_OPERATOR:
					return left.doubleValue() == right.doubleValue();
				case NOT_EQUAL_OPERATOR:
					return left.doubleValue() != right.doubleValue();
				default:
					throw new XPathException( "Unknown ComparisonOperator type: " + _operator );
			}
		}


		/**
		 * False orders before true, so false() < true() and true() <= true() both hold.
		 */
		public boolean test( Boolean left, Boolean right ) throws XPathException
		{
			switch( _index )
			{
				case LESS_THAN_OPERATOR:
					return ( left == false && right == true );
				case GREATER_THAN_OPERATOR:
					return ( left == true && right == false );
				case LESS_THAN_OR_EQUAL_OPERATOR:
					return ( left == false && right == true ) ||
						left.booleanValue() == right.booleanValue();
				case GREATER_THAN_OR_EQUAL_OPERATOR:
					return ( left == true && right == false ) ||
						left.booleanValue() == right.booleanValue();
				case EQUALS_OPERATOR:
					return left.booleanValue() == right.booleanValue();
				case NOT_EQUAL_OPERATOR:
					return left.booleanValue() != right.booleanValue();
				default:
					throw new XPathException( "Unknown ComparisonOperator type: " + _operator );
			}
		}
	}



	/**
	 * One function call: its name without '(', its table index, and one token vector per argument,
	 * evaluated on demand against a Context.
	 */
	private final static class Function
	{
		//
		// Constants
		//   Keep sorted and in sync with static block below!
		//
		private final static int BOOLEAN_FUNCTION = 0;
		private final static int CEILING_FUNCTION = 1;
		private final static int CONCAT_FUNCTION = 2;
		private final static int CONTAINS_FUNCTION = 3;
		private final static int COUNT_FUNCTION = 4;
		private final static int FALSE_FUNCTION = 5;
		private final static int FLOOR_FUNCTION = 6;
		private final static int ID_FUNCTION = 7;
		private final static int LAST_FUNCTION = 8;
		private final static int LOCAL_NAME_FUNCTION = 9;
		private final static int NAME_FUNCTION = 10;
		private final static int NAMESPACE_URI_FUNCTION = 11;
		private final static int NORMALIZE_SPACE_FUNCTION = 12;
		private final static int NOT_FUNCTION = 13;
		private final static int NUMBER_FUNCTION = 14;
		private final static int POSITION_FUNCTION = 15;
		private final static int ROUND_FUNCTION = 16;
		private final static int STARTS_WITH_FUNCTION = 17;
		private final static int STRING_FUNCTION = 18;
		private final static int STRING_LENGTH_FUNCTION = 19;
		private final static int SUBSTRING_FUNCTION = 20;
		private final static int SUBSTRING_AFTER_FUNCTION = 21;
		private final static int SUBSTRING_BEFORE_FUNCTION = 22;
		private final static int SUM_FUNCTION = 23;
		private final static int TRANSLATE_FUNCTION = 24;
		private final static int TRUE_FUNCTION = 25;
		private final static int BOOLEAN_TO_NUMBER_FUNCTION = 26;
		private final static int RANDOM_FUNCTION = 27;
		private final static int IS_NUMBER_FUNCTION = 28;
		private final static int IS_INTEGER_FUNCTION = 29;

		private static Hashtable s_functionNameToFunctionIndex = new Hashtable();

		/**
		 * Returns null for a name that is not in the table, so getTokenExpression falls through to
		 * treating the token as a path.
		 */
		public static Function getFunction( Predicate predicate, String token ) throws XPathException
		{
			int i = token.indexOf( "(" );
			// Table keys end in '(', so the lookup uses the text up to and including the first
			// '('. A token with no '(' matches nothing.
			String functionName = token.substring( 0, i + 1 );
			Integer functionIndex = (Integer) s_functionNameToFunctionIndex.get( functionName );
			if ( functionIndex == null )
				return null;
			Vector[] args = getArgs( predicate, token );
			// getName() returns the bare name, e.g. "last", which getTokenExpression and parse
			// compare against.
			functionName = functionName.substring(0, i);
			Function f = new Function( functionName, functionIndex.intValue(), args );
			return f;
		}

		/**
		 * True only for a known name and a final ')' whose inner parentheses never close more than
		 * they open. Parentheses inside single-quoted literals are not counted.
		 */
		private static boolean isFunction( String token )
		{
			int index = token.indexOf( "(" );
			String functionName = token.substring( 0, index + 1 );
			boolean candidate = s_functionNameToFunctionIndex.containsKey( functionName ) && token.endsWith(")");
			if ( candidate )
			{
				// Limited parsing for '(' and ')' inside of ' '.
				int parenCount = 0;

				// When this is true parenthesis inside the literal do not count.
				boolean insideLiteral = false;

				// The scan starts on the opening '(' and stops before the final ')'. A negative
				// count means an inner ')' closed the call early, so the final ')' is not this
				// call's own.
				for ( int i = index ; i < token.length() - 1 ; i++ )
				{
					char c = token.charAt( i );

					if ( c ==  '\'' )
					{
						if ( insideLiteral )
						{
							// if previous char not an escape char
							if ( token.charAt( i-1 ) != '\\' )
							{
								// A quote preceded by a backslash stays inside the literal.
								insideLiteral = false;
							}
						}
						else
						{
							insideLiteral = true;
						}
					}
					else if ( c == '(' )
					{
						if ( ! insideLiteral )
						{
							parenCount++;
						}
					}
					else if ( c == ')' )
					{
						if ( ! insideLiteral )
						{
							parenCount--;
						}
						if ( parenCount < 0 )
						{
							return false;
						}
					}
				}
			}
			return candidate;
		}

		/**
		 * Splits the text after the first '(' into argument vectors at ',' tokens. A final ')'
		 * closes only a non-empty argument, so f() yields zero arguments, and any other ')' stays
		 * in its argument as a grouping operator. Tokens pass through getTokenExpression with the
		 * owning predicate, so paths and last() inside arguments also set its flags.
		 */
		private static Vector[] getArgs( Predicate predicate, String functionSpec ) throws XPathException
		{
			functionSpec = functionSpec.substring( functionSpec.indexOf( "(" ) + 1 );		// Trims out first ( s
			XPathTokenizer toker = new XPathTokenizer( functionSpec, PREDICATE_DELIMITERS, true, true );
			Vector args = new XPathResult();
			Vector currentArg = new XPathResult();

			while( toker.hasMoreTokens() )
			{
				String token = toker.nextToken();
				if ( "," .equals( token ) || ( ")".equals( token ) && ! toker.hasMoreTokens() && currentArg.size() > 0 ) )
				{
					args.addElement( currentArg );
					currentArg = new XPathResult();
					continue;
				}
				currentArg.addElement( getTokenExpression( predicate, token ) );
			}

			Vector[] argsArray = new XPathResult[ args.size() ];
			Enumeration e = args.elements();
			int i = 0;
			while( e.hasMoreElements() )
			{
				argsArray[i] = (Vector) e.nextElement();
				i++;
			}
			return argsArray;
		}

		private String _name = null;
		private Object[] _args = null;
		private int _index = -1;


		// Initialize function lookup table
		static
		{
			try
			{
				s_functionNameToFunctionIndex.put( "boolean(", new Integer( BOOLEAN_FUNCTION ) );
				s_functionNameToFunctionIndex.put( "ceiling(", new Integer( CEILING_FUNCTION ) );
				s_functionNameToFunctionIndex.put( "concat(", new Integer( CONCAT_FUNCTION ) );
				s_functionNameToFunctionIndex.put( "contains(", new Integer( CONTAINS_FUNCTION ) );
				s_functionNameToFunctionIndex.put( "count(", new Integer( COUNT_FUNCTION ) );
				s_functionNameToFunctionIndex.put( "false(", new Integer( FALSE_FUNCTION ) );
				s_functionNameToFunctionIndex.put( "floor(", new Integer( FLOOR_FUNCTION ) );
				s_functionNameToFunctionIndex.put( "id(", new Integer( ID_FUNCTION ) );
				s_functionNameToFunctionIndex.put( "last(", new Integer( LAST_FUNCTION ) );
				s_functionNameToFunctionIndex.put( "local-name(", new Integer( LOCAL_NAME_FUNCTION ) );
				s_functionNameToFunctionIndex.put( "name(", new Integer( NAME_FUNCTION ) );
				s_functionNameToFunctionIndex.put( "namespace-uri(", new Integer( NAMESPACE_URI_FUNCTION ) );
				s_functionNameToFunctionIndex.put( "normalize-space(", new Integer( NORMALIZE_SPACE_FUNCTION ) );
				s_functionNameToFunctionIndex.put( "not(", new Integer( NOT_FUNCTION ) );
				s_functionNameToFunctionIndex.put( "number(", new Integer( NUMBER_FUNCTION ) );
				s_functionNameToFunctionIndex.put( "position(", new Integer( POSITION_FUNCTION ) );
				s_functionNameToFunctionIndex.put( "round(", new Integer( ROUND_FUNCTION ) );
				s_functionNameToFunctionIndex.put( "starts-with(", new Integer( STARTS_WITH_FUNCTION ) );
				s_functionNameToFunctionIndex.put( "string(", new Integer( STRING_FUNCTION ) );
				s_functionNameToFunctionIndex.put( "string-length(", new Integer( STRING_LENGTH_FUNCTION ) );
				s_functionNameToFunctionIndex.put( "substring(", new Integer( SUBSTRING_FUNCTION ) );
				s_functionNameToFunctionIndex.put( "substring-after(", new Integer( SUBSTRING_AFTER_FUNCTION ) );
				s_functionNameToFunctionIndex.put( "substring-before(", new Integer( SUBSTRING_BEFORE_FUNCTION ) );
				s_functionNameToFunctionIndex.put( "sum(", new Integer( SUM_FUNCTION ) );
				s_functionNameToFunctionIndex.put( "translate(", new Integer( TRANSLATE_FUNCTION ) );
				s_functionNameToFunctionIndex.put( "true(", new Integer( TRUE_FUNCTION ) );

				//
				// Non-standard extensions
				//
				s_functionNameToFunctionIndex.put( "boolean-to-number(", new Integer( BOOLEAN_TO_NUMBER_FUNCTION ) );
				s_functionNameToFunctionIndex.put( "random(", new Integer( RANDOM_FUNCTION ) );
				s_functionNameToFunctionIndex.put( "is-number(", new Integer( IS_NUMBER_FUNCTION ) );
				s_functionNameToFunctionIndex.put( "is-integer(", new Integer( IS_INTEGER_FUNCTION ) );
			}
			catch ( Throwable t )
			{
				t.printStackTrace();
			}
		}


		/**
		 * Parameters:
		 *		Name of the function without the trailing '('
		 *		Index of the function from the lookup table ( All the static ints above. )
		 *		Arguments for the function, each represented as a Vector.
		 */
		public Function( String name, int index, Vector[] args )
		{
			_name = name;
			_index = index;
			_args = args;
		}

		public String getName()
		{
			return _name;
		}

		/**
		 * Every argument is evaluated as its own expression and resolved to a value before the
		 * argument count is checked.
		 */
		public Object evaluate( Context ctx ) throws XPathException
		{
			Object[] args = new Object[ _args.length ];
			for ( int i = 0 ; i < _args.length ; i++ )
			{
				Object o = Predicate.eval( ctx, (Vector)_args[i] );
				args[i] = Predicate.getEvaluatedValue( o, ctx );
			}

			switch ( _index )
			{
				case BOOLEAN_FUNCTION:
					assertArgCount( 1 );
					return Predicate.toBoolean( args[0] );
				case CEILING_FUNCTION:
					assertArgCount( 1 );
					return new Double( Math.ceil( Predicate.number( args[0] ).doubleValue() ) );
				// concat takes any number of arguments; with none it returns "".
				case CONCAT_FUNCTION:
				{
					Vector concatArgs = new XPathResult();
					for ( int i = 0 ; i < _args.length ; i++ )
					{
						concatArgs.addElement( args[ i ] );
					}
					return Predicate.concat( concatArgs );
				}
				case CONTAINS_FUNCTION:
					assertArgCount( 2 );
					return ( Predicate.string( args[0] ).indexOf( Predicate.string( args[1] ) ) < 0 ) ?
						Boolean.FALSE :
						Boolean.TRUE;
				// count, sum and the name functions need a node list. A number or string argument
				// throws.
				case COUNT_FUNCTION:
					assertArgCount( 1 );
					assertVectorType( args[0] );
					return new Double( ((Vector)args[0]).size() );
				case FALSE_FUNCTION:
					assertArgCount( 0 );
					return Boolean.FALSE;
				case FLOOR_FUNCTION:
					assertArgCount( 1 );
					return new Double( Math.floor( Predicate.number( args[0] ).doubleValue() ) );

				case ID_FUNCTION:
				{
					assertArgCount( 1 );
					Object o = args[0];
					return Predicate.id( ctx, Predicate.string( o ) );
				}
				case LAST_FUNCTION:
					assertArgCount( 0 );
					// last() is the size of the set being filtered and position() is 1-based, so
					// [position() = last()] keeps the final node.
					return new Double( ctx.getTotalNodes() );
				case LOCAL_NAME_FUNCTION:
					assertArgCount( 1 );
					assertVectorType( args[0] );
					// An empty node list gives "". Otherwise only the first node is used.
					if ( ((Vector)args[0]).isEmpty() )
					{
						return "";
					}
					return Predicate.localName( ((Vector)args[0]).elementAt(0) );
				case NAME_FUNCTION:
					assertArgCount( 1 );
					assertVectorType( args[0] );
					if ( ((Vector)args[0]).isEmpty() )
					{
						return "";
					}
					return Predicate.name( ((Vector)args[0]).elementAt(0) );

				case NAMESPACE_URI_FUNCTION:
					assertArgCount( 1 );
					assertVectorType( args[0] );
					if ( ((Vector)args[0]).isEmpty() )
					{
						return "";
					}
					return Predicate.namespaceUri( ((Vector)args[0]).elementAt(0) );

				case NORMALIZE_SPACE_FUNCTION:
					assertArgCount( 1 );
					// Only leading and trailing whitespace is removed; inner runs are kept.
					return Predicate.string( args[0] ).trim();
				case NOT_FUNCTION:
					assertArgCount( 1 );
					return ( Predicate.toBoolean( args[0] ).booleanValue() == false ) ?
						Boolean.TRUE :
						Boolean.FALSE;
				case NUMBER_FUNCTION:
					assertArgCount( 1 );
					return Predicate.number(args[0]);
				case POSITION_FUNCTION:
					assertArgCount( 0 );
					return new Double( ctx.getPosition() );
				case ROUND_FUNCTION:
					assertArgCount( 1 );
					// Math.round rounds halves up and maps NaN to 0: round(2.5) is 3, round(-2.5)
					// is -2.
					return new Double( new Long( Math.round( Predicate.number(args[0]).doubleValue() ) ).doubleValue() );
				case STARTS_WITH_FUNCTION:
					assertArgCount( 2 );
					return ( Predicate.string( args[0] ).startsWith( Predicate.string( args[1] ) ) ) ? Boolean.TRUE : Boolean.FALSE;
				case STRING_FUNCTION:
					assertArgCount( 1 );
					return Predicate.string( args[0] );
				case STRING_LENGTH_FUNCTION:
					assertArgCount( 1 );
					return new Double( Predicate.string( args[0] ).length() );
				case SUBSTRING_FUNCTION:
				{
					assertArgCount( 3 );
					// Values are clamped to the int range before the cast, so substring('abc', 1,
					// 1e20) reads to the end instead of wrapping to a negative length.
					long one = Math.round( Predicate.number( args[1] ).doubleValue() );
					long two = Math.round( Predicate.number( args[2] ).doubleValue() );
					// Fix extreme values.
					if ( one > Integer.MAX_VALUE ) one = Integer.MAX_VALUE;
					if ( two > Integer.MAX_VALUE ) two = Integer.MAX_VALUE;
					if ( one < Integer.MIN_VALUE ) one = Integer.MIN_VALUE;
					if ( two < Integer.MIN_VALUE ) two = Integer.MIN_VALUE;
					return Predicate.substring( Predicate.string( args[0] ),
						(int) one,
						(int) two );
				}
				case SUBSTRING_AFTER_FUNCTION:
					assertArgCount( 2 );
					return Predicate.substringAfter( Predicate.string( args[0] ), Predicate.string( args[1] ) );
				case SUBSTRING_BEFORE_FUNCTION:
					assertArgCount( 2 );
					return Predicate.substringBefore( Predicate.string( args[0] ), Predicate.string( args[1] ) );
				case SUM_FUNCTION:
					assertArgCount( 1 );
					assertVectorType( args[0] );
					return Predicate.sum( (Vector) args[0] );
				case TRANSLATE_FUNCTION:
					assertArgCount( 3 );
					return Predicate.translate( Predicate.string( args[0] ),
						Predicate.string( args[1] ),
						Predicate.string( args[2] ) );
				case TRUE_FUNCTION:
					assertArgCount( 0 );
					return Boolean.TRUE;

				//
				// Non-standard extensions
				//
				case BOOLEAN_TO_NUMBER_FUNCTION:
				{
					assertArgCount( 1 );
					// convert to boolean
					return ( Predicate.toBoolean( args[0] ).booleanValue() ) ? new Double( 1 ) : new Double( 0 );
				}
				case RANDOM_FUNCTION:
				{
					assertArgCount( 0 );
					// Get a random number
					return new Double( Math.random() );
				}
				case IS_NUMBER_FUNCTION:
				{
					// is-number(value, min, max) takes min and max as optional inclusive bounds.
					// is-number('5', 1, 10) is true and is-number('abc') is false.
					if ( args.length < 1 || args.length > 3  )
					{
						StringBuffer buff = new StringBuffer();
						for ( int i = 0 ; i < _args.length ; i++ )
						{
							buff.append( "\n\tArg(" ).append( i ).append( ") " ).append( _args[i].toString() );
						}
						throw new XPathException( "The function 'is-number()' " +
							"expects between 1 and 3 arguments, not the supplied " +
							_args.length + " arguments." +
							buff.toString() );
					}
					Double number = Predicate.number( args[0] );
					boolean isNumber = ! number.isNaN();
					if ( isNumber && args.length > 1 )
					{
						isNumber = number.doubleValue() >= Predicate.number( args[1] ).doubleValue();
					}
					if ( isNumber && args.length > 2 )
					{
						isNumber = number.doubleValue() <= Predicate.number( args[2] ).doubleValue();
					}
					return ( isNumber ) ? Boolean.TRUE : Boolean.FALSE;
				}
				case IS_INTEGER_FUNCTION:
				{
					if ( args.length < 1 || args.length > 3 )
					{
						StringBuffer buff = new StringBuffer();
						for ( int i = 0 ; i < _args.length ; i++ )
						{
							buff.append( "\n\tArg(" ).append( i ).append( ") " ).append( _args[i].toString() );
						}
						throw new XPathException( "The function 'is-integer()' " +
							"expects between 1 and 3 arguments, not the supplied " +
							_args.length + " arguments." +
							buff.toString() );
					}
					Double conversion = Predicate.number( args[0] );
					if ( conversion.isNaN() )
					{
						return Boolean.FALSE;
					}
					double d = conversion.doubleValue();
					// The int cast saturates, so a whole number beyond the int range, such as
					// 1e10, does not count as an integer.
					boolean isInteger = (int) d == d;
					if ( isInteger && args.length > 1 )
					{
						isInteger = d >= Predicate.number( args[1] ).doubleValue();
					}
					if ( isInteger && args.length > 2 )
					{
						isInteger = d <= Predicate.number( args[2] ).doubleValue();
					}
					return ( isInteger ) ? Boolean.TRUE : Boolean.FALSE;
				}
				default:
					throw new XPathException( "Unrecognized function name: " + _name );
			}
		}

		private void assertVectorType( Object o ) throws XPathException
		{
			if ( o instanceof Vector == false )
			{
				throw new XPathException( "Argument type to " + _name + "() function " +
					"must be a node list" );
			}
		}

		/**
		 * The message lists each raw argument vector to show what was parsed.
		 */
		private void assertArgCount( int count ) throws XPathException
		{
			if ( _args.length != count )
			{
				StringBuffer buff = new StringBuffer();
				for ( int i = 0 ; i < _args.length ; i++ )
				{
					buff.append( "\n\tArg(" ).append( i ).append( ") " ).append( _args[i].toString() );
				}
				throw new XPathException( "The function " + _name + "() expects " + count + " arguments, " +
					"not " + _args.length +
						buff.toString() );
			}
		}
	}

	/**
	 * Holds the node being filtered, its 1-based position and the size of its set.
	 */
	private static final class Context
	{
		private Object _node = null;
		private int _position = -1;
		private int _totalNodes = -1;

		Context( Object node, int position, int totalNodes )
		{
			_node = node;
			_position = position;
			_totalNodes = totalNodes;
		}

		Object getContextNode()
		{
			return _node;
		}

		int getPosition()
		{
			return _position;
		}

		boolean isLast()
		{
			return getPosition() == _totalNodes;
		}

		boolean isFirst()
		{
			return getPosition() == 1;
		}

		int getTotalNodes()
		{
			return _totalNodes;
		}
	}




	//
	// ****************************************************************
	//
	private Vector _tokens = null;
	private boolean _requiresContext = false;
	private boolean _needsLast = false;
	private String _unparsedPredicate = null;


	/**
	 * Parameters:
	 *		Raw predicate string, beginning with '[' and ending with ']' ( No context node ).
	 * Throws:
	 * 		XPathException if unable to parse predicate.
	 *
	 */
	public Predicate( String predicate ) throws XPathException
	{
		// toString() returns the text exactly as given, before trimming.
		_unparsedPredicate = predicate;
		// Only surrounding whitespace and one outer pair of brackets are removed before
		// tokenizing.
		predicate = predicate.trim();
		if ( predicate.startsWith( "[" ) && predicate.endsWith( "]" ) )
		{
			predicate = predicate.substring( 1 );
			predicate = predicate.substring( 0, predicate.length() - 1 );
			_tokens = parse( predicate );
		}
		else
		{
			throw new XPathException( "Predicates must begin with '[' and end with ']'" );
		}
	}



	public String toString()
	{
		return _unparsedPredicate;
	}



	/**
	 * This method will return true if any of the expression in the predicate
	 * require a context node.
	 */
	public boolean requiresContext()
	{
		return _requiresContext;
	}


	/**
	 * This method will return true if the predicate includes a call
	 * to last(), which requires a look ahead operation to determine if the
	 * current element is the last element being searched for.
	 */
	public boolean requiresLast()
	{
		return _needsLast;
	}



	/**
	 * True when the predicate keeps the node at this 1-based position among totalNum nodes.
	 */
	public boolean accept( Object node, int position, int totalNum ) throws XPathException
	{
		return passesPredicate( new Context( node, position, totalNum ) );
	}


	/**
	 * Returns the raw result instead of a keep or drop decision.
	 */
	public Object evaluate( Object node, int position, int totalNum ) throws XPathException
	{
		Context ctx = new Context( node, position, totalNum );
		Object o = evalEx( ctx, _tokens );
		return getEvaluatedValue( o, ctx );
	}


	//
	// Private Instance Methods
	//
	private Vector parse( String predicate ) throws XPathException
	{
		Vector v = new XPathResult();
		XPathTokenizer toker = new XPathTokenizer( predicate, PREDICATE_DELIMITERS, true, true );
		String idFunctionAsLocation = null;
		while ( toker.hasMoreTokens() )
		{
			String token = toker.nextToken();
			if ( idFunctionAsLocation != null )
			{
				// id('x') followed by a token starting with '/' or '[' forms one location path.
				// The Function just added is replaced by an XPathImpl of the joined text.
				if ( (token.charAt(0) == '/' || token.charAt(0) == '[') )
				{
					// id( <literal> ) <location path>
					v.removeElementAt( v.size() - 1 );
					token = idFunctionAsLocation + token;
					_requiresContext = true;
					v.addElement( new XPathImpl( token ) );
					idFunctionAsLocation = null;
					continue;
				}
				else
				{
					idFunctionAsLocation = null;
				}
			}
			Object tokenExpression = getTokenExpression( this, token );
			if ( tokenExpression instanceof Function &&
				"id".equals( ((Function)tokenExpression).getName() ) )
			{
				// Kept only for the next token; any other token clears it.
				idFunctionAsLocation = token;
			}
			v.addElement( tokenExpression );
		}
		return v;
	}


	/**
	 * Whether the node is kept depends on the type of the result.
	 */
	private boolean passesPredicate( Context context ) throws XPathException
	{
		Object o = evalEx( context, _tokens );
		o = getEvaluatedValue( o, context );

		if ( o instanceof Vector )
		{
			return ( false == ((Vector)o).isEmpty() );
		}
		else if ( o instanceof Double )
		{
			// A number is a position test: [2] keeps the second node, and 1.6 rounds to 2.
			int position = (int)Math.round( ((Double)o).doubleValue() );
			return ( context.getPosition() == position );
		}
		else if ( o instanceof String )
		{
			return true;
		}
		else if ( o instanceof Boolean )
		{
			return ((Boolean)o).booleanValue();
		}
		else
		{
			throw new XPathException( "The predicate evaluated to: " + o.getClass().getName() +
				" which is an unexpected type." );
		}
	}


	/**
	 * Like evalEx, but a Function or path result is resolved to its value.
	 */
	private static Object eval( Context context, Vector tokens ) throws XPathException
	{
		Object o = evalEx( context, tokens );
		return getEvaluatedValue( o, context );
	}

	// This main evaluate operation uses a dumbed down operator
	// precidence machine. It should accurately parse legal operations
	// and non-legal operations ( such as those with more than two
	// binary operators together: 1 + 2 = 3 <= 5 )
	private static Object evalEx( Context context, Vector tokens ) throws XPathException
	{
		// Operands may be Double, String, Boolean, Vector, Function or XPathImpl values. Function
		// and XPathImpl entries stay unevaluated until an operator or the caller resolves them.
		Stack operands = new Stack();
		Stack operators = new Stack();

		for ( int i = 0 ; i < tokens.size() ; i++ )
		{
			Object token = tokens.elementAt(i);
			if ( token instanceof Operator == false )
			{
				// not an operator, push onto operand stack.
				// Note that tokens resolve to Operator, Double,
				// String, Function or XPathImpl objects.
				operands.push( tokens.elementAt(i) );
			}
			else
			{
				handleOperator( context, operands, operators, (Operator)token );
			}
		}

		// The remaining operators are applied from the top down, so the loosest-binding ones run
		// last.
		while ( ! operators.empty() )
		{
			Operator operator = (Operator) operators.pop();
			evaluateOperator( context, operator, operands );
		}

		// An empty token list, or one with only grouping operators, ends here.
		if ( operands.empty() )
		{
			throw new XPathException( "Invalid expression, no result could be obtained." );
		}
		return operands.pop();
	}


	/**
	 * Applies operators already on the stack that bind at least as tightly as the current one,
	 * then pushes the current one.
	 */
	private static void handleOperator( Context context, Stack operands, Stack operators,
		Operator current )
		throws XPathException
	{
		boolean done = false;
		do
		{
			// '(' is always pushed, as is any operator that binds tighter than the top one.
			// Otherwise the top operator is applied first, so equal precedences group to the left:
			// 8 - 3 - 2 gives 3, not 7.
			if ( operators.empty() || "(".equals(current.getOperator()) ||
					current.getPrecidence() > ((Operator)operators.peek()).getPrecidence() )
			{
				// higher precidence
				operators.push( current );
				done = true;
			}
			else // checking for equal or lesser precidence
			{
				Operator topOperator = (Operator)operators.pop();
				// A popped '(' ends the loop and is dropped. Every real operator outranks '('
				// (precedence 0), so only ')' reaches this point. A ')' therefore unwinds back to
				// its '(' and is itself pushed only onto an empty stack.
				if ( "(".equals( topOperator.getOperator() ) )
				{
					done = true;
				}
				else
				{
					evaluateOperator( context, topOperator, operands );
				}
			}
		}
		while ( done == false );
	}

	/**
	 * Pops as many operands as the operator takes and pushes the result back as a new operand. '('
	 * and ')' take none.
	 */
	private static void evaluateOperator( Context context, Operator operator, Stack operands ) throws XPathException
	{
		Object[] args = new Object[ operator.getNumberOfArguments() ];

		// Special handling for negative and positive numbers
		// If operator is minus or plus, there is only a single operand, and not a single value,
		// then we padd the argument set with zero and return that result.
		if ( ( "-".equals(operator.getOperator()) || "+".equals(operator.getOperator()) ) &&
			operands.size() == 1 )
		{
			// With only one operand on the stack, '+' or '-' acts as a sign. Zero fills the other
			// slot, and after BinaryOperator swaps the pair this computes 0 - x, so -3 yields -3
			// and +3 yields 3.
			args[0] = operands.pop();
			args[1] = new Double( 0 );
		}
		else
		{
			// Operands come off the stack in reverse, so args[0] is the right operand and args[1]
			// the left. BinaryOperator restores source order.
			for ( int i = 0 ; i < args.length ; i++ )
			{
				args[i] =  operands.pop();
			}
		}
		Object result = operator.evaluate( context, args );
		// Only the grouping operators return null, and nothing is pushed for them.
		if ( result != null )
		{
			// Non final results get pushed as operands
			operands.push( result );
		}
	}
}
