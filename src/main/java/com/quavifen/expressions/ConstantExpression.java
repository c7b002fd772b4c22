/*
 * Wraps a fixed value that evaluates to itself, whatever the data provider holds.
 */
package com.quavifen.expressions;

public class ConstantExpression extends DataExpression {

	private final Comparable<?> value;
	
	public ConstantExpression(final Comparable<?> value) {
		this.value = value;
	}
	
	@Override
	public Comparable<?> evaluate(DataProvider dataProvider) {
		return value;
	}
	
	public Comparable<?> getValue() {
		return this.value;
	}
	
	@Override
	public String toString() {
		// Strings are quoted, e.g. abc prints as "abc", and null prints as null.
		return value instanceof String ? "\"" + value + "\"" : String.valueOf(value);
	}
}
