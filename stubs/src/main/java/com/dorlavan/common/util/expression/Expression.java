// Replacement for the maker's utility library: a filter expression in postfix order (operands, then operators).
package com.dorlavan.common.util.expression;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A postfix expression: operands (tests such as attribute filters of the management library) and
 * operators (e.g. AndOperator) in the order added; an operator comes after its operands. Whoever
 * applies the expression evaluates it; this class only keeps the list.
 */
public class Expression {
	private final List<Object> mElements = new ArrayList<Object>();

	/** Appends an operand or an operator. */
	public synchronized void add(Object operandOrOperator) {
		if (operandOrOperator == null) {
			throw new IllegalArgumentException("An expression element cannot be null");
		}
		mElements.add(operandOrOperator);
	}

	/** The elements in the order added (a read-only copy). */
	public synchronized List<Object> getElements() {
		return Collections.unmodifiableList(new ArrayList<Object>(mElements));
	}
}
