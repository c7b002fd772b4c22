/*
 * Builds a tree of distributed-trace spans for one message: a request (root) span, a child span
 * for each goTo flow, and a child of the current goTo span for each executed step. The spans live
 * in the InternalMessageContext under TraceSpanType REQUEST, GOTO and EXECUTION, which is the
 * state the handler methods share. Callers run handleInitialization first, then handleOnGoTo and
 * handleOnStepExecution as the flow moves on, and handleOnCompletion last. Each new goTo or step
 * ends the previous span at its level before opening another. All work is skipped when the trace
 * service is absent or disabled, or after the DEBUG_SESSION flow has ended tracing.
 */
package com.quavifen.flow;

import com.quavifen.distributed.trace.DistributedTraceService;
import com.quavifen.distributed.trace.Sampler;
import com.quavifen.distributed.trace.TraceSpan;
import com.quavifen.flow.execution.ExecutionStrategy;
import com.quavifen.flow.execution.spi.Execution;
import com.quavifen.flow.internal.execution.InternalMessageContext;
import com.quavifen.flow.internal.execution.TraceSpanType;
import com.quavifen.hybrid.runtime.contract.spec.entities.RuntimeTraceSamplingConfig;
import com.quavifen.logging.Logger;
import com.quavifen.logging.LoggerFactory;

import io.grpc.Metadata;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

public class DistributedTraceHandler {

  private final DistributedTraceService distributedTraceService;
  /**
   * Fixed at construction and never rechecked, so a later change in the service's setting does not
   * affect this handler.
   */
  private boolean isDistributedTracingEnabled;
  private InternalMessageContext messageContext;
  /**
   * Set only when handleOnGoTo reaches DEBUG_SESSION. From then on shouldTrace returns false, so
   * every later call does nothing.
   */
  private boolean isTracingCompleted = false;

  private static final Logger logger = LoggerFactory.getLogger("DISTRIBUTED.TRACE.SERVICE");
  /**
   * With a request URI of /orders the root span is named API(/orders). A missing URI variable
   * gives API(null) through string concatenation.
   */
  static final String ROOT_SPAN_NAME = "API";

  // labels for storing well known attributes for exporters
  private static final String HTTP_METHOD_LABEL =  "/http/method";
  private static final String HTTP_METHOD_VARIABLE = "request.verb";
  /**
   * These labels are written to the root span only for the cloud trace exporter. The values come
   * from the flow variables named alongside them.
   */
  private static final String HTTP_STATUS_CODE_LABEL = "/http/status_code";
  private static final String HTTP_STATUS_CODE_VARIABLE = "message.status.code";



  public DistributedTraceHandler(InternalMessageContext messageContext) {
    this.messageContext = messageContext;
    this.distributedTraceService = messageContext.getServiceLocator().getService(DistributedTraceService.class);
    // When no DistributedTraceService is registered, tracing stays disabled. The shouldTrace guard
    // then keeps every method from dereferencing the null service.
    isDistributedTracingEnabled = distributedTraceService != null && distributedTraceService.isDistributedTracingEnabled();
  }

  /**
   * If distributed tracing is enabled, handle the request start by creating a root span with a remote parent
   * context if the end customer provides trace context propagation headers.
   */
  void handleInitialization() {
    if (shouldTrace()) {
      // String.valueOf turns a missing proxy name into the string "null", so the sampler lookup
      // never receives null.
      String apiProxy = String.valueOf(messageContext.getInternalVariable("internal.variable.apiproxy.name"));
      Sampler sampler = distributedTraceService.getSamplerForApiProxy(apiProxy);

      // With no root span stored, later goTo and step calls find no REQUEST or GOTO span and
      // create nothing for this message.
      if(skipSpanCreation(sampler)) {
        return;
      }

      logger.atFine().log("Handling request start for distributed tracing.");
      Metadata headers = fetchB3ContextPropagationHeaders();
      final String spanName = ROOT_SPAN_NAME + "(" + messageContext.getInternalVariable("internal.variable.request.uri") + ")";

      TraceSpan requestSpan;

      // With no B3 headers a new trace is started under a null parent. Otherwise the root span
      // continues the caller's trace.
      if (headers.keys().isEmpty()) {
        requestSpan = internalCreateSpanWithParentForSampler(spanName, sampler);
      } else {
        requestSpan = internalCreateSpanWithRemoteParentForSampler(spanName, sampler, headers);
      }

      messageContext.setCurrentSpan(TraceSpanType.REQUEST, requestSpan);
    }
  }

  private boolean skipSpanCreation(Sampler sampler) {
    // The null checks run before the equals calls, so a missing sampler or sampler type is treated
    // as skip rather than failing.
    return sampler == null || sampler.getSamplerType() == null || sampler.getSamplerType().equals(RuntimeTraceSamplingConfig.Sampler.SAMPLER_UNSPECIFIED) || sampler.getSamplerType().equals(RuntimeTraceSamplingConfig.Sampler.OFF);
  }

  private TraceSpan internalCreateSpanWithRemoteParentForSampler(String spanName, Sampler sampler, Metadata headers) {
    if(sampler.getSamplerType().equals(RuntimeTraceSamplingConfig.Sampler.PROBABILITY)) {
      // Float.toString followed by parseDouble keeps the float's shortest decimal form. For
      // example, 0.1f becomes 0.1, while plain widening would give 0.10000000149011612.
      return distributedTraceService.createSpanWithRemoteParent(spanName, headers, Double.parseDouble(Float.toString(sampler.getSamplingRate())));
    }
    // Non-probability samplers use the service's default remote-parent call. Without headers, the
    // always-sampler variant is used instead.
    return distributedTraceService.createSpanWithRemoteParent(spanName, headers);
  }

  private TraceSpan internalCreateSpanWithParentForSampler(String spanName, Sampler sampler) {
    if(sampler.getSamplerType().equals(RuntimeTraceSamplingConfig.Sampler.PROBABILITY)) {
      return distributedTraceService.createSpanWithParent(spanName, null, Double.parseDouble(Float.toString(sampler.getSamplingRate())));
    }
    return distributedTraceService.createAlwaysSamplerSpanWithParent(spanName, null);
  }

  private Metadata fetchB3ContextPropagationHeaders() {
    // Each of the three B3 values is added only when present. It is then removed from the context,
    // so a second call finds none of them.
    Metadata headers = new Metadata();
    Object isSampled = messageContext.getInternalVariable("internal.variable.X-B3-Sampled");
    if (isSampled != null) {
      headers.put(Metadata.Key.of("X-B3-Sampled", Metadata.ASCII_STRING_MARSHALLER), isSampled.toString());
      messageContext.removeInternalVariable("internal.variable.X-B3-Sampled");
    }
    Object traceId = messageContext.getInternalVariable("internal.variable.X-B3-TraceId");
    if (traceId != null) {
      headers.put(Metadata.Key.of("X-B3-TraceId", Metadata.ASCII_STRING_MARSHALLER), traceId.toString());
      messageContext.removeInternalVariable("internal.variable.X-B3-TraceId");
    }
    Object spanId = messageContext.getInternalVariable("internal.variable.X-B3-SpanId");
    if (spanId != null) {
      headers.put(Metadata.Key.of("X-B3-SpanId", Metadata.ASCII_STRING_MARSHALLER), spanId.toString());
      messageContext.removeInternalVariable("internal.variable.X-B3-SpanId");
    }
    return headers;
  }

  /**
   * If tracing is enabled, create a new goTo span for the given flow as a child of the API root span.
   * @param flowName flow to skip to.
   */
  void handleOnGoTo(String flowName) {
    if (shouldTrace()) {
      logger.debug("Handling onGoTo for flow: %s for distributed tracing.", flowName);
      // The execution span is ended before the goTo span, child before parent, so no span stays
      // open across two goTo flows.
      closeExistingExecutionSpan();
      closeExistingGoToSpan();

      // The root span is ended here and the completed flag is set. Because closing leaves spans
      // stored in the context, the flag is what stops handleOnCompletion from ending the root span
      // a second time.
      if (flowName.equals(FlowState.DEBUG_SESSION.name())) {
        closeExistingRequestSpan();
        isTracingCompleted = true;
        return;
      }

      Object requestSpan = messageContext.getCurrentSpan(TraceSpanType.REQUEST);

      if (requestSpan instanceof TraceSpan) {
        logger.atFine().log("Creating a new goTo span and attaching it to the request span.");
        TraceSpan newGoToSpan = distributedTraceService.createSpanWithParent(flowName, (TraceSpan) requestSpan);
        messageContext.setCurrentSpan(TraceSpanType.GOTO, newGoToSpan);

        // Only these two states carry system variables, matching the flow states used in
        // DistributedTraceSystemVariables. valueOf cannot fail because the name was just compared.
        if (FlowState.PROXY_POST_RESP_SENT.name().equals(flowName) || FlowState.RESP_SENT.name().equals(flowName)) {
          FlowState flowState = FlowState.valueOf(flowName);
          populateSystemDefaultVariables(newGoToSpan, flowState);
        }
      }
    }
  }

  //Adds system default variables to goTo span.
  private void populateSystemDefaultVariables(TraceSpan newGoToSpan, FlowState flowState) {

    // Keys are enum constant names such as TARGET_URL, not the variable names. Variables that
    // resolve to null are left out. For RESP_SENT, up to 16 attributes are added.
    Map<String, String> systemVariables = new HashMap<>();
    for (DistributedTraceSystemVariables systemVariable : DistributedTraceSystemVariables.values()) {
      if (systemVariable.getFlowState().equals(flowState)) {
        Object value = messageContext.getVariableSilently(systemVariable.getValue());
        if (value != null) {
          systemVariables.put(systemVariable.name(), value.toString());
        }
      }
    }
    newGoToSpan.addAttributesToSpan(systemVariables);
  }

  // Closes the previous step span and opens a new one for the executed step under the current goTo span.
  public void handleOnStepExecution(Execution execution) {
    if (shouldTrace()) {
      String stepName = ExecutionStrategy.getExecutionName(execution);
      logger.debug("Handling stepExecution for distributed tracing for step: %s", stepName);
      closeExistingExecutionSpan();

      Object goToSpan = messageContext.getCurrentSpan(TraceSpanType.GOTO);

      // A step span is created only under an existing goTo span. It is tagged with policy.name set
      // to the step name.
      if (goToSpan instanceof TraceSpan) {
        logger.atFine().log("Creating a new step execution span and attaching it to the current goTo span.");
        TraceSpan stepExecutionSpan = distributedTraceService.createSpanWithParent(stepName, (TraceSpan) goToSpan);
        Map<String, String> attributes = new HashMap<>();
        attributes.put("policy.name", stepName);
        stepExecutionSpan.addAttributesToSpan(attributes);
        messageContext.setCurrentSpan(TraceSpanType.EXECUTION, stepExecutionSpan);
      }
    }
  }

  /**
   * On completion, close the last execution step span, the last goTo span and the root span.
   */
  void handleOnCompletion() {
    if (shouldTrace()) {
      logger.atFine().log("Handling onCompletion for distributed tracing.");
      // Spans are ended innermost first: execution, then goTo, then request.
      closeExistingExecutionSpan();
      closeExistingGoToSpan();
      closeExistingRequestSpan();
    }
  }

  /**
   * The span is ended but stays stored in the context under its type.
   */
  private void closeExistingExecutionSpan() {
    Object executionSpan = messageContext.getCurrentSpan(TraceSpanType.EXECUTION);
    if (executionSpan instanceof TraceSpan) {
      logger.atFine().log("Found an existing execution span. Closing it.");
      distributedTraceService.endSpan((TraceSpan) executionSpan);
    }
  }

  private void closeExistingGoToSpan() {
    Object goToSpan = messageContext.getCurrentSpan(TraceSpanType.GOTO);
    if (goToSpan instanceof TraceSpan) {
      logger.atFine().log("Found an existing goTo span. Closing it.");
      distributedTraceService.endSpan((TraceSpan) goToSpan);
    }
  }

  private void closeExistingRequestSpan() {
    Object requestSpan = messageContext.getCurrentSpan(TraceSpanType.REQUEST);
    if (requestSpan instanceof TraceSpan) {
      TraceSpan traceSpan = (TraceSpan) requestSpan;
      // Exporter attributes are added while the span is still open, before endSpan.
      populateExporterAttributesToRootSpan(traceSpan);
      logger.atFine().log("Found an existing request span. Closing it.");
      distributedTraceService.endSpan(traceSpan);
    }
  }

  // Populates exporter specific attributes for cloud trace exporter
  private void populateExporterAttributesToRootSpan(TraceSpan traceSpan) {
    // Only the cloud trace exporter gets these labels. A missing method or status code is omitted,
    // so the map may be empty.
    if (distributedTraceService.isCloudTraceExporter()) {
      Map<String, String> attributes = new HashMap<>();
      Object method = messageContext.getVariableSilently(HTTP_METHOD_VARIABLE);
      if(method != null) {
        attributes.put(HTTP_METHOD_LABEL, method.toString());
      }
      Object statusCode = messageContext.getVariableSilently(HTTP_STATUS_CODE_VARIABLE);
      if(statusCode != null) {
        attributes.put(HTTP_STATUS_CODE_LABEL, statusCode.toString());
      }
      traceSpan.addAttributesToSpan(attributes);
    }
  }

  public void propagateTraceInformationToOutboundConnections(String requestUrl, String method, BiConsumer<String, String> consumer) {
    if (shouldTrace()) {
      Object spanObj = messageContext.getCurrentSpan(TraceSpanType.EXECUTION);
      // The goTo span is used only when the EXECUTION slot holds null.
      if(spanObj == null) {
        spanObj = messageContext.getCurrentSpan(TraceSpanType.GOTO);
      }
      if (spanObj instanceof TraceSpan) {
        TraceSpan span = (TraceSpan) spanObj;
        // Trace headers for the outbound call are handed to the consumer. The span then records
        // request.url, plus request.method when it is non-null.
        distributedTraceService.addTraceInformationToOutboundRequestHeader(span, consumer);
        Map<String, String> attributes = new HashMap<>();
        attributes.put("request.url", requestUrl);
        if (method != null) {
          attributes.put("request.method", method);
        }

        span.addAttributesToSpan(attributes);
      }
    }
  }

  private boolean shouldTrace() {
    return isDistributedTracingEnabled && !isTracingCompleted;
  }
}
