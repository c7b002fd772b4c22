/*
 * Less-than-or-equal comparison in which null ranks below every value.
 */
package com.quavifen.expressions;

import com.quavifen.expressions.util.DataTypeAdaptor;

public class LesserThanOrEqualExpression extends ComparisonExpression {

	public LesserThanOrEqualExpression(final DataExpression e1, final DataExpression e2) {
		super(e1, e2);
	}

	public LesserThanOrEqualExpression(final Comparable<?> c1, final DataExpression e2) {
		super(c1, e2);
	}

	public LesserThanOrEqualExpression(final DataExpression e1, final Comparable<?> c2) {
		super(e1, c2);
	}

	public LesserThanOrEqualExpression(final Comparable<?> c1, final Comparable<?> c2) {
		super(c1, c2);
	}

	@Override
	protected Boolean evaluate(Comparable<?> operand1, Comparable<?> operand2) {
		// Identical references and any null left are true, e.g. null <= 5. A value against a null
		// right is false. Otherwise the adaptor result must be zero or less.
		return operand1 == operand2 ? true
				: operand1 == null ? true
						: operand2 != null && DataTypeAdaptor.compareTo(operand1, operand2) <= 0 ? true : false;
	}

	@Override
	protected String getOperator() {
		return "lesser than or equals";
	}
}
