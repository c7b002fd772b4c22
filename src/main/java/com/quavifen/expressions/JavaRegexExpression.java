/*
 * Matches the text from a data expression against a standard Java regular expression and reports
 * the outcome as a PatternMatchResult with weight zero.
 */
package com.quavifen.expressions;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class JavaRegexExpression extends PatternMatchExpression {
	
	private Pattern regex;
	private DataExpression e1;
	
	public JavaRegexExpression(Pattern regex, DataExpression e1) {
		this.regex = regex;
		this.e1 = e1;
	}
	
	@Override
	public PatternMatchResult evaluate(DataProvider dataProvider) {
		Comparable<?> e1Result = this.e1.evaluate(dataProvider);
		// Non-String values, including null, fail without consulting the pattern; matches()
		// requires the whole text to match, not just a substring.
		if (e1Result instanceof String) {
			Matcher matcher = this.regex.matcher(e1Result.toString());
			return new PatternMatchResult(matcher.matches());
		} else {
			return new PatternMatchResult(false);
		}
	}
	
	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append(this.e1).append(" matches regular expression ").append(this.regex.pattern());
		return builder.toString();
	}
}
