/*
 * Parses and evaluates the built-in functions that may appear inside an XPath predicate, such as
 * count(...), substring(...) or is-number(...). isFunction checks that a string is a known
 * function call with balanced parentheses. getFunction looks the name up in a shared static table
 * and splits the argument text into token lists through Predicate. evaluate later runs each
 * argument list against a Context and dispatches on the table index to compute the result. The
 * table maps names that still carry their opening parenthesis to the case numbers in evaluate's
 * switch, so the two must be kept in step.
 */
package com.obnonor.xml.xpath;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 *	This class is used to evaluate predicate functions.
 * 	It gets created in the static factory method, getFunction(pred, s).
 *	If the function name is valid, this factory method creates and returns
 * 	a new instance of this class where _index is set to the index mapped
 * 	to the function name, else it returns null.
 *
 */
final class PredicateFunction {

	////////////////////////////////////////////////
	// public static methods
	////////////////////////////////////////////////

	public static PredicateFunction getFunction(Predicate pred, String s) {
		// The lookup key is everything up to and including the first "(", so "count(a)" gives the
		// key "count(".
		int parenIdx = s.indexOf("(");
		String name = s.substring(0, parenIdx+1);

		Integer fnIdx = (Integer)s_functionNameToFunctionIndex.get(name);
		if (fnIdx == null)	return null;

		// Arguments are parsed from the text after the first "(", so a nested call inside an
		// argument is handed to Predicate.getTokenExpression as tokens, not split out here.
		Vector[] args = getArgs(pred, s);
		// name(), local-name(), string() and string-length() without an argument take the context
		// node, as if given ".".
		if (args.length == 0 && CONTEXT_NODE_DEFAULTS.indexOf(" " + name) >= 0)	args = getArgs(pred, name + ".)");
		// The "(" is dropped only after the lookup, so getName and the error messages see the bare
		// name, such as "count".
		name = name.substring(0, parenIdx);
		return new PredicateFunction(name, fnIdx.intValue(), args);
	}

	////////////////////////////////////////////////
	// static methods
	////////////////////////////////////////////////

	static boolean isFunction(String s) {
		// Same key extraction as getFunction; a call qualifies only if its name is in the table
		// and the string ends with ")".
		int parenIdx = s.indexOf("(");
		String name = s.substring(0, parenIdx+1);
		boolean result = (s_functionNameToFunctionIndex.containsKey(name) &&
						   s.endsWith(")"));

		if (result) {
			int parenthesesCount = 0;
			boolean inQuotes = false;
			// The scan starts at the first "(" and stops before the final ")", so a well-formed
			// call ends with the count at 1, not 0. Parentheses inside quoted literals are
			// skipped.
			for (int i = parenIdx; i < s.length() - 1; i++) {
				char c = s.charAt(i);
				if (c == '\'') {
					if (inQuotes) {
						// A quote preceded by a backslash stays inside the literal, as in
						// XPathTokenizer.
						if (s.charAt(i-1) != '\\') {
							inQuotes = false;
						}
					} else {
						inQuotes = true;
					}
				} else if (c == '(') {
					if (! inQuotes) {
						parenthesesCount++;
					}
				} else if (c == ')') {
					if (! inQuotes) {
						parenthesesCount--;
					}

					// Once an unquoted ")" pushes the count below zero, the outer call has closed
					// before the end of the string, and the whole string is not one call.
					if (parenthesesCount < 0) {
						return false;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Builds one token list per argument. A "," closes the current argument. A ")" closes it only
	 * when it is the last token and the argument is not empty. Any other ")" becomes a token of
	 * the argument. So "f()" yields no arguments, and for the tokens a , b ) the result is two
	 * lists.
	 */
	private static Vector[] getArgs(Predicate pred, String s) {
		int parenIdx = s.indexOf("(");
		s = s.substring(parenIdx+1);

		XPathTokenizer toker = new XPathTokenizer(s, Predicate.PREDICATE_DELIMITERS, true, true);
		Vector args = new XPathResult();
		Vector arg = new XPathResult();
		while (toker.hasMoreTokens()) {
			s = toker.nextToken();
			// The size check keeps an empty trailing ")" from adding an empty argument, which
			// keeps a zero-argument call at length 0.
			if (",".equals(s) || (")".equals(s) && (! toker.hasMoreTokens()) && arg.size() > 0)) {
				args.addElement(arg);
				arg = new XPathResult();
			} else {
				// Each token is turned into an expression object now, so evaluate only has to run
				// Predicate.eval on the stored lists.
				arg.addElement(Predicate.getTokenExpression(pred, s));
			}
		}

		// Copies the collected lists into an array whose length is the argument count used by all
		// the arity checks.
		int idx = 0;
		Vector[] result = new XPathResult[args.size()];
		Enumeration en = args.elements();
		while (en.hasMoreElements()) {
			result[idx++] = (Vector)en.nextElement();
		}

		return result;
	}

	////////////////////////////////////////////////
	//  constructor
	////////////////////////////////////////////////

	public PredicateFunction(String name, int idx, Vector[] args) {
		super();
		_name = name;
		_index = idx;
		_args = args;
	}

	////////////////////////////////////////////////
	// instance methods & variables
	////////////////////////////////////////////////

	public String getName() { return _name; }

	/**
	 * Every argument is evaluated and reduced to a value before the switch. Argument-count errors
	 * therefore come after any error raised while evaluating the arguments, and not() or boolean()
	 * still evaluate their argument in full.
	 */
	public Object evaluate(Context context) {
		Object[] argsValues = new Object[_args.length];
		for (int i = 0; i < _args.length; i++) {
			Object result = Predicate.eval(context, (Vector)_args[i]);
			argsValues[i] = Predicate.getEvaluatedValue(result, context);
		}

		switch (_index) {
			// Accepts 1 to 3 arguments: the value, then an optional inclusive minimum and maximum.
			// For is-integer(5, 1, 10), 5 is integral, 5 >= 1 and 5 <= 10, so the result is TRUE.
			// For 5.5 the integral test fails at once.
			case 29:	// "is-integer()":
				if (argsValues.length < 1 || argsValues.length > 3) {
					StringBuffer sb = new StringBuffer();
					for (int i = 0; i < _args.length; i++) {
						sb.append("\n\tArg(").append(i).append(") ").append(_args[i].toString());
					}

					throw new XPathException(
							"The function 'is-integer()' expects between 1 and 3 arguments, not the supplied " +
							_args.length + " arguments." + sb.toString());
				} else	{
					Double val = Predicate.number(argsValues[0]);
					if (val.isNaN()) {
						return Boolean.FALSE;
					}

					double num = val;
					double epsilon = 0;
					// The integral test casts to int. A value outside the int range, such as 3e9,
					// casts to Integer.MAX_VALUE, differs from itself and so counts as not an
					// integer.
					if (((int)num) == num) {
						epsilon = 1;
					}

					// Each bound is checked only while the earlier tests have passed, so later
					// arguments are converted to numbers only when needed.
					if (epsilon != 0 && argsValues.length > 1) {
						epsilon = (num >= Predicate.number(argsValues[1]).doubleValue() ? 1 : 0);
					}

					if (epsilon != 0 && argsValues.length > 2) {
						epsilon = (num <= Predicate.number(argsValues[2]).doubleValue() ? 1 : 0);
					}

					return epsilon != 0 ? Boolean.TRUE : Boolean.FALSE;
				}

			// Same 1-to-3 argument layout as is-integer, but any non-NaN number passes, and the
			// bounds are compared as doubles.
			case 28: {	// "is-number()":
				if (argsValues.length < 1 || argsValues.length > 3) {
					StringBuffer sb = new StringBuffer();
					for (int i = 0; i < _args.length; i++) {
						sb.append("\n\tArg(").append(i).append(") ").append(_args[i].toString());
					}

					throw new XPathException(
							"The function 'is-number()' expects between 1 and 3 arguments, not the supplied " +
							_args.length + " arguments." + sb.toString());
				} else {
					Double val = Predicate.number(argsValues[0]);
					boolean epsilon = (! val.isNaN());
					if (epsilon && argsValues.length > 1) {
						epsilon = (val.doubleValue() >= (Predicate.number(argsValues[1]).doubleValue()));
					}

					if (epsilon && argsValues.length > 2) {
						epsilon = (val.doubleValue() <= (Predicate.number(argsValues[2]).doubleValue()));
					}

					return epsilon ? Boolean.TRUE : Boolean.FALSE;
				}
			}

			case 27:	// "random()":
				assertArgCount(0);
				return new Double(Math.random());

			case 26:	// "boolean-to-number()"
				// TRUE maps to 1.0 and FALSE to 0.0.
				assertArgCount(1);
				return Predicate.toBoolean(argsValues[0]).booleanValue() ? new Double(1) : new Double(0);

			case 25:	// "true()": 
				assertArgCount(0);
				return Boolean.TRUE;

			case 24: 	// "translate()": 
				assertArgCount(3);
				return Predicate.translate(Predicate.string(argsValues[0]),
										Predicate.string(argsValues[1]),
										Predicate.string(argsValues[2]));

			case 23: 	// "sum()": 
				assertArgCount(1);
				// sum needs a node list, as returned by a path argument; a string or number
				// argument throws.
				assertVectorType(argsValues[0]);
				return Predicate.sum((Vector)argsValues[0]);

			case 22: 	// "substring-before()": 
				assertArgCount(2);
				return Predicate.substringBefore(Predicate.string(argsValues[0]),
												Predicate.string(argsValues[1]));

			case 21: 	// "substring-after()": 
				assertArgCount(2);
				return Predicate.substringAfter(Predicate.string(argsValues[0]),
												Predicate.string(argsValues[1]));

			case 20: 	// "substring()": 
				// Two or three arguments are accepted. Any other count fails through
				// assertArgCount(3).
				if (_args.length != 2)	assertArgCount(3);
				long start = Math.round(Predicate.number(argsValues[1]).doubleValue());
				// Without a length argument, the length covers the rest of the string from the
				// 1-based start. For substring("hello", 2), the length is 5 - 2 + 1 = 4.
				long length = argsValues.length > 2 ? Math.round(Predicate.number(argsValues[2]).doubleValue()) :
					Predicate.string(argsValues[0]).length() - start + 1;

				// Math.round returns a long and can exceed the int range for huge or infinite
				// inputs. Clamping before the casts keeps the values from wrapping to the wrong
				// sign.
				if (start > Integer.MAX_VALUE)	start = Integer.MAX_VALUE;
				if (length > Integer.MAX_VALUE)	length = Integer.MAX_VALUE;
				if (start < Integer.MIN_VALUE)	start = Integer.MIN_VALUE;
				if (length < Integer.MIN_VALUE)	length = Integer.MIN_VALUE;

				return Predicate.substring(Predicate.string(argsValues[0]), (int)start, (int)length);

			case 19: 	// "string-length()": 
				assertArgCount(1);
				return new Double(Predicate.string(argsValues[0]).length());

			case 18: 	// "string()": 
				assertArgCount(1);
				return Predicate.string(argsValues[0]);

			case 17: 	// "starts-with()": 
				assertArgCount(2);
				return Predicate.string(argsValues[0]).startsWith(Predicate.string(argsValues[1])) ? Boolean.TRUE : Boolean.FALSE;

			case 16: 	// "round()": 
				assertArgCount(1);
				// Math.round rounds halves upward, so 2.5 becomes 3 and -2.5 becomes -2. The long
				// result is turned back into a Double.
				return new Double((new Long(Math.round(Predicate.number(argsValues[0]).doubleValue()))).doubleValue());

			case 15: 	// "position()": 
				assertArgCount(0);
				// The position comes from the Context the caller built for the node being tested.
				return new Double(context.getPosition());

			case 14: 	// "number()": 
				assertArgCount(1);
				return Predicate.number(argsValues[0]);

			case 13: 	// "not()": 
				assertArgCount(1);
				return (! Predicate.toBoolean(argsValues[0]).booleanValue()) ? Boolean.TRUE : Boolean.FALSE;

			case 12: 	// "normalize-space()": 
				assertArgCount(1);
				// Uses String.trim, which strips leading and trailing characters up to U+0020.
				// Inner runs of spaces are left as they are.
				return Predicate.string(argsValues[0]).trim();

			case 11: 	// "namespace-uri()": 
				assertArgCount(1);
				assertVectorType(argsValues[0]);
				// Only the first node of the list is used; an empty list gives "".
				if (((Vector)argsValues[0]).isEmpty())	return "";
				// Only the first node of the list is used.
				return Predicate.namespaceUri(((Vector)argsValues[0]).elementAt(0));

			case 10: 	// "name()": 
				assertArgCount(1);
				assertVectorType(argsValues[0]);
				// As with namespace-uri, an empty list gives "" and otherwise only the first node
				// is used.
				if (((Vector)argsValues[0]).isEmpty())	return "";
				return Predicate.name(((Vector)argsValues[0]).elementAt(0));

			case 9: 	// "local-name()": 
				assertArgCount(1);
				assertVectorType(argsValues[0]);
				if (((Vector)argsValues[0]).isEmpty())	return "";
				return Predicate.localName(((Vector)argsValues[0]).elementAt(0));

			case 8: 	// "last()": 
				assertArgCount(0);
				// last() is the total node count held by the Context, as a Double.
				return new Double(context.getTotalNodes());

			case 7: 	// "id()": 
				assertArgCount(1);
				return Predicate.id(context, Predicate.string(argsValues[0]));

			case 6: 	// "floor()": 
				assertArgCount(1);
				return new Double(Math.floor(Predicate.number(argsValues[0]).doubleValue()));

			case 5: 	// "false()": 
				assertArgCount(0);
				return Boolean.FALSE;

			case 4: 	// "count()": 
				assertArgCount(1);
				assertVectorType(argsValues[0]);
				// The result is the number of entries in the node list, as a Double.
				return new Double(((Vector)argsValues[0]).size());

			case 3: 	// "contains()": 
				assertArgCount(2);
				return Predicate.string(argsValues[0]).indexOf(Predicate.string(argsValues[1])) >= 0 ? Boolean.TRUE : Boolean.FALSE;

			case 2: 	// "concat()": 
				// concat has no arity check and joins any number of evaluated arguments, including
				// none.
				Vector vec = new XPathResult();
				for (int i = 0; i < _args.length; i++) {
					vec.addElement(argsValues[i]);
				}
				return Predicate.concat(vec);

			case 1: 	// "ceiling()": 
				assertArgCount(1);
				return new Double(Math.ceil(Predicate.number(argsValues[0]).doubleValue()));

			case 0: 	// "boolean()": 
				assertArgCount(1);
				return Predicate.toBoolean(argsValues[0]);

			default:
				// Reached only when the constructor was given an index outside 0 to 29, since
				// getFunction takes its indexes from the table.
				throw new XPathException("Unrecognized function name: " + _name);
		}
	}

	private String _name = null;
	/**
	 * Holds the Vector array built by getArgs. evaluate casts each entry back to Vector.
	 */
	private Object[] _args = null;
	private int _index = -1;

	/**
	 * Guards the functions that need a node list, such as count() and sum(), so a wrong argument
	 * type throws XPathException instead of failing on the cast.
	 */
	private void assertVectorType(Object arg) {
			if (! (arg instanceof Vector)) {
				throw new XPathException("Argument type to " + _name + "() function " +
											"must be a node list");
			}
	}

	/**
	 * Compares against the raw argument lists. The message appends each list's text to help locate
	 * the bad call.
	 */
	private void assertArgCount(int size) {
		if (_args.length != size) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < _args.length; i++) {
				sb.append("\n\tArg(").append(i).append(") ").append(_args[i].toString());
			}

			throw new XPathException("The function " +  _name + "() expects " + size +
										" arguments, not " + _args.length + sb.toString());
		}
	}

	////////////////////////////////////////////////
	// function static variables
	////////////////////////////////////////////////

	private static Hashtable s_functionNameToFunctionIndex = new Hashtable();

	/**
	 * Each entry starts with a space, so the search in getFunction matches whole names only.
	 */
	private static final String CONTEXT_NODE_DEFAULTS = " local-name( name( string( string-length(";

	static {
		// The keys keep the trailing "(" because both lookups take the prefix through the first
		// "(". The integers must match the case labels in evaluate.
		try {
			s_functionNameToFunctionIndex.put("boolean(", new Integer(0));
			s_functionNameToFunctionIndex.put("ceiling(", new Integer(1));
			s_functionNameToFunctionIndex.put("concat(", new Integer(2));
			s_functionNameToFunctionIndex.put("contains(", new Integer(3));
			s_functionNameToFunctionIndex.put("count(", new Integer(4));
			s_functionNameToFunctionIndex.put("false(", new Integer(5));
			s_functionNameToFunctionIndex.put("floor(", new Integer(6));
			s_functionNameToFunctionIndex.put("id(", new Integer(7));
			s_functionNameToFunctionIndex.put("last(", new Integer(8));
			s_functionNameToFunctionIndex.put("local-name(", new Integer(9));
			s_functionNameToFunctionIndex.put("name(", new Integer(10));
			s_functionNameToFunctionIndex.put("namespace-uri(", new Integer(11));
			s_functionNameToFunctionIndex.put("normalize-space(", new Integer(12));
			s_functionNameToFunctionIndex.put("not(", new Integer(13));
			s_functionNameToFunctionIndex.put("number(", new Integer(14));
			s_functionNameToFunctionIndex.put("position(", new Integer(15));
			s_functionNameToFunctionIndex.put("round(", new Integer(16));
			s_functionNameToFunctionIndex.put("starts-with(", new Integer(17));
			s_functionNameToFunctionIndex.put("string(", new Integer(18));
			s_functionNameToFunctionIndex.put("string-length(", new Integer(19));
			s_functionNameToFunctionIndex.put("substring(", new Integer(20));
			s_functionNameToFunctionIndex.put("substring-after(", new Integer(21));
			s_functionNameToFunctionIndex.put("substring-before(", new Integer(22));
			s_functionNameToFunctionIndex.put("sum(", new Integer(23));
			s_functionNameToFunctionIndex.put("translate(", new Integer(24));
			s_functionNameToFunctionIndex.put("true(", new Integer(25));
			s_functionNameToFunctionIndex.put("boolean-to-number(", new Integer(26));
			s_functionNameToFunctionIndex.put("random(", new Integer(27));
			s_functionNameToFunctionIndex.put("is-number(", new Integer(28));
			s_functionNameToFunctionIndex.put("is-integer(", new Integer(29));
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
