/*
 * Tests whether one text begins with another. Each side is either a data expression evaluated
 * against the provider or a fixed String, and the four constructors record the pairing as a mode
 * that evaluate reads.
 */
package com.quavifen.expressions;

public class StartsWithExpression extends LogicExpression {
	
	private final Object lhs;
	private final Object rhs;
	/**
	 * 1 both expressions, 2 constant then expression, 3 expression then constant, 4 both
	 * constants.
	 */
	private final int mode;

	public StartsWithExpression(final DataExpression e1, final DataExpression e2) {
		this.lhs = e1;
		this.rhs = e2;
		this.mode = 1;
	}

	public StartsWithExpression(final String c1, final DataExpression e2) {
		this.lhs = c1;
		this.rhs = e2;
		this.mode = 2;
	}

	public StartsWithExpression(final DataExpression e1, final String c2) {
		this.lhs = e1;
		this.rhs = c2;
		this.mode = 3;
	}

	public StartsWithExpression(final String c1, final String c2) {
		this.lhs = c1;
		this.rhs = c2;
		this.mode = 4;
	}

	@Override
	public Boolean evaluate(DataProvider dataProvider) {
		final Comparable<?> operand1;
		final Comparable<?> operand2;
		switch (this.mode) {
		case 1:
			operand1 = ((Expression) this.lhs).evaluate(dataProvider);
			operand2 = ((Expression) this.rhs).evaluate(dataProvider);
			// String.valueOf turns a null value into the text null, so a missing value checked
			// against the prefix nu yields true.
			return String.valueOf(operand1).startsWith(String.valueOf(operand2));
		case 2:
			operand2 = ((Expression) this.rhs).evaluate(dataProvider);
			return ((String) this.lhs).startsWith(String.valueOf(operand2));
		case 3:
			operand1 = ((Expression) this.lhs).evaluate(dataProvider);
			return String.valueOf(operand1).startsWith((String) this.rhs);
		case 4:
			return ((String) this.lhs).startsWith((String) this.rhs);
		default:
			return false;
		}
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		// Prints without quotes or parentheses, e.g. name starts with ab.
		builder.append(this.lhs).append(" starts with ").append(this.rhs);
		return builder.toString();
	}
}
