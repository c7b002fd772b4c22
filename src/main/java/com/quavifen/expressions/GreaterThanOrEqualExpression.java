/*
 * Greater-than-or-equal comparison in which null ranks below every value and equals only null.
 */
package com.quavifen.expressions;

import com.quavifen.expressions.util.DataTypeAdaptor;

public class GreaterThanOrEqualExpression extends ComparisonExpression {

	public GreaterThanOrEqualExpression(final DataExpression e1, final DataExpression e2) {
		super(e1, e2);
	}

	public GreaterThanOrEqualExpression(final Comparable<?> c1, final DataExpression e2) {
		super(c1, e2);
	}

	public GreaterThanOrEqualExpression(final DataExpression e1, final Comparable<?> c2) {
		super(e1, c2);
	}

	public GreaterThanOrEqualExpression(final Comparable<?> c1, final Comparable<?> c2) {
		super(c1, c2);
	}

	@Override
	protected Boolean evaluate(Comparable<?> operand1, Comparable<?> operand2) {
		// Identical references, including two nulls, are true first. A non-null left beats a null
		// right. A null left against a value is false, e.g. null >= 5. Otherwise the adaptor
		// result must be zero or more.
		return operand1 == operand2 ? true
				: operand1 != null && operand2 == null ? true
						: operand1 != null && DataTypeAdaptor.compareTo(operand1, operand2) >= 0 ? true : false;
	}

	@Override
	protected String getOperator() {
		return "greater than or equals";
	}
}
