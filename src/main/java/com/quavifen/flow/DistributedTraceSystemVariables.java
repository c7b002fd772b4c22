/*
 * Maps each system variable to the flow state whose goTo span carries it. DistributedTraceHandler
 * reads the variable named by getValue and stores it on that span under the constant's name.
 */
package com.quavifen.flow;

// Mapping of flow state and system default variables for distributed tracing in gotoFlow/
public enum DistributedTraceSystemVariables {
  /**
   * The 16 constants from here through RESPONSE_STATUS_CODE are attached when the RESP_SENT goTo
   * span opens.
   */
  TARGET_NAME("target.name", FlowState.RESP_SENT),
  TARGET_BASE_PATH("target.basepath", FlowState.RESP_SENT),
  TARGET_URL("target.url", FlowState.RESP_SENT),
  TARGET_HOST("target.host", FlowState.RESP_SENT),
  TARGET_IP("target.ip", FlowState.RESP_SENT),
  TARGET_PORT("target.port", FlowState.RESP_SENT),
  TARGET_RECEIVED_START_TIMESTAMP("target.received.start.timestamp", FlowState.RESP_SENT),
  TARGET_RECEIVED_END_TIMESTAMP("target.received.end.timestamp", FlowState.RESP_SENT),
  TARGET_SENT_END_TIMESTAMP("target.sent.end.timestamp", FlowState.RESP_SENT),
  TARGET_SENT_START_TIMESTAMP("target.sent.start.timestamp", FlowState.RESP_SENT),
  TARGET_SSL_ENABLED("target.ssl.enabled", FlowState.RESP_SENT),
  REQUEST_URL("request.url", FlowState.RESP_SENT),
  REQUEST_VERB("request.verb", FlowState.RESP_SENT),
  ROUTE_NAME("route.name", FlowState.RESP_SENT),
  ROUTE_TARGET("route.target", FlowState.RESP_SENT),
  RESPONSE_STATUS_CODE("response.status.code", FlowState.RESP_SENT),
  /**
   * The remaining 16 constants, through FAULT_SOURCE, are attached when the PROXY_POST_RESP_SENT
   * goTo span opens.
   */
  ENVIRONMENT_NAME("environment.name", FlowState.PROXY_POST_RESP_SENT),
  APIPROXY_NAME("apiproxy.name", FlowState.PROXY_POST_RESP_SENT),
  API_PROXY_REVISION("apiproxy.revision", FlowState.PROXY_POST_RESP_SENT),
  MESSAGE_ID("message.id", FlowState.PROXY_POST_RESP_SENT),
  CLIENT_RECEIVED_START_TIMESTAMP("client.received.start.timestamp", FlowState.PROXY_POST_RESP_SENT),
  CLIENT_RECEIVED_END_TIMESTAMP("client.received.end.timestamp", FlowState.PROXY_POST_RESP_SENT),
  CLIENT_SENT_END_TIMESTAMP("client.sent.end.timestamp", FlowState.PROXY_POST_RESP_SENT),
  CLIENT_SENT_START_TIMESTAMP("client.sent.start.timestamp", FlowState.PROXY_POST_RESP_SENT),
  PROXY_BASE_PATH("proxy.basepath", FlowState.PROXY_POST_RESP_SENT),
  PROXY_CLIENT_IP("proxy.client.ip", FlowState.PROXY_POST_RESP_SENT),
  PROXY_URL("proxy.url", FlowState.PROXY_POST_RESP_SENT),
  PROXY_NAME("proxy.name", FlowState.PROXY_POST_RESP_SENT),
  PROXY_PATH_SUFFIX("proxy.pathsuffix",FlowState.PROXY_POST_RESP_SENT),
  MESSAGE_STATUS_CODE("message.status.code",FlowState.PROXY_POST_RESP_SENT),
  IS_ERROR("is.error",FlowState.PROXY_POST_RESP_SENT),
  /**
   * A request header read as a flow variable. It appears on the span under the key FAULT_SOURCE.
   */
  FAULT_SOURCE("message.header.X-Apigee-fault-source",FlowState.PROXY_POST_RESP_SENT);


  /**
   * The flow variable name handed to getVariableSilently. Both fields are set once in the
   * constructor.
   */
  private String value;
  private FlowState flowState;

  /**
   * Each constant has exactly one flow state, so a variable needed in both states would need two
   * constants with different names.
   */
  private DistributedTraceSystemVariables(String value, FlowState flowState) {
    this.value = value;
    this.flowState = flowState;
  }

  public String getValue() {
    return value;
  }

  public FlowState getFlowState() {
    return flowState;
  }


}
