/*
 * Tests whether a fixed list contains a value taken from a data expression or from a constant
 * object.
 */
package com.quavifen.expressions;

import java.util.List;

public class ContainsExpression extends LogicExpression {

	private final List<Comparable<?>> list;
	private final DataExpression e1;
	private final Object value;
	
	public ContainsExpression(final List<Comparable<?>> list, final DataExpression e1) {
		this.list = list;
		this.e1 = e1;
		this.value = null;
	}
	
	public ContainsExpression(final List<Comparable<?>> list, final Object value) {
		this.list = list;
		this.e1 = null;
		this.value = value;
	}
	
	@Override
	public Boolean evaluate(DataProvider dataProvider) {
		// The data expression takes priority; otherwise a non-null constant is looked up; with
		// neither set, the result is false.
		if (this.e1 != null) {
			return this.list.contains(this.e1.evaluate(dataProvider));
		} else if (e1 == null && value != null) {
			return this.list.contains(this.value);
		} else {
			return false;
		}
	}
}
