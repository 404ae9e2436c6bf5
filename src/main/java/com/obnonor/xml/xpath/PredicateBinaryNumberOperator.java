/*
 * Implements the predicate arithmetic operators div, mod, multiplication, plus and minus, chosen
 * by the index given to the constructor. Both operands are first resolved with
 * Predicate.getEvaluatedValue and converted with Predicate.number. If either one is NaN, the
 * result is NaN without further work. Otherwise the Double overload picks the case by _index and
 * handles infinities and zero divisors explicitly before using plain Java arithmetic. The
 * parameter named right carries the operand written first in the expression, because
 * PredicateBinaryOperator passes operands[1] there.
 */
package com.obnonor.xml.xpath;

final class PredicateBinaryNumberOperator extends PredicateBinaryOperator {

    // Constructor
    public PredicateBinaryNumberOperator( int index, String operator, int precidence ) {
        super(index,operator,precidence);
    }

    public Object evaluate ( Context context, Object right, Object left ) {
        right = Predicate.getEvaluatedValue(right,context);
        left = Predicate.getEvaluatedValue(left,context);
        Double _right = Predicate.number(right);
        Double _left = Predicate.number(left);
        if ( !_right.isNaN() && !_left.isNaN() ) {
            return this.evaluate(_right,_left);
        } else {
            return new Double(Double.NaN);
        }
    }

    /**
     * Example: 7 div 2 arrives as _right 7 and _left 2 and returns 3.5. 7 mod 2 returns 1, and -7
     * mod 2 returns -1 because Java's remainder keeps the dividend's sign.
     */
    public Object evaluate( Double _right, Double _left ) {
        switch ( _index ) {
            // Every branch under these two labels returns, so control never falls into the
            // multiplication case.
            case MOD_OPERATOR: // modulo
            case DIV_OPERATOR: // division
                // Division by zero gives an infinity with the dividend's sign, or NaN
                // for 0/0. Modulo by zero is left to the remainder operator, which gives NaN.
                if ( _left.doubleValue() == 0D && _index == DIV_OPERATOR ) {
                    if ( _right > 0D ) {
                        return new Double(Double.POSITIVE_INFINITY);
                    } else if ( _right < 0D ) {
                        return new Double(Double.NEGATIVE_INFINITY);
                    } else {
                        return new Double(Double.NaN);
                    }
                }
                else if (
                    ( _right.doubleValue() == Double.POSITIVE_INFINITY ||
                      _right.doubleValue() == Double.NEGATIVE_INFINITY ) &&
                    ( _left.doubleValue() == Double.POSITIVE_INFINITY ||
                      _left.doubleValue() == Double.NEGATIVE_INFINITY ) ) {
                        // An infinite dividend with an infinite divisor gives NaN for both div and
                        // mod.
                        return new Double(Double.NaN);
                }
                else if (
                    ( _left.doubleValue() == Double.POSITIVE_INFINITY ||
                      _left.doubleValue() == Double.NEGATIVE_INFINITY ) && _index == DIV_OPERATOR ) {
                          // A finite dividend divided by an infinite divisor gives 0. For mod this
                          // branch is skipped, and Java's remainder returns the dividend.
                          return new Double(0D);
                } else if ( _index == MOD_OPERATOR ) {
                    return new Double(_right.doubleValue() % _left.doubleValue());
                } else {
                    return new Double(_right.doubleValue() / _left.doubleValue());
                }
             case MULT_OPERATOR: // multiply
                // Infinities meeting an infinity or zero are handled first. Opposite signs give
                // negative infinity, equal signs give positive infinity, and infinity times zero
                // gives NaN. All other products use plain multiplication.
                if (((_left.doubleValue() == Double.NEGATIVE_INFINITY &&
                      _right.doubleValue() == Double.POSITIVE_INFINITY) ||
                     (_right.doubleValue() == Double.NEGATIVE_INFINITY &&
                      _left.doubleValue() == Double.POSITIVE_INFINITY )) )
                {
                    return new Double(Double.NEGATIVE_INFINITY);
                }
                else if ( ( (_left.doubleValue() == Double.NEGATIVE_INFINITY &&
                            _right.doubleValue() == Double.NEGATIVE_INFINITY) ||
                          (_right.doubleValue() == Double.POSITIVE_INFINITY &&
                           _left.doubleValue() == Double.POSITIVE_INFINITY) ) )
                 {
                     return new Double(Double.POSITIVE_INFINITY);
                 }
                 else if ( ( ( _left.doubleValue() == Double.NEGATIVE_INFINITY ||
                               _left.doubleValue() == Double.POSITIVE_INFINITY ) &&
                               _right.doubleValue() == 0D ) ||
                           ( ( _right.doubleValue() == Double.NEGATIVE_INFINITY ||
                               _right.doubleValue() == Double.POSITIVE_INFINITY ) &&
                               _left.doubleValue() == 0D ) )
                 {
                     return new Double(Double.NaN);
                 }
                 else {
                     return new Double(_right.doubleValue() * _left.doubleValue());
                 }

             case PLUS_OPERATOR: // plus
                 // Addition does not depend on operand order; two positive infinities give
                 // positive infinity.
                 if ( _left.doubleValue() == Double.POSITIVE_INFINITY &&
                      _right.doubleValue() == Double.POSITIVE_INFINITY ) {
                     return new Double(Double.POSITIVE_INFINITY);
                 }
                 return new Double(_left.doubleValue() + _right.doubleValue());
             case MINUS_OPERATOR: // minus
                 // The result is _right minus _left, the first-written operand minus the second,
                 // so 8 - 3 gives 5. Two positive infinities give NaN.
                 if ( _left.doubleValue() == Double.POSITIVE_INFINITY &&
                      _right.doubleValue() == Double.POSITIVE_INFINITY ) {
                     return new Double(Double.NaN);
                 }
                 return new Double(_right.doubleValue() - _left.doubleValue());

             default:
                 // Reached only when the constructor was given an index that is none of the five
                 // arithmetic constants.
                 throw new XPathException(
                        "Unknown BinaryNumberOperator type: "+_operator );
         }

     }
}
