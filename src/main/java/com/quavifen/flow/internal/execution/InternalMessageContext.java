/*
 * Extends the step-facing MessageContext with what the engine needs. This covers diagnostics and
 * logging context, trace spans per TraceSpanType, client and target connections, and several
 * variable stores (published, internal, read-only copies, scoped). It also covers step execution
 * data, debug dispatch, service lookup and lifecycle calls.
 */
package com.quavifen.flow.internal.execution;

import com.quavifen.debug.spi.Point;
import com.quavifen.distributed.trace.TraceSpan;
import com.quavifen.expressions.Expression;
import com.quavifen.flow.MessageFlowImpl;
import com.quavifen.flow.message.Connection;
import com.quavifen.flow.message.MessageContext;
import com.quavifen.flow.message.MessageDiagnosticsInfo;
import com.quavifen.flow.message.ScopedVariables;
import com.quavifen.kernel.service.ServiceLocator;
import com.quavifen.server.metrics.identifiers.RevisionIdentifier;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Function;

/**
 * The message context as the flow engine sees it.
 */
public interface InternalMessageContext extends MessageContext {

    Map<String, String> getDiagnostic();

    void putDiagnostic(String name, String value);

    /**
     * Spans are read and set per TraceSpanType, that is REQUEST, GOTO or EXECUTION.
     */
    TraceSpan getCurrentSpan(TraceSpanType traceSpanType);

    void setCurrentSpan(TraceSpanType traceSpanType, TraceSpan traceSpan);

    long getCreatedNanoTime();

    String getMessageTTL();

    void setMessageTTL(String ttl);

    void setClientConnection(Connection connection);

    void setTargetConnection(Connection connection);

    /**
     * Takes org, environment, proxy name and revision; setLoggingContext and clearLoggingContext
     * take no arguments, so they act on what was stored here.
     */
    void setLoggingContextInfo(String orgName, String envName, String apiProxyName, String apiProxyRev);

    Map<String, String> getLoggingContext();

    void setLoggingContext();

    void clearLoggingContext();

    MessageFlowImpl getMessageFlow();

    boolean setVariableSilently(String name, Object value);

    <V> V callUntrusted(Callable<V> callable);

    <T> T getVariableSilently(String name);

    InternalExecutionContext getExecutionContext();

    void dispatchToDebugService(Point debugPoint);

    Expression getSavedTreeExpression();

    void setPropertyResolver(Function<String, String> propertySupplier);

    RevisionIdentifier getIdentifier();

    void setIdentifier(RevisionIdentifier identifier);

    PublishedVariables getPublishedVariables();

    InternalVariables getInternalVariables();

    /**
     * The store InternalVariables.getString reads from, turning the value into text or null.
     */
    Object getInternalVariable(String name);

    Object removeInternalVariable(String name);

    void setInternalVariable(String name, Object value);

    /**
     * Read-only copies are a separate store from the variables; setVariableAndReadOnlyCopy writes
     * to both and returns a success flag.
     */
    Object getReadOnlyCopy(String name);

    void setReadOnlyCopy(String name, Object value);

    boolean setVariableAndReadOnlyCopy(String name, Object value);

    String getTrackingId();

    String getMessageId();

    Object getScopedVariable(String name);

    void setScopedVariableMap(ScopedVariables map);

    ScopedVariables getScopedVariableMap();

    void close();

    boolean completed();

    /**
     * Step start, appended data and step end each take a caller string; getStepExecutionData
     * returns what they recorded as MessageDiagnosticsInfo.
     */
    void addStepStartExecutionData(String step, String caller);

    void appendStepData(String caller);

    void addStepEndExecutionData(boolean isSuccess, String caller);

    MessageDiagnosticsInfo getStepExecutionData();

    void processingCompleted();

    void dispose();

    <T> T getService(Class<T> clazz);

    ServiceLocator getServiceLocator();
}
