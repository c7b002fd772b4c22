/*
 * Declares a message's header, body, variable and query-parameter operations, plus access to its
 * transport message. Headers and query parameters can hold several values per name, read singly,
 * by index, as a list or as a string.
 */
package com.quavifen.flow.message;

import com.quavifen.flow.execution.ExecutionContext;

import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface Message {

  Set<String> getHeaderNames();

  String getHeader(String headerName);

  String getHeader(String headerName, int index);

  List<String> getHeaders(String headerName);

  String getHeadersAsString(String headerName);

  Object getHeadersAsObject(String headerName);

  boolean setHeader(String name, Object value);

  boolean setHeader(String name, int index, Object value);

  boolean setHeaderWithMultipleValues(String name, Collection<String> values);

  boolean removeSharedHeader(String headerName);

  boolean removeHeader(String headerName);

  boolean removeHeader(String headerName, int index);

  String getContent();

  InputStream getContentAsStream();

  void setContent(InputStream inStream);

  void setContent(String content);

  /**
   * Takes the execution and message contexts and returns an AsyncContent, to which ByteBuffers and
   * then an end-of-input signal are pushed.
   */
  AsyncContent setAsyncContent(ExecutionContext ectx, MessageContext mctx);

  void prepareForResponseFlow();

  <T> T getVariable(String name);

  boolean setVariable(String name, Object value);

  boolean removeVariable(String name);

  // query param based methods
  Set<String> getQueryParamNames();

  int getQueryParamsCount();

  String getQueryParam(String queryParamName);

  int getQueryParamValuesCount(String queryParamName);

  String getQueryParam(String queryParamName, int index);

  List<String> getQueryParams(String queryParamName);

  String getQueryParamsAsString(String queryParamName);

  boolean setQueryParam(String name, Object value);

  boolean setQueryParam(String name, int index, Object value);

  void setQueryParamWithMultipleValues(String name, Collection<String> values);

  boolean removeQueryParam(String queryParamName);

  boolean removeQueryParam(String queryParamName, int index);

  /**
   * ActiveMessageContexts.trimPayload reads this and trims content only when it is non-null and
   * its payload is parsed.
   */
  TransportMessage getTransportMessage();
}
