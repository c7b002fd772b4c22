/*
 * Base for expressions whose evaluation yields a weighted PatternMatchResult.
 */
package com.quavifen.expressions;

public abstract class PatternMatchExpression extends Expression {

	@Override
	public abstract PatternMatchResult evaluate(DataProvider dataProvider);
}
