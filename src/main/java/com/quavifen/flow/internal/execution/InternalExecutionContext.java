/*
 * Extends the step-facing ExecutionContext with engine-only operations: resume tracking, metrics,
 * completion listeners, the debug context, error and fault recording, switching to another
 * FlowState and shared flow reset. These operations are separate from the step-facing ones.
 */
package com.quavifen.flow.internal.execution;

import com.quavifen.debug.DebugContext;
import com.quavifen.flow.CompletionListener;
import com.quavifen.flow.FlowState;
import com.quavifen.flow.execution.ExecutionContext;
import com.quavifen.flow.execution.ExecutionResult;
import com.quavifen.flow.message.MessageContext;
import com.quavifen.flow.statistics.FlowMetrics;

import java.util.List;

/**
 * The execution context as the flow engine sees it.
 */
public interface InternalExecutionContext extends ExecutionContext {

    boolean isPendingResume();

    int getResumeCount();

    FlowMetrics getMetrics();

    void setDebugContext(DebugContext debugContext);

    void invokeFlowPostDebugEvaluation();

    List<CompletionListener> getListeners();

    void addListener(CompletionListener listener);

    DebugContext getDebugContext();

    void setError(ExecutionResult result);

    void recordFaultData(Throwable ex, MessageContext messageContext);

    void switchTo(FlowState state);

    void sharedFlowReset();

    void incResumeIndex();
}
