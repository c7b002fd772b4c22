/*
 * Negates either a logic expression evaluated against the provider or a fixed Boolean chosen at
 * construction.
 */
package com.quavifen.expressions;

public class NotExpression extends LogicExpression {
	
	private final LogicExpression e1;
	private final Boolean b1;
	
	public NotExpression(final LogicExpression e1) {
		this.e1 = e1;
		this.b1 = null;
	}
	
	public NotExpression(final Boolean b1) {
		this.e1 = null;
		this.b1 = b1;
	}
	
	@Override
	public Boolean evaluate(final DataProvider dataProvider) {
		if (this.e1 != null)
			return ! e1.evaluate(dataProvider);
		else 
			return ! b1;
			
	}
	
	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("(");
		if (this.e1 != null) {
			// No space follows not, so a child that prints as (A and B) gives (not(A and B)), and
			// a constant true gives (not(true)).
			builder.append("not").append(this.e1.toString());
		} else {
			builder.append("not(").append(this.b1.toString()).append(")");
		}
		builder.append(")");
		return builder.toString();
	}
}
