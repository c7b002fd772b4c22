/*
 * Holds a success flag plus a weight that defaults to zero, ordered so that success ranks above
 * failure and heavier successes rank higher.
 */
package com.quavifen.expressions;

class PatternMatchResult implements EvaluationResult {

	private final boolean success;
	private final int weight;

	public PatternMatchResult(boolean success) {
		this(success, 0);
	}

	public PatternMatchResult(boolean success, int weight) {
		this.success = success;
		this.weight = weight;
	}

	@Override
	public boolean isSuccess() {
		return this.success;
	}

	public int getWeight() {
		return weight;
	}

	@Override
	public int compareTo(EvaluationResult obj) {
		if (obj instanceof PatternMatchResult) {
			final PatternMatchResult matchResult = (PatternMatchResult) obj;
			// Two successes compare by weight difference, e.g. 5 against 3 gives 2; otherwise the
			// flags decide, so two failures tie whatever their weights.
			return this.success && matchResult.success ? weight - matchResult.weight
					: Boolean.compare(this.success, matchResult.success);
		} else {
			return 1;
		}
	}
}
