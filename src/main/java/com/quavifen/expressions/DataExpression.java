/*
 * Base for expressions that yield a Comparable value from a data provider.
 */
package com.quavifen.expressions;

public abstract class DataExpression extends Expression {

	@Override
	public abstract Comparable<?> evaluate(DataProvider dataProvider);
}
