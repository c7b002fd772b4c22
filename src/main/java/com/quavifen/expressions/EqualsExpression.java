/*
 * Equality comparison in which operands match when they are the same reference, including two
 * nulls, or when the adaptor's comparison returns zero.
 */
package com.quavifen.expressions;

import com.quavifen.expressions.util.DataTypeAdaptor;

public class EqualsExpression extends ComparisonExpression {

	public EqualsExpression(DataExpression e1, DataExpression e2) {
		super(e1, e2);
	}

	public EqualsExpression(Comparable<?> c1, DataExpression e2) {
		super(c1, e2);
	}

	public EqualsExpression(DataExpression e1, Comparable<?> c2) {
		super(e1, c2);
	}

	public EqualsExpression(Comparable<?> c1, Comparable<?> c2) {
		super(c1, c2);
	}

	@Override
	protected Boolean evaluate(Comparable<?> operand1, Comparable<?> operand2) {
		// A null against a non-null value is never equal, e.g. null and 5 gives false.
		return operand1 == operand2 ? true
				: (operand1 != null && operand2 != null && DataTypeAdaptor.compareTo(operand1, operand2) == 0) ? true
						: false;
	}

	@Override
	protected String getOperator() {
		return "equals";
	}
}
