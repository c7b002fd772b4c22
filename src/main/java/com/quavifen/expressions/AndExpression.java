/*
 * Builds a short-circuit conjunction in one of four modes fixed at construction: a list of child
 * expressions, a Boolean constant before or after an expression, or two constants. The mode tells
 * evaluate and toString how to cast the untyped operand fields.
 */
package com.quavifen.expressions;

public class AndExpression extends LogicExpression {
	
	private final Object lhs;
	private final Object rhs;
	/**
	 * 0 list, 1 constant then expression, 2 expression then constant, 3 two constants.
	 */
	private final int mode;
	private final LogicExpression[] expressions;
	
	public AndExpression(final LogicExpression... expressions) {
		this(null, null, 0, expressions);
	}
	
	public AndExpression(final Boolean c1, final LogicExpression e2) {
		this(c1, e2, 1, null);
	}

	public AndExpression(final LogicExpression e1, final Boolean c2) {
		this(e1, c2, 2, null);
	}
	
	public AndExpression(final Boolean c1, final Boolean c2) {
		this(c1, c2, 3, null);
	}
	
	private AndExpression(final Object lhs, final Object rhs, final int mode, LogicExpression[] expressions) {
		this.lhs = lhs;
		this.rhs = rhs;
		this.mode = mode;
		this.expressions = expressions;
	}

	@Override
	public Boolean evaluate(final DataProvider dataProvider) {
		switch (this.mode) {
		case 0:
			// A call with no arguments passes an empty array, so the loop is skipped and the
			// result is true; only an explicitly null array gives false.
			if (this.expressions != null) {
				for (final LogicExpression expression : this.expressions) {
					// Stops at the first false child, so later children are not evaluated.
					if (expression.evaluate(dataProvider) == false) {
						return false;
					}
				}
				return true;
			} else {
				return false;
			}
		case 1:
			// Mode 1 skips the expression when the constant is false.
			return (boolean) lhs && ((LogicExpression) rhs).evaluate(dataProvider);
		case 2:
			return ((LogicExpression) lhs).evaluate(dataProvider) && (boolean) rhs;
		case 3:
			return (boolean) lhs && (boolean) rhs;
		default:
			return false;
		}
	}
	
	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("(");
		if (this.expressions != null) {
			int index = 0;
			for (final LogicExpression expression : this.expressions) {
				builder.append(expression.toString());
				index++;
				if (index != this.expressions.length) {
					builder.append(" and ");
				}
			}
		} else {
			builder.append(this.lhs.toString()).append(" and ").append(this.rhs.toString());
		}
		builder.append(")");
		return builder.toString();
	}
}
