/*
 * Answers debugger queries about a running message flow. invoke takes the flow from args[0] and an
 * optional session name from args[1], loads that session's masking settings, and then returns
 * either the requested context variables or a snapshot of the current message. A message snapshot
 * is a request, response or error result with its headers and its masked, cropped payload; the
 * masked payload is cached on messages that can hold it. Headers are compared with a per-session,
 * per-flow-type baseline kept as a silent context variable, so normally only headers that changed
 * since the last snapshot, or were removed, are reported. When masking fails, the failure is
 * logged and a variable or header shows asterisks, or the URI or content is left unset.
 */
package com.quavifen.flow.debug.points;

import com.quavifen.debug.DebugService;
import com.quavifen.debug.masking.ClassifiedDebugMaskData;
import com.quavifen.debug.masking.DebugMaskDataUtil;
import com.quavifen.debug.masking.DebugMaskDataUtil.MessageFlowType;
import com.quavifen.debug.spi.Action;
import com.quavifen.debug.spi.ActionResult;
import com.quavifen.debug.spi.Point;
import com.quavifen.flow.MessageFlow;
import com.quavifen.flow.MessageFlowImpl;
import com.quavifen.flow.debug.DebugMaskDataMessageFlowUtil;
import com.quavifen.flow.debug.actions.GetMessage;
import com.quavifen.flow.debug.actions.GetVariables;
import com.quavifen.flow.debug.results.ErrorMessage;
import com.quavifen.flow.debug.results.RequestMessage;
import com.quavifen.flow.debug.results.ResponseMessage;
import com.quavifen.flow.debug.results.Variables;
import com.quavifen.flow.message.InternalMessageWithMaskedContent;
import com.quavifen.flow.message.Message;
import com.quavifen.jsonparser.JSONUtil;
import com.quavifen.logging.Logger;
import com.quavifen.logging.LoggerFactory;
import com.quavifen.messaging.config.beans.DebugMaskDataConfigurationBean;
import com.quavifen.util.StringUtils;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Subclasses inherit invoke and the header baseline handling; shouldIgnoreHeader tests the runtime
 * type of this, so StateChangePoint subclasses report every current header.
 */
public abstract class FlowDebugPoint implements Point {

  private static final Logger logger = LoggerFactory.getLogger("MESSAGING.FLOW");

  /**
   * A null args[1] means no masking configuration or classified data is loaded, and the session
   * name stays empty.
   */
  private static final int SESSION_NAME_INDEX = 1;
  /**
   * Full key is prefix, session, dot and flow type, e.g. "debug.prev.headers.s1.request" for
   * session "s1".
   */
  private static final String DEBUG_PREV_HEADERS_KEY_PREFIX = "debug.prev.headers.";

  @Override
  public ActionResult invoke(Action action, Object... args) {
    DebugMaskDataConfigurationBean debugMaskDataConfigurationBean = null;
    ClassifiedDebugMaskData classifiedDebugMaskData = null;
    // args needs at least two elements, because args[1] is read unconditionally.
    MessageFlowImpl messageFlow = (MessageFlowImpl) args[0];
    DebugService debugService = messageFlow.getContext().getService(DebugService.class);
    DebugMaskDataUtil debugMaskDataUtil = new DebugMaskDataUtil(debugService);
    // The empty name still forms keys, e.g. "debug.prev.headers..response".
    String sessionName = "";
    if(args[SESSION_NAME_INDEX] != null) {
        sessionName = args[SESSION_NAME_INDEX].toString();
        debugMaskDataConfigurationBean = debugMaskDataUtil.getMaskDataConfigurationForSession(sessionName);
        classifiedDebugMaskData = debugMaskDataUtil.getClassifiedDebugMaskData(sessionName);
    }
    if (action instanceof GetVariables) {
      // get variables
      GetVariables variableList = (GetVariables) action;
      Variables queryVariablesResult = new Variables();
      List<String> variables = variableList.getVariables();
      for (String variable : variables) {
        Object value = messageFlow.getContext().getVariable(variable);
        // A missing variable is reported as an empty string so the toString call when storing the
        // result cannot fail.
        value = value != null ? value : "";
        try {
          // The configured variable list wins over query-parameter masking, and each masked name
          // is recorded in the session's mask set on the context.
          if (debugMaskDataConfigurationBean != null && debugMaskDataConfigurationBean.getVariables() != null
                  && debugMaskDataConfigurationBean.getVariables().contains(variable)) {
                  value = "**********";
                DebugMaskDataMessageFlowUtil.addMaskedVariableToDebugMaskSet(messageFlow.getContext(), sessionName, variable);
            } else if (DebugMaskDataUtil.URIS.contains(variable) && classifiedDebugMaskData != null && classifiedDebugMaskData.getQueryParams() != null) {
                if(classifiedDebugMaskData.getQueryParams() != null && !classifiedDebugMaskData.getQueryParams().isEmpty()) {
                    value = DebugMaskDataUtil.maskAndFetchQueryParams(sessionName, value.toString(), classifiedDebugMaskData.getQueryParams(), DebugMaskDataMessageFlowUtil.getDebugMaskDataSet(messageFlow.getContext(), sessionName));
                }
            }
        }catch(RuntimeException ex){
          value = "**********"; // show no unmasked value
          // Throttled to one warning per minute so a repeating failure does not flood the log.
          logger.atWarning().withCause(ex).atMostEvery(1, TimeUnit.MINUTES)
                  .log("Exception trying to mask value of variable: %s", variable);
        }
        queryVariablesResult.setProperty(variable, value.toString());
      }
      return queryVariablesResult;
    }

    // get message
    if (action instanceof GetMessage) {
      Message message = messageFlow.getContext().getMessage();
      com.quavifen.flow.debug.results.Message messageInfo;
      // Identity comparison; a message that is neither the error nor the response message is
      // reported as a request.
      if (message == messageFlow.getContext().getErrorMessage() || message == messageFlow.getContext().getResponseMessage()) {
        // If the message is both, the response result is chosen here, while getMessageFlowType
        // classifies it as error.
        ResponseMessage response = (messageFlow.getContext().getResponseMessage() == message) ? new ResponseMessage() : new ErrorMessage();

        Object statusCode = message.getVariable("status.code");
        response.setReasonPhrase(message.getVariable("reason.phrase"));
        // Without a status code, request flows default to 200 OK; in other flows the status stays
        // unset and the reason phrase comes from the variable.
        if (statusCode != null) {
          response.setStatusCode(statusCode.toString());
        } else if (messageFlow.getExecutionContext().isRequestFlow()) {
          response.setStatusCode("200");
          response.setReasonPhrase("OK");
        }

        messageInfo = response;
      } else {
        RequestMessage request = new RequestMessage();
        request.setVerb(message.getVariable("verb"));
        String uri = message.getVariable("uri");
        try {
          if (classifiedDebugMaskData != null && classifiedDebugMaskData.getQueryParams() != null
                  && !classifiedDebugMaskData.getQueryParams().isEmpty()) {
              // classifiedDebugMaskData is only non-null when args[1] was non-null, so toString
              // here cannot hit null.
              request.setUri(DebugMaskDataUtil.maskAndFetchQueryParams((args[SESSION_NAME_INDEX].toString()), uri, classifiedDebugMaskData.getQueryParams(), DebugMaskDataMessageFlowUtil.getDebugMaskDataSet(messageFlow.getContext(), args[SESSION_NAME_INDEX].toString())));
          }
          else{
              request.setUri(uri);
          }
        }catch(RuntimeException ex){
          // On failure the URI is left unset instead of showing the unmasked value.
          logger.atWarning().withCause(ex).atMostEvery(1, TimeUnit.MINUTES).log("Exception trying to mask value of URI");
        }
        messageInfo = request;
      }

      // add headers
      addHeadersToDebugMessage(messageInfo, message, classifiedDebugMaskData, messageFlow, sessionName);

      // add content if available
      String content = message.getContent();
      try {
        if (!StringUtils.isBlank(content)) {
          // The cache holds session name, newline, masked text, e.g. "s1\n{...}", so a cached
          // payload is reused only by the session that masked it.
          String cached = getMaskedContent(message), sessionKey = sessionName + '\n'; // masked per session
          // A miss or another session's prefix remasks and overwrites the cache, so alternating
          // sessions keep recomputing.
          if(cached == null || !cached.startsWith(sessionKey)) {
            content = DebugMaskDataUtil.maskPayload(message.getTransportMessage().getContentType(), sessionName, message.getContent(), DebugMaskDataMessageFlowUtil.getDebugMaskDataSet(messageFlow.getContext(), sessionName), getMessageFlowType(message, messageFlow), debugMaskDataConfigurationBean, classifiedDebugMaskData);
            setMaskedContent(message, sessionKey + content);
          } else {
            // Strips the session prefix, e.g. "s1\n{...}" yields "{...}".
            content = cached.substring(sessionKey.length());
          }
          messageInfo.setContent(
                  JSONUtil.contentSanity(JSONUtil.cropMessageContent(content, ((GetMessage) action).getTracesize())));
        }
      } catch (RuntimeException ex) {
        // On failure no content is set on the result.
        logger.atWarning().withCause(ex).atMostEvery(1, TimeUnit.MINUTES).log("Exception trying to mask value of payload");
      }
      return messageInfo;
    }

    // Any other action type gets no result.
    return null;
  }

  /**
   * Only this message type holds a cache; for others null forces masking on every call.
   */
  private String getMaskedContent(Message message){
    if(message instanceof InternalMessageWithMaskedContent){
      return ((InternalMessageWithMaskedContent) message).getMaskedContent();
    }
    return null;
  }

  private void setMaskedContent(Message message, String content){
    if(message instanceof InternalMessageWithMaskedContent){
       ((InternalMessageWithMaskedContent) message).setMaskedContent(content);
    }
  }

  private void addHeadersToDebugMessage(com.quavifen.flow.debug.results.Message messageInfo, Message message, ClassifiedDebugMaskData classifiedDebugMaskData, MessageFlow messageFlow, String sessionName) {
    MessageFlowType messageFlowType = getMessageFlowType(message, messageFlow);
    // The map itself is stored in the context, so later puts and removes update the baseline
    // without storing it again.
    Map<String, List<String>> prevDebugHeaders = messageFlow.getContext().getVariableSilently(DEBUG_PREV_HEADERS_KEY_PREFIX + sessionName + "." + messageFlowType.name());
    if(prevDebugHeaders == null){
      prevDebugHeaders = new HashMap<>();
      messageFlow.getContext().setVariableSilently(DEBUG_PREV_HEADERS_KEY_PREFIX + sessionName + "." + messageFlowType.name(), prevDebugHeaders);
    }
    for (String headerName : message.getHeaderNames()) {
      List<String> headerValues = message.getHeaders(headerName);
      if(!shouldIgnoreHeader(headerName, headerValues, prevDebugHeaders.getOrDefault(headerName, null))) {
        com.quavifen.flow.debug.results.Message.Header header = new com.quavifen.flow.debug.results.Message.Header();
        header.setName(headerName);
        String value = serializeHeaderValue(headerName, headerValues, message, classifiedDebugMaskData, messageFlow, sessionName);
        header.setValue(value);
        messageInfo.getHeaders().add(header);
        // A copy is stored so later changes to the message's list do not alter the baseline used
        // for comparison.
        prevDebugHeaders.put(headerName, new ArrayList<>(headerValues));
      }
    }
    // Copied because the loop below removes keys from the map whose key set backs the difference
    // view. Example: baseline {A, B}, current {A}, so B is reported with an empty value and
    // dropped.
    Set<String> removedHeaderNames = Sets.difference(prevDebugHeaders.keySet(), message.getHeaderNames()).immutableCopy();
    for(String headerName : removedHeaderNames){
      com.quavifen.flow.debug.results.Message.Header header = new com.quavifen.flow.debug.results.Message.Header();
      header.setName(headerName);
      header.setValue("");
      messageInfo.getHeaders().add(header);
      prevDebugHeaders.remove(headerName);
    }
  }

  private String serializeHeaderValue(String headerName, List<String> headerValue, Message message, ClassifiedDebugMaskData classifiedDebugMaskData, MessageFlow messageFlow, String sessionName){
    // Values are joined with commas, e.g. ["a", "b"] becomes "a,b"; a null list gives an empty
    // string.
    Object value = headerValue != null ? StringUtils.join(headerValue, ',') : "";
    value = JSONUtil.getMask(headerName, value);
    try {
      // Request messages are checked against the request-header list first; the response-header
      // check runs whenever that does not mask, for request messages too.
      if (getMessageFlowType(message, messageFlow).equals(MessageFlowType.request) && classifiedDebugMaskData != null && classifiedDebugMaskData.includesRequestHeader(headerName)) {
          value = "**********";
          DebugMaskDataMessageFlowUtil.addMaskedVariableToDebugMaskSet(messageFlow.getContext(), sessionName, "request.header." + headerName);
      } else if (classifiedDebugMaskData != null && classifiedDebugMaskData.includesResponseHeader(headerName)) {
          value = "**********";
          DebugMaskDataMessageFlowUtil.addMaskedVariableToDebugMaskSet(messageFlow.getContext(), sessionName, "response.header." + headerName);
      }
    }catch(RuntimeException ex) {
        value = "**********"; // show no unmasked value
        // As with variables, the value shown after a failure is the mask, never the joined header
        // text.
        logger.warn("Exception trying to mask value of header: %s", headerName, ex);
    }
    // Assumes the value after masking is a String; any other type fails the cast.
    return value == null ? null: (String) value;
  }

  private boolean shouldIgnoreHeader(String headerName, List<String> headerValue, List<String> prevValue){
    // State change points report every present header, ignoring prefixes and the baseline.
    if(this instanceof StateChangePoint){
      return false;
    }
    // Prefix match is case-insensitive, so "X-Envoy-Upstream" is skipped too.
    if(headerName.toLowerCase().startsWith("x-envoy-")){
      return true;
    }
    // A header whose values equal the stored baseline is omitted; a header seen for the first time
    // has no baseline and is reported.
    if(prevValue != null && headerValue.equals(prevValue)){
      return true;
    }
    return false;
  }

  /**
   * Error is checked before response, so a message that is both counts as error for baseline keys
   * and masking.
   */
  private MessageFlowType getMessageFlowType(Message message, MessageFlow messageFlow) {
    if (message == messageFlow.getContext().getErrorMessage()) {
      return MessageFlowType.error;
    } else if (message == messageFlow.getContext().getResponseMessage()) {
      return MessageFlowType.response;
    } else {
      return MessageFlowType.request;
    }
  }
}
