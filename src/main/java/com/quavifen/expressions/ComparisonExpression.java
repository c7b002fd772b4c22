/*
 * Shared base for binary comparisons in which each operand is either a data expression resolved
 * against the provider at evaluation time or a fixed Comparable. The four constructors record
 * which pairing was given as a mode. evaluate resolves both operands and hands them to the
 * subclass's two-argument evaluate, and toString places the operator text from getOperator between
 * the operands.
 */
package com.quavifen.expressions;

abstract class ComparisonExpression extends LogicExpression {

	private final Object lhs;
	private final Object rhs;
	/**
	 * 1 both expressions, 2 constant then expression, 3 expression then constant, 4 both
	 * constants.
	 */
	private final int mode;

	public ComparisonExpression(final DataExpression e1, final DataExpression e2) {
		this.lhs = e1;
		this.rhs = e2;
		this.mode = 1;
	}

	public ComparisonExpression(final Comparable<?> c1, final DataExpression e2) {
		this.lhs = c1;
		this.rhs = e2;
		this.mode = 2;
	}

	public ComparisonExpression(final DataExpression e1, final Comparable<?> c2) {
		this.lhs = e1;
		this.rhs = c2;
		this.mode = 3;
	}

	public ComparisonExpression(final Comparable<?> c1, final Comparable<?> c2) {
		this.lhs = c1;
		this.rhs = c2;
		this.mode = 4;
	}

	@Override
	public Boolean evaluate(DataProvider dataProvider) {
		Comparable<?> operand1 = null;
		Comparable<?> operand2 = null;
		switch (this.mode) {
		case 1:
			operand1 = ((Expression) this.lhs).evaluate(dataProvider);
			operand2 = ((Expression) this.rhs).evaluate(dataProvider);
			break;
		case 2:
			operand1 = (Comparable<?>) this.lhs;
			operand2 = ((Expression) this.rhs).evaluate(dataProvider);
			break;
		case 3:
			operand1 = ((Expression) this.lhs).evaluate(dataProvider);
			operand2 = (Comparable<?>) this.rhs;
			break;
		case 4:
			operand1 = (Comparable<?>) this.lhs;
			operand2 = (Comparable<?>) this.rhs;
			break;
		default:
			throw new AssertionError("unexpected mode: " + this.mode);
		}
		return evaluate(operand1, operand2);
	}

	protected abstract Boolean evaluate(Comparable<?> operand1, Comparable<?> operand2);
	
	protected abstract String getOperator();
	
	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		// Constants print through their own toString, so a String passed in directly appears
		// without quotes, e.g. (name equals bob).
		builder.append("(")
				.append(this.lhs.toString())
				.append(" ")
				.append(this.getOperator())
				.append(" ")
				.append(this.rhs.toString()).
				append(")");
		return builder.toString();
	}
}
