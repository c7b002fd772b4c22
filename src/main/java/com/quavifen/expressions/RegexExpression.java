/*
 * Matches the text from a data expression against a Pattern from com.quavifen.regex, applying
 * flags, and reports success together with the pattern's weight.
 */
package com.quavifen.expressions;

import com.quavifen.regex.Flags;
import com.quavifen.regex.Matcher;
import com.quavifen.regex.Pattern;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RegexExpression extends PatternMatchExpression {
	
	private Pattern regex;
	private Flags flags;
	private DataExpression e1;
	
	public RegexExpression(Pattern regex, DataExpression e1) {
		// Uses a freshly built default Flags instance.
		this(regex, new Flags(), e1);
	}
	
	public RegexExpression(Pattern regex, Flags flags, DataExpression e1) {
		this.regex = regex;
		this.flags = flags;
		this.e1 = e1;
	}
	
	@Override
	public PatternMatchResult evaluate(DataProvider dataProvider) {
		Comparable<?> e1Result = this.e1.evaluate(dataProvider);
		// Non-String values, including null, fail with weight zero; only a string reaches the
		// matcher.
		if (e1Result instanceof String) {
			Matcher matcher = this.regex.newMatcher((String)e1Result, this.flags);
			return new PatternMatchResult(matcher.matches(), this.regex.getWeight());
		} else {
			return new PatternMatchResult(false);
		}
	}
	
	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append(this.e1).append(" matches ").append(this.regex.getRegex());
		return builder.toString();
	}
}
