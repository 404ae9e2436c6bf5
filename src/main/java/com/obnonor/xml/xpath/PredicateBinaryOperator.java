/*
 * Base for two-operand predicate operators: the argument count is fixed at two, and the operand
 * array is unpacked into the two-object evaluate that subclasses implement.
 */
package com.obnonor.xml.xpath;

abstract class PredicateBinaryOperator extends Predicate.Operator {

    // Constructor
    public PredicateBinaryOperator ( int index, String newOperator, int precidence ) {
        super(index,newOperator, precidence,2);
    }

    public abstract Object evaluate ( Context context, Object right, Object left );

    public Object evaluate ( Context context, Object[] operands ) {
        if ( operands.length != 2 )
            throw new XPathException("wrongNumberOfArguments",
                new String[] {getOperator(),
                String.valueOf(operands.length)});
        // operands[1] was popped second, so it is the operand written first, and it goes into the
        // parameter named right.
        return this.evaluate(context,operands[1],operands[0]);
    }
}
