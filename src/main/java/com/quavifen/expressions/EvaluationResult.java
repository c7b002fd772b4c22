/*
 * An orderable evaluation outcome that reports whether it succeeded.
 */
package com.quavifen.expressions;

public interface EvaluationResult extends Comparable<EvaluationResult> {
	
	public boolean isSuccess();
}
