/*
 * Less-than comparison in which null ranks below every value.
 */
package com.quavifen.expressions;

import com.quavifen.expressions.util.DataTypeAdaptor;

public class LesserThanExpression extends ComparisonExpression {

	public LesserThanExpression(final DataExpression e1, final DataExpression e2) {
		super(e1, e2);
	}

	public LesserThanExpression(final Comparable<?> c1, final DataExpression e2) {
		super(c1, e2);
	}

	public LesserThanExpression(final DataExpression e1, final Comparable<?> c2) {
		super(e1, c2);
	}

	public LesserThanExpression(final Comparable<?> c1, final Comparable<?> c2) {
		super(c1, c2);
	}

	@Override
	protected Boolean evaluate(Comparable<?> operand1, Comparable<?> operand2) {
		// A null left against a value is true, e.g. null < 5. Two nulls, or a value against a
		// null, give false. Two values need a negative adaptor result.
		return (operand1 == null && operand2 != null) ? true
				: operand1 != null && operand2 != null ? (DataTypeAdaptor.compareTo(operand1, operand2) < 0 ? true
						: false) : false;

	}

	@Override
	protected String getOperator() {
		return "lesser than";
	}
}
