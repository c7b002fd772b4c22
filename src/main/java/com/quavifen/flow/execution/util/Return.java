/*
 * Marker type whose toString returns "Return", with no other behavior.
 */
package com.quavifen.flow.execution.util;

public class Return {

  @Override
  public String toString() {
    return "Return";
  }
}
