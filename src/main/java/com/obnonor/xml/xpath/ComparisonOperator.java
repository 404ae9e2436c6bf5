/*
 * Evaluates the comparison and logical operators. For and/or (indices 11 and 12), each side is
 * reduced with Predicate.evaluate and turned into a boolean. For indices 5–10, both operands are
 * reduced first, and their types choose the comparison. Node lists are compared element by
 * element, stopping at the first match. Other values fall back to number, boolean or string
 * comparison through the three test overloads.
 */
package com.obnonor.xml.xpath;

import java.util.Enumeration;
import java.util.Vector;

final class ComparisonOperator extends BinaryOperator
{
	/**
	 * True for =, !=, and, or (as registered by Operator). When false, lists and plain values are
	 * compared as numbers.
	 */
	private boolean _booleanOperator = false;

	public ComparisonOperator(int index, String operator, int precidence, boolean isBooleanOperator)
	{
		super(index, operator, precidence);
		_booleanOperator = isBooleanOperator;
	}

	public Object evaluate(Context context, Object arg1, Object arg2)
	{
		// or: Java's && stops at the first false test, so arg2 is evaluated only when arg1 is
		// false. For example, true() or X returns TRUE without evaluating X.
		if(_index == 12) // or
		{
			return (Predicate.toBoolean(Predicate.evaluate(arg1, context)).booleanValue() == false &&
					Predicate.toBoolean(Predicate.evaluate(arg2, context)).booleanValue() == false) 
				? Boolean.FALSE : Boolean.TRUE;
		}
		// and: arg2 is evaluated only when arg1 is true.
		if(_index == 11) // and
		{
			return (Predicate.toBoolean(Predicate.evaluate(arg1, context)).booleanValue() == true &&
					Predicate.toBoolean(Predicate.evaluate(arg2, context)).booleanValue() == true) 
				? Boolean.TRUE : Boolean.FALSE;
		}

		Object object1 = Predicate.evaluate(arg1, context);
		Object object2 = Predicate.evaluate(arg2, context);

		boolean b = false;

		// Two node lists: the result is true if any pair of string values satisfies the operator.
		// Relational operators compare each pair as numbers; = and != compare them as strings. An
		// empty list on either side leaves b false.
		if(object1 instanceof Vector && object2 instanceof Vector)
		{
			Enumeration enum1 = ((Vector)object1).elements();
			while(enum1.hasMoreElements() == true && b == false)
			{
				String s1 = Predicate.string(enum1.nextElement());
				Enumeration enum2 = ((Vector)object2).elements();
				while(enum2.hasMoreElements() == true && b == false)
				{
					String s2 = Predicate.string(enum2.nextElement());
					b = (_booleanOperator == false) ? test(Predicate.number(s1), Predicate.number(s2)) : test(s1, s2);
				}
			}
			return (b) ? Boolean.TRUE : Boolean.FALSE;
		}
		else if(object1 instanceof Double && object2 instanceof Vector)
		{
			// Number against list: each element goes through Predicate.number, and the first
			// success ends the loop.
			Double d1 = (Double)object1;
			Enumeration enum1 = ((Vector)object2).elements();
			while(enum1.hasMoreElements() == true && b == false)
			{
				Double d2 = Predicate.number(enum1.nextElement());
				b = test(d1, d2);
			}
			return (b) ? Boolean.TRUE : Boolean.FALSE;
		}
		else if(object2 instanceof Double && object1 instanceof Vector)
		{
			// test(d2, d1) keeps the list element on the left, so list < 5 tests element < 5, just
			// as the expression reads.
			Double d1 = (Double)object2;
			Enumeration enum1 = ((Vector)object1).elements();
			while(enum1.hasMoreElements() == true && b == false)
			{
				Double d2 = Predicate.number(enum1.nextElement());
				b = test(d2, d1);
			}
			return (b) ? Boolean.TRUE : Boolean.FALSE;
		}
		else if(object1 instanceof String && object2 instanceof Vector)
		{
			// Even for < and >, a string compared with a list is compared as strings, using
			// String.compareTo ordering.
			String s1 = (String)object1;
			Enumeration enum1 = ((Vector)object2).elements();
			while(enum1.hasMoreElements() == true && b == false)
			{
				String s2 = Predicate.string(enum1.nextElement());
				b = test(s1, s2);
			}
			return (b) ? Boolean.TRUE : Boolean.FALSE;
		}
		else if(object2 instanceof String && object1 instanceof Vector)
		{
			// Operands are swapped back so the list element stays on the left.
			String s1 = (String)object2;
			Enumeration enum1 = ((Vector)object1).elements();
			while(enum1.hasMoreElements() == true && b == false)
			{
				String s2 = Predicate.string(enum1.nextElement());
				b = test(s2, s1);
			}
			return (b) ? Boolean.TRUE : Boolean.FALSE;
		}
		else if(object1 instanceof Boolean && object2 instanceof Vector)
		{
			// Boolean against list: each element is turned into a boolean before comparing.
			Boolean b1 = (Boolean)object1;
			Enumeration enum1 = ((Vector)object2).elements();
			while(enum1.hasMoreElements() == true && b == false)
			{
				Boolean b2 = Predicate.toBoolean(enum1.nextElement());
				b = test(b1, b2);
			}
			return (b) ? Boolean.TRUE : Boolean.FALSE;
		}
		else if(object2 instanceof Boolean && object1 instanceof Vector)
		{
			Boolean b1 = (Boolean)object2;
			Enumeration enum1 = ((Vector)object1).elements();
			while(enum1.hasMoreElements() == true && b == false)
			{
				Boolean b2 = Predicate.toBoolean(enum1.nextElement());
				b = test(b2, b1);
			}
			return (b) ? Boolean.TRUE : Boolean.FALSE;
		}
		else if(_booleanOperator == false)
		{
			// No list is involved and the operator is relational: both sides are compared as
			// numbers, so the string and boolean branches below serve only = and !=.
			return (test(Predicate.number(object1), Predicate.number(object2))) ? Boolean.TRUE : Boolean.FALSE;
		}
		else if(object1 instanceof Boolean || object2 instanceof Boolean)
		{
			// A boolean on either side makes = and != compare as booleans. This is checked before
			// the number case, so true() = 1 compares booleans.
			return (test(Predicate.toBoolean(object1), Predicate.toBoolean(object2))) ? Boolean.TRUE : Boolean.FALSE;
		}
		else if(object1 instanceof Double || object2 instanceof Double)
		{
			// Otherwise, a number on either side compares the two values numerically.
			return (test(Predicate.number(object1), Predicate.number(object2))) ? Boolean.TRUE : Boolean.FALSE;
		}
		else if(object1 instanceof String && object2 instanceof String)
		{
			// Two strings are compared with equals for = and with its negation for !=.
			return (test((String)object1, (String)object2)) ? Boolean.TRUE : Boolean.FALSE;
		}
		else
		{
			// Any other type pair returns FALSE, since b is still false here.
			return b ? Boolean.TRUE : Boolean.FALSE;
		}
	}

	/**
	 * Relational string tests use String.compareTo, which orders by UTF-16 code unit, so "10" <
	 * "9" is true. Any index outside 5–10 throws XPathException.
	 */
	public boolean test(String s1, String s2)
	{
		switch(_index)
		{
			case 5 : // <
				return (s1.compareTo(s2) < 0);
			case 6 : // >
				return (s1.compareTo(s2) > 0);
			case 7 : // <=
				return (s1.compareTo(s2) <= 0);
			case 8 : // >=
				return (s1.compareTo(s2) >= 0);
			case 9 : // =
				return s1.equals(s2);
			case 10 : // !=
				return !s1.equals(s2);
			default : 
				throw new XPathException("Unknown ComparisonOperator type: " + _operator);
		}
	}

	/**
	 * Primitive double comparisons: a NaN operand makes every case false except !=, which is true.
	 */
	public boolean test(Double d1, Double d2)
	{
		switch(_index)
		{
			case 5 : // <
				return (d1.doubleValue() < d2.doubleValue());
			case 6 : // >
				return (d1.doubleValue() > d2.doubleValue());
			case 7 : // <=
				return (d1.doubleValue() <= d2.doubleValue());
			case 8 : // >=
				return (d1.doubleValue() >= d2.doubleValue());
			case 9 : // =
				return d1.doubleValue() == d2.doubleValue();
			case 10 : // !=
				return d1.doubleValue() != d2.doubleValue();
			default : 
				throw new XPathException("Unknown ComparisonOperator type: " + _operator);
		}
	}

	/**
	 * Orders false below true, so true > false holds. <= is true when a1 is below a2 or the two
	 * are equal.
	 */
	public boolean test(Boolean b1, Boolean b2)
	{
		boolean a1 = b1.booleanValue();
		boolean a2 = b2.booleanValue();
		switch(_index)
		{
			case 5 : // <
				return (a1 == false && a2 == true);
			case 6 : // >
				return (a1 == true && a2 == false);
			case 7 : // <=
				return (a1 == false && a2 == true) ||
					   (a1 == a2);
			case 8 : // >=
				return (a1 == true && a2 == false) ||
					   (a1 == a2);
			case 9 : // =
				return a1 == a2;
			case 10 : // !=
				return a1 != a2;
			default : 
				throw new XPathException("Unknown ComparisonOperator type: " + _operator);
		}
	}
}
