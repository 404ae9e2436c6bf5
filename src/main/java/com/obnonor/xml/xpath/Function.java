/*
 * Parses and runs built-in XPath functions plus boolean-to-number, random, is-number and
 * is-integer. getFunction looks up the name, including its '(', in a static table and splits the
 * argument text into token lists with getArgs. It then builds a Function that stores the table's
 * index. evaluate later reduces each argument list against a Context through Predicate and
 * switches on that index. Most argument counts are checked only in evaluate, so a wrong count
 * fails when the expression runs, not when it is parsed.
 */
package com.obnonor.xml.xpath;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

final class Function
{
	/**
	 * Keys end with '(' because lookups cut the text just after the first '('. Values are the case
	 * numbers used in evaluate, so the table and the switch must stay in step.
	 */
	private static Hashtable s_functionNameToFunctionIndex = new Hashtable();
	/**
	 * The space before each name lets indexOf(" " + name) match whole names only: " name(" is not
	 * found inside " local-name(", because a '-' precedes "name(" there.
	 */
	private static final String CONTEXT_NODE_DEFAULTS = " local-name( name( string( string-length(";

	private String _name = null;
	/**
	 * One token Vector per argument, as built by getArgs.
	 */
	private Object[] _args = null;
	/**
	 * Selects the case in evaluate; set from the table value.
	 */
	private int _index = -1;

	static
	{
		try
		{
			s_functionNameToFunctionIndex.put("boolean(", 				new Integer(0));
			s_functionNameToFunctionIndex.put("ceiling(", 				new Integer(1));
			s_functionNameToFunctionIndex.put("concat(", 				new Integer(2));
			s_functionNameToFunctionIndex.put("contains(", 				new Integer(3));
			s_functionNameToFunctionIndex.put("count(", 				new Integer(4));
			s_functionNameToFunctionIndex.put("false(", 				new Integer(5));
			s_functionNameToFunctionIndex.put("floor(", 				new Integer(6));
			s_functionNameToFunctionIndex.put("id(", 					new Integer(7));
			s_functionNameToFunctionIndex.put("last(", 					new Integer(8));
			s_functionNameToFunctionIndex.put("local-name(", 			new Integer(9));
			s_functionNameToFunctionIndex.put("name(", 					new Integer(10));
			s_functionNameToFunctionIndex.put("namespace-uri(", 		new Integer(11));
			s_functionNameToFunctionIndex.put("normalize-space(", 		new Integer(12));
			s_functionNameToFunctionIndex.put("not(", 					new Integer(13));
			s_functionNameToFunctionIndex.put("number(", 				new Integer(14));
			s_functionNameToFunctionIndex.put("position(", 				new Integer(15));
			s_functionNameToFunctionIndex.put("round(", 				new Integer(16));
			s_functionNameToFunctionIndex.put("starts-with(", 			new Integer(17));
			s_functionNameToFunctionIndex.put("string(", 				new Integer(18));
			s_functionNameToFunctionIndex.put("string-length(", 		new Integer(19));
			s_functionNameToFunctionIndex.put("substring(", 			new Integer(20));
			s_functionNameToFunctionIndex.put("substring-after(", 		new Integer(21));
			s_functionNameToFunctionIndex.put("substring-before(", 		new Integer(22));
			s_functionNameToFunctionIndex.put("sum(", 					new Integer(23));
			s_functionNameToFunctionIndex.put("translate(", 			new Integer(24));
			s_functionNameToFunctionIndex.put("true(", 					new Integer(25));

			s_functionNameToFunctionIndex.put("boolean-to-number(", 	new Integer(26));
			s_functionNameToFunctionIndex.put("random(", 				new Integer(27));
			s_functionNameToFunctionIndex.put("is-number(", 			new Integer(28));
			s_functionNameToFunctionIndex.put("is-integer(", 			new Integer(29));
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}
	}

	public static Function getFunction(Predicate predicate, String function)
	{
		int iBracketIndex = function.indexOf("(");
		// The name keeps its '(' so it matches the table keys; for example, "concat('a','b')"
		// gives "concat(".
		String functionName = function.substring(0, iBracketIndex + 1);
		Integer index = (Integer)s_functionNameToFunctionIndex.get(functionName);
		if(index == null)
		{
			// Null tells the caller that the text does not start with a known function name.
			return null;
		}
		else
		{
			Vector[] args = getArgs(predicate, function);
			// name(), local-name(), string() and string-length() without an argument take the
			// context node, as if given ".".
			if(args.length == 0 && CONTEXT_NODE_DEFAULTS.indexOf(" " + functionName) >= 0)
			{
				args = getArgs(predicate, functionName + ".)");
			}
			// The stored name drops the '(' (e.g. "concat") and is used in error messages.
			functionName = functionName.substring(0, iBracketIndex);
			return new Function(functionName, index.intValue(), args);
		}
	}

	/**
	 * True when the text starts with a known name, ends with ')', and closing parentheses outside
	 * single quotes never outnumber opening ones. For example, "string(')')" passes: the quoted
	 * ')' is not counted.
	 */
	private static boolean isFunction(String function)
	{
		int iBracketIndex = function.indexOf("(");
		String functionName = function.substring(0, iBracketIndex + 1);
		boolean result = s_functionNameToFunctionIndex.containsKey(functionName) && 
						 function.endsWith(")");

		if(result)
		{	//	now validate the syntax of the function
			int parenCount = 0;
			boolean inQuotes = false;
			// Starting at the first '(' counts it as 1, so the ')' that closes it brings the count
			// to 0, not below. The final ')' is left out of the scan.
			for(int i = iBracketIndex; i < function.length()-1; i++)
			{
				char c = function.charAt(i);
				if(c == '\'')
				{
					if(inQuotes)
					{
						// A backslash just before a quote keeps the quoted run open.
						if(function.charAt(i-1) != '\\')
						{
							inQuotes = false;
						}
					}
					else
					{
						inQuotes = true;
					}
				}
				else if(c == '(')
				{	//	count parentheses only outside single quotes
					if(inQuotes == false)
					{
						parenCount++;
					}
				}
				else if(c == ')')
				{
					if(inQuotes == false)
					{
						parenCount--;
					}
					if(parenCount < 0)
					{
						result = false;
						break;
					}
				}
			}
		}

		return result;
	}	

	/**
	 * Splits the text after the first '(' into one XPathResult per argument. Each holds tokens
	 * converted by Predicate.getToken. A ',' token closes the current argument. The final ')'
	 * closes the last argument only when it holds tokens, so "f()" gives zero arguments and
	 * "f(a,b)" gives two.
	 */
	private static Vector[] getArgs(Predicate predicate, String function)
	{
		int iBracketIndex = function.indexOf("(");
		String args = function.substring(iBracketIndex+1);
		XPathTokenizer tokenizer = new XPathTokenizer(args, 
													  Predicate.FUNCTION_DELIMS, 
													  true, true);
		Vector results = new XPathResult();
		Vector currentArg = new XPathResult();

		//	loop thru the function arg string
		//		and split it at each ","

		while(tokenizer.hasMoreTokens() == true)
		{
			String token = tokenizer.nextToken();
			if(",".equals(token) == false)
			{
				// When ')' arrives with nothing collected, it is added to the empty list, which is
				// never stored; that keeps "f()" at zero arguments.
				if((")".equals(token) == true && tokenizer.hasMoreTokens() == false) && 
				   (currentArg.size() > 0))
				{
					results.addElement(currentArg);
					currentArg = new XPathResult();
				}
				else
				{
					currentArg.addElement(Predicate.getToken(predicate, token));
				}
			}
			else
			{
				results.addElement(currentArg);
				currentArg = new XPathResult();
			}
		}

		// Copies the collected lists into an array in argument order.
		Vector[] vectors = new XPathResult[results.size()];
		Enumeration enum1 = results.elements();
		int i = 0;
		while(enum1.hasMoreElements() == true)
		{
			vectors[i] = (Vector)enum1.nextElement();
			i++;
		}
		return vectors;
	}

	public Function(String name, int index, Vector[] args)
	{
		_name = name;
		_index = index;
		_args = args;
	}

	public String getName()
	{
		return _name;
	}

	public Object evaluate(Context context)
	{
		// evaluate the arguments...
		Object[] oArgs = new Object[_args.length];
		for(int i=0; i< _args.length; i++)
		{
			// Each argument is resolved against the context before evaluation. count(), sum() and
			// the name functions then require the result to be a Vector.
			Object subset = Predicate.getSubsetWithInifiteContextSet(context, (Vector)_args[i]);
			oArgs[i] = Predicate.evaluate(subset, context);
		}

		switch(_index)
		{
			case 0 : // boolean()
			{
				assertArgCount(1);
				return Predicate.toBoolean(oArgs[0]);
			}

			case 1 : // ceiling()
			{
				assertArgCount(1);
				return new Double(Math.ceil(Predicate.number(oArgs[0]).doubleValue()));
			}

			case 2 : // concat()
			{
				// concat accepts any number of arguments, including none. Values are joined in
				// order by Predicate.concat.
				Vector argList = new XPathResult();
				for(int i=0; i<_args.length; i++)
				{
					argList.addElement(oArgs[i]);
				}
				return Predicate.concat(argList);
			}

			case 3 : // contains()
			{
				assertArgCount(2);
				return (Predicate.string(oArgs[0]).indexOf(Predicate.string(oArgs[1])) >= 0) ? 
					Boolean.TRUE : Boolean.FALSE;
			}

			case 4 : // count()
			{
				assertArgCount(1);
				// count() needs a node list; three nodes give 3.0.
				assertVectorType(oArgs[0]);
				return new Double(((Vector)oArgs[0]).size());
			}

			case 5 : // false()
			{
				assertArgCount(0);
				return Boolean.FALSE;
			}

			case 6 : // floor()
			{
				assertArgCount(1);
				return new Double(Math.floor(Predicate.number(oArgs[0]).doubleValue()));
			}

			case 7 : // id()
			{
				assertArgCount(1);
				return Predicate.id(context, Predicate.string(oArgs[0]));
			}

			case 8 : // last()
			{
				assertArgCount(0);
				// last() and position() read the Context, so they depend on the caller supplying
				// the right total and position.
				return new Double(context.getTotalNodes());
			}

			case 9 : // local-name()
			{
				assertArgCount(1);
				assertVectorType(oArgs[0]);
				Vector args = (Vector)oArgs[0];
				// Only the first node of the list is used; an empty list gives the empty string.
				return args.size() == 0 ? "" : Predicate.localName(args.elementAt(0));
			}

			case 10 : // name()
			{
				assertArgCount(1);
				assertVectorType(oArgs[0]);
				Vector args = (Vector)oArgs[0];
				return args.size() == 0 ? "" : Predicate.name(args.elementAt(0));
			}

			case 11 : // namespace-uri()
			{
				assertArgCount(1);
				assertVectorType(oArgs[0]);
				Vector args = (Vector)oArgs[0];
				return args.size() == 0 ? "" : Predicate.namespaceUri(args.elementAt(0));
			}

			case 12 : // normalize-space()
			{
				assertArgCount(1);
				// trim() removes only leading and trailing characters up to U+0020; inner runs
				// stay, so " a  b " becomes "a  b".
				return Predicate.string(oArgs[0]).trim();
			}

			case 13 : // not()
			{
				assertArgCount(1);
				return Predicate.toBoolean(oArgs[0]).booleanValue() == false ? 
					Boolean.TRUE : Boolean.FALSE;
			}

			case 14 : // number()
			{
				assertArgCount(1);
				return Predicate.number(oArgs[0]);
			}

			case 15 : // position()
			{
				assertArgCount(0);
				return new Double(context.getPosition());
			}

			case 16 : // round()
			{
				assertArgCount(1);
				// Math.round rounds halves upward: 2.5 gives 3, -2.5 gives -2, and NaN gives 0.
				return new Double(new Long((long)Math.round(Predicate.number(oArgs[0]).doubleValue())).doubleValue());
			}

			case 17 : // starts-with()
			{
				assertArgCount(2);
				return Predicate.string(oArgs[0]).startsWith(Predicate.string(oArgs[1])) ? 
					Boolean.TRUE : Boolean.FALSE;
			}

			case 18 : // string()
			{
				assertArgCount(1);
				return Predicate.string(oArgs[0]);
			}

			case 19 : // string-length()
			{
				assertArgCount(1);
				return new Double(Predicate.string(oArgs[0]).length());
			}

			case 20 : // substring()
			{
				// Two or three arguments are accepted; any other count fails the check for 3.
				if(_args.length != 2)
				{
					assertArgCount(3);
				}
				long start = (long)Math.round(Predicate.number(oArgs[1]).doubleValue());
				// Without a third argument the length runs to the end: for "hello" with start 2,
				// the length is 5 - 2 + 1 = 4.
				long length = oArgs.length > 2 ? (long)Math.round(Predicate.number(oArgs[2]).doubleValue()) :
					Predicate.string(oArgs[0]).length() - start + 1;

				// Clamps both values into int range before the narrowing casts, so a length of
				// 1e12 becomes Integer.MAX_VALUE instead of wrapping.
				if(start > Integer.MAX_VALUE)
				{
					start = Integer.MAX_VALUE;
				}
				if(length > Integer.MAX_VALUE)
				{
					length = Integer.MAX_VALUE;
				}

				if(start < Integer.MIN_VALUE)
				{
					start = Integer.MIN_VALUE;
				}

				if(length < Integer.MIN_VALUE)
				{
					length = Integer.MIN_VALUE;
				}

				return Predicate.subString(Predicate.string(oArgs[0]), (int)start, (int)length);
			}

			case 21 : // substring-after()
			{
				assertArgCount(2);
				return Predicate.substringAfter(Predicate.string(oArgs[0]), Predicate.string(oArgs[1]));
			}

			case 22 : // substring-before()
			{
				assertArgCount(2);
				return Predicate.substringBefore(Predicate.string(oArgs[0]), Predicate.string(oArgs[1]));
			}

			case 23 : // sum()
			{
				assertArgCount(1);
				assertVectorType(oArgs[0]);
				return Predicate.sum((Vector)oArgs[0]);
			}

			case 24 : // translate()
			{
				assertArgCount(3);
				return Predicate.translate(
					Predicate.string(oArgs[0]), 
					Predicate.string(oArgs[1]), 
					Predicate.string(oArgs[2]));
			}

			case 25 : // true()
			{
				assertArgCount(0);
				return Boolean.TRUE;
			}

			case 26 : // boolean-to-number()
			{
				assertArgCount(1);
				// true gives 1.0; false gives 0.0.
				return Predicate.toBoolean(oArgs[0]).booleanValue() ? new Double(1) : new Double(0);
			}

			case 27 : // random()
			{
				assertArgCount(0);
				// Math.random returns a value from 0.0 up to, but not including, 1.0.
				return new Double(Math.random());
			}

			case 28 : // is-number()
			{	//	is-number(number, [min, [max]])
				// Has its own arity check because 1 to 3 arguments are allowed, which
				// assertArgCount cannot express.
				if(!(oArgs.length >= 1 && oArgs.length <= 3))
				{
					StringBuffer sb = new StringBuffer();
					for(int i=0; i<_args.length; i++)
					{
						sb.append("\n\tArg(").append(i).append(") ").append(_args[i].toString());
					}
					throw new XPathException("The function 'is-number()' expects between 1 and 3 arguments, not the supplied " + _args.length + " arguments." + sb.toString());
				}
				Double number = Predicate.number(oArgs[0]);
				boolean result = true;
				// NaN fails. min and max are inclusive, and max is read only when min is also
				// given; is-number(5, 1, 5) is true.
				if(number.isNaN())
				{
					result = false;
				}
				if(result == true && oArgs.length > 1)
				{
					double min = Predicate.number(oArgs[1]).doubleValue();
					result = number.doubleValue() >= min;
				}
				if(result == true && oArgs.length > 2)
				{
					double max = Predicate.number(oArgs[2]).doubleValue();
					result = number.doubleValue() <= max;
				}
				return result ? Boolean.TRUE : Boolean.FALSE;
			}

			case 29 : // is-integer()
			{	//	is-integer(number, [min, [max]])
				if(!(oArgs.length >= 1 && oArgs.length <= 3))
				{
					StringBuffer sb = new StringBuffer();
					for(int i=0; i<_args.length; i++)
					{
						sb.append("\n\tArg(").append(i).append(") ").append(_args[i].toString());
					}
					throw new XPathException("The function 'is-integer()' expects between 1 and 3 arguments, not the supplied " + _args.length + " arguments." + sb.toString());
				}
				Double number = Predicate.number(oArgs[0]);
				boolean result = true;
				if(number.isNaN())
				{
					return Boolean.FALSE;
				}
				double dValue = number.doubleValue();
				// intValue truncates and saturates at int range. So 2.5 becomes 2 and fails the
				// equality, and 3e9 becomes 2147483647 and fails too.
				int iValue = number.intValue();
				if(result == true)
				{
					result = (double)iValue == dValue;
				}
				if(result == true && oArgs.length > 1)
				{
					double min = Predicate.number(oArgs[1]).doubleValue();
					result = dValue >= min;
				}
				if(result == true && oArgs.length > 2)
				{
					double max = Predicate.number(oArgs[2]).doubleValue();
					result = dValue <= max;
				}
				return result ? Boolean.TRUE : Boolean.FALSE;
			}

		}
		// Reached only when _index has no matching case in the switch.
		throw new XPathException("Unrecognized function name: " + _name);
	}

	private void assertVectorType(Object arg)
	{
		// Rejects scalar results such as a Double or String where a node list is needed.
		if(!(arg instanceof Vector))
		{
			throw new XPathException(
				"Argument type to " + _name + "() function " +
				"must be a node list");	
		}
	}

	private void assertArgCount(int requiredArgCount)
	{
		// The count must match exactly. The message prints each argument's token list to show what
		// was parsed.
		if(_args.length != requiredArgCount)
		{
			StringBuffer sb = new StringBuffer();
			for(int i=0; i<_args.length; i++)
			{
				sb.append("\n\tArg(").append(i).append(") ").append(_args[i].toString());
			}
			throw new XPathException("The function " + _name + 
									 "() expects " + requiredArgCount + 
									 " arguments, not " + _args.length + sb.toString());
		}
	}
}
