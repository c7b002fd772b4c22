/*
 * Resolves a named value from the data provider at evaluation time; the static method does the
 * same lookup without building an instance.
 */
package com.quavifen.expressions;

public class VariableExpression extends DataExpression {
	
	private final String variableName;
	
	public VariableExpression(final String variableName) {
		this.variableName = variableName;
	}
	
	@Override
	public Comparable<?> evaluate(DataProvider dataProvider) {
		return dataProvider.get(this.variableName);
	}
	
	public static Comparable<?> evaluate(final DataProvider dataProvider, final String variableName) {
		return dataProvider.get(variableName);
	}
	
	@Override
	public String toString() {
		// Prints the bare name, unquoted.
		return this.variableName;
	}
}
