/*
 * Contract for a flow to invoke: identity, revision, flow hook, destination tree, error policy and
 * push/pop hooks.
 */
package com.quavifen.flow.execution.util;

import com.quavifen.decisiontree.DecisionTree;
import com.quavifen.flow.MessageFlow;

public interface InvokeFlow {

  String NO_FLOW_HOOK = "NO_FLOW_HOOK";

  String getDisplayName();

  String getName();

  String getRevision();

  String getFlowHookName();

  DecisionTree getDestinationTree();

  boolean continueOnError();

  void pushFlow(MessageFlow flow);

  void popFlow(MessageFlow flow);


}
