/*
 * Adapts a pattern-match expression into a logic expression by keeping only the success flag and
 * dropping the weight; printing delegates to the wrapped expression.
 */
package com.quavifen.expressions;

public class RegexMatchExpression extends LogicExpression {

		private final PatternMatchExpression regexExpression;
		
		public RegexMatchExpression(PatternMatchExpression regexExpression) {
			this.regexExpression = regexExpression;
		}
		
		@Override
		public Boolean evaluate(DataProvider dataProvider) {
			return this.regexExpression.evaluate(dataProvider).isSuccess();
		}
		
		@Override
		public String toString() {
			return this.regexExpression.toString();
		}
}
