package com.quavifen.decisiontree;

/**
 * How the children of a tree node are evaluated.
 */
public enum EvaluationStrategy {
    /** Every child, in order. */
    ALL
}
