package com.quavifen.regex;

/**
 * Matching options. Only the defaults exist: case-sensitive, against the whole text.
 */
public class Flags {
}
