/*
 * Supplies named values to expressions by key, plus optional diagnostic text.
 */
package com.quavifen.expressions;

public interface DataProvider {

	public <T extends Comparable<T>> T get(String key);
	
	public default String getDataProviderDiagnostic() {
		return "";
	}
}
