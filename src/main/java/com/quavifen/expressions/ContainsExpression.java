package com.quavifen.expressions;

import java.util.List;

public class ContainsExpression extends LogicExpression {

	private final List<Comparable<?>> l;
	private final DataExpression e1;
	private final Object o;
	
	public ContainsExpression(final List<Comparable<?>> l, final DataExpression e1) {
		this.l = l;
		this.e1 = e1;
		this.o = null;
	}
	
	public ContainsExpression(final List<Comparable<?>> l, final Object o) {
		this.l = l;
		this.e1 = null;
		this.o = o;
	}
	
	@Override
	public Boolean evaluate(DataProvider dataProvider) {
		if (this.e1 != null) {
			return this.l.contains(this.e1.evaluate(dataProvider));
		} else if (e1 == null && o != null) {
			return this.l.contains(this.o);
		} else {
			return false;
		}
	}
}
