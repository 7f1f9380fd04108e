// Replacement for the maker's utility library: the logical AND operator of a postfix Expression.
package com.dorlavan.common.util.expression;

/** Marks a logical AND of the two operands before it in an Expression; the evaluator applies it. */
public class AndOperator {
}
