/*
 * Maps operator text to shared Operator instances built once in a static block. Parentheses are
 * plain markers, arithmetic operators are BinaryNumberOperator, and comparisons and logic are
 * ComparisonOperator. Each keeps an index, which the evaluate implementations use to pick the
 * operation, and a precedence: * div mod 200, + - 150, relational 125, = != 100, and 50, or 25.
 */
package com.obnonor.xml.xpath;

import java.util.Hashtable;

class Operator
{
	private static final Hashtable s_operatorStringToOperator = new Hashtable();

	private int _numArgs = -1;
	private int _precidence = -1;

	public String _operator = null;
	/**
	 * Stays -1 for the parenthesis markers, which use the private constructor.
	 */
	public int _index = -1;

	static
	{
		try
		{
			mapOperator("(", new Operator("("));
			mapOperator(")", new Operator(")"));

			mapBinaryOperator(0, "*", 200);
			mapBinaryOperator(1, "div", 200);
			mapBinaryOperator(2, "mod", 200);

			mapBinaryOperator(3, "+", 150);
			mapBinaryOperator(4, "-", 150);

			mapComparisonOperator(5, "<", 125, false);
			// Escaped spellings map to the very same instance, so "&lt;" and "<" both yield index
			// 5.
			mapOperator("&lt;", getOperator("<"));
			mapComparisonOperator(6, ">", 125, false);
			mapOperator("&gt;", getOperator(">"));
			mapComparisonOperator(7, "<=", 125, false);
			mapOperator("&lt;=", getOperator("<="));
			mapComparisonOperator(8, ">=", 125, false);
			mapOperator("&gt;=", getOperator(">="));

			mapComparisonOperator(9, "=", 100, true);
			mapComparisonOperator(10, "!=", 100, true);

			mapComparisonOperator(11, "and", 50, true);

			mapComparisonOperator(12, "or", 25, true);
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}
	}

	static Operator getOperator(String operator)
	{
		// Returns null for text that is not mapped.
		return (Operator)(s_operatorStringToOperator.get(operator));
	}

	private static void mapOperator(String operator, Operator operatorEnum)
	{
		s_operatorStringToOperator.put(operator, operatorEnum);
	}

	private static void mapBinaryOperator(int index, String operator, int precidence)
	{
		s_operatorStringToOperator.put(operator, new BinaryNumberOperator(index, operator, precidence));
	}

	private static void mapComparisonOperator(int index, String operator, int precedence, boolean isBooleanOperator)
	{
		s_operatorStringToOperator.put(operator, new ComparisonOperator(index, operator, precedence, isBooleanOperator));
	}

	/**
	 * Parenthesis markers get precedence 0 and zero arguments.
	 */
	private Operator(String operator)
	{
		_operator = operator;
		_precidence = 0;
		_numArgs = 0;
	}

	public Operator(int index, String operator, int precidence, int numArgs)
	{
		_operator = operator;
		_precidence = precidence;
		_numArgs = numArgs;
		_index = index;
	}

	public Object evaluate(Context context, Object[] args)
	{
		// The base version returns null, which covers the parenthesis markers.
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
