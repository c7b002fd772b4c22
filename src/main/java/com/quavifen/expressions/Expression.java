package com.quavifen.expressions;

/**
 * A condition or value expression, evaluated against the variables of a {@link DataProvider}.
 */
public abstract class Expression {

    public abstract Comparable<?> evaluate(DataProvider dataProvider);
}
