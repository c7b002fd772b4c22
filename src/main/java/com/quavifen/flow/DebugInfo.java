/*
 * String keys for flow messaging. FLOW also serves as the logger name in DebuggableFlowInfo.
 */
package com.quavifen.flow;

public interface DebugInfo {
  static final String FLOW = "MESSAGING.FLOW";
  static final String FLOW_EXECUTION = "MESSAGING.FLOW.EXECUTION";
  static final String DEBUG_MASK_FLOW = "MESSAGING.FLOW.DEBUG.MASK";
}
