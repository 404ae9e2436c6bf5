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
		return PredicateFunction.isFunction( test );
	}


	/**
	 * A path is evaluated against the context node alone, a function against the full context of
	 * node, position and size. Other values come back unchanged.
	 */
	static Object getEvaluatedValue( Object obj, Context context ) throws XPathException
	{
		// If it is a XPath object, evaluate it and use that result.
		if ( obj instanceof XPathImpl )
		{
			obj = ((XPathImpl)obj).evaluate( context.getContextNode() );
		}
		else if ( obj instanceof PredicateFunction )
		{
			obj = ((PredicateFunction)obj).evaluate( context );
		}
		return obj;
	}

	/**
	 * The checks run in a fixed order: literal, operator, number, function, then path. A token
	 * matching an earlier kind never reaches the later checks.
	 */
	static Object getTokenExpression( Predicate predicate, String token ) throws XPathException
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
		PredicateFunction func = PredicateFunction.getFunction( predicate, token );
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
	static final Delimiter[] PREDICATE_DELIMITERS = new Delimiter[]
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
		if ( obj instanceof Boolean )
		{
			return new Double( ((Boolean)obj).booleanValue() ? 1 : 0 );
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
		Enumeration e = new Axis( Axis.DESCENDANT_AXIS, element );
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
	 * A list is true when non-empty, a number when neither zero nor NaN; other values are true
	 * when their string value is non-empty.
	 */
	public static Boolean toBoolean( Object obj )
	{
		if ( obj instanceof Boolean )
		{
			return (Boolean) obj;
		}
		if ( obj instanceof Double )
		{
			return ( ((Double)obj).doubleValue() == 0 || ((Double)obj).isNaN() ) ? Boolean.FALSE : Boolean.TRUE;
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
	static Element id( Context ctx, Object o ) throws XPathException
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




	static String name( Object node )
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


	static String localName( Object node )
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


	static String namespaceUri( Object node )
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


	static String concat( Vector args )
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
	static String substring( String s, int start, int numChars )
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


	static String substringBefore( String s, String sub )
	{
		int index = s.indexOf( sub );
		if ( index < 0 )
		{
			return "";
		}
		return s.substring( 0, index );
	}



	static String substringAfter( String s, String sub )
	{
		int index = s.indexOf( sub );
		if ( index < 0 )
		{
			return "";
		}
		return s.substring( index + sub.length() );
	}



	/**
	 * Each character of one maps to the character at the same index of two. Characters of one
	 * past the end of two are removed, so translate('abc', 'ab', 'x') is 'xc'.
	 */
	static String translate( String s, String one, String two )
	{
		Hashtable table = new Hashtable();
		for ( int i = 0 ; i < one.length() ; i++ )
		{
			Character c = new Character( one.charAt( i ) );
			// If a character repeats in one, the first pairing is kept.
			if ( !table.containsKey( c ) )
			{
				table.put( c, i < two.length() ? (Object)new Character( two.charAt( i ) ) : "" );
			}
		}
		StringBuffer buff = new StringBuffer();
		for ( int i = 0 ; i < s.length() ; i++ )
		{
			Character c = new Character( s.charAt( i ) );
			Object c2 = table.get( c );
			if ( c2 instanceof String )
			{
				continue;
			}
			if ( c2 != null )
			{
				c = (Character)c2;
			}
			buff.append( c.charValue() );
		}
		return buff.toString();
	}


	/**
	 * A node that is not numeric makes the total NaN.
	 */
	static Double sum( Vector nodes ) throws XPathException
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
	static class Operator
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
			s_operatorStringToOperator.put( token, new PredicateBinaryNumberOperator( index, token, precidence ) );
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
	 * Relational, equality and logical operators. The result is always Boolean.TRUE or
	 * Boolean.FALSE.
	 */
	private final static class ComparisonOperator extends PredicateBinaryOperator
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
				case GREATER_THAN_OPERATOR:
				case LESS_THAN_OR_EQUAL_OPERATOR:
				case GREATER_THAN_OR_EQUAL_OPERATOR:
					return test( Predicate.number( l ), Predicate.number( r ) );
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
			if ( tokenExpression instanceof PredicateFunction &&
				"id".equals( ((PredicateFunction)tokenExpression).getName() ) )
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
			return ((String)o).length() > 0;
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
	static Object eval( Context context, Vector tokens ) throws XPathException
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
			// slot, and after PredicateBinaryOperator swaps the pair this computes 0 - x, so -3 yields -3
			// and +3 yields 3.
			args[0] = operands.pop();
			args[1] = new Double( 0 );
		}
		else
		{
			// Operands come off the stack in reverse, so args[0] is the right operand and args[1]
			// the left. PredicateBinaryOperator restores source order.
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
