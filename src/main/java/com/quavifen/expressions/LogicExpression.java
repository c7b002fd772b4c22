package com.quavifen.expressions;

/**
 * An expression that evaluates to true or false.
 */
public abstract class LogicExpression extends Expression {

    @Override
    public abstract Boolean evaluate(DataProvider dataProvider);
}
