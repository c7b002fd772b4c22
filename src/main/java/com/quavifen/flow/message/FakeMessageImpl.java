/*
 * Keeps a message in memory, with headers in a HashMap of value lists, a string body and a
 * settable transport message. Most query-parameter, variable and stream methods do nothing and
 * return null, false or 0. setHeader appends comma-split values and setHeaderWithMultipleValues
 * replaces them. The single-value header getters read only the first entry.
 */
package com.quavifen.flow.message;

import com.quavifen.flow.execution.ExecutionContext;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FakeMessageImpl implements Message {
  private Map<String, List<String>> headers;
  private TransportMessage transportMessage;
  private String stringContent;

  public FakeMessageImpl() {
    headers = new HashMap<String, List<String>>();
  }

  public Set<String> getHeaderNames() {
    return headers.keySet();
  }

  /**
   * Returns the first stored value, or null when the name is absent or its list is empty.
   */
  public String getHeader(String headerName) {
    List<String> vals = headers.get(headerName);
    if (vals == null || vals.isEmpty()) {
      return null;
    }
    return vals.get(0);
  }

  @Override
  public String getHeader(String headerName, int index) {
    List<String> vals = headers.get(headerName);
    // Null when the name is absent or index is not below the list size.
    return vals != null && vals.size() > index ? vals.get(index) : null;
  }

  public List<String> getHeaders(String headerName) {
    // Hands back the stored list itself, so changes made through it alter the header; null for an
    // absent name.
    return headers.get(headerName);
  }

  public String getHeadersAsString(String headerName) {
    return getHeader(headerName);
  }

  @Override
  public Object getHeadersAsObject(String headerName) {
    return null;
  }

  /**
   * The value goes through String.valueOf and is split on commas with empty pieces dropped, e.g.
   * "a,,b" stores [a, b] and a later "c" makes it [a, b, c]; a null value is stored as "null", and
   * pieces are not trimmed.
   */
  public boolean setHeader(String name, Object value) {
    String val = String.valueOf(value);
    if (headers.get(name) == null)
      headers.put(name, Lists.newArrayList(Splitter.on(",").omitEmptyStrings().split(val)));
    else
      headers.get(name).addAll(Lists.newArrayList(Splitter.on(",").omitEmptyStrings().split(val)));
    return true;
  }

  /**
   * Indexed edits are not supported and report false.
   */
  @Override
  public boolean setHeader(String name, int index, Object value) {
    return false;
  }

  public boolean removeSharedHeader(String headerName) {
    this.headers.remove(headerName);
    return true;
  }

  public boolean setHeaderWithMultipleValues(String name, Collection<String> values) {
    // Replaces any existing list with a copy of values.
    this.headers.put(name, Lists.newArrayList(values));
    return true;
  }

  public boolean removeHeader(String headerName) {
    headers.remove(headerName);
    return true;
  }

  @Override
  public boolean removeHeader(String headerName, int index) {
    return false;
  }

  public String getContent() {
    return stringContent;
  }

  /**
   * The stream form of the content is not kept: this returns null and setContent(InputStream)
   * ignores its input.
   */
  public java.io.InputStream getContentAsStream() {
    return null;
  }

  public void setContent(java.io.InputStream inStream) {
  }

  public void setContent(String content) {
    this.stringContent = content;
  }

  @Override
  public AsyncContent setAsyncContent(ExecutionContext ectx, MessageContext mctx) {
    return null;
  }

  public void prepareForResponseFlow() {
  }

  public <T> T getVariable(String name) {
    return null;
  }

  public boolean setVariable(String name, Object value) {
    return false;
  }

  public boolean removeVariable(String name) {
    return false;
  }

  public Set<String> getQueryParamNames() {
    return null;
  }

  public int getQueryParamsCount() {
    return 0;
  }

  public String getQueryParam(String queryParamName) {
    return null;
  }

  public int getQueryParamValuesCount(String queryParamName) {
    return 0;
  }

  @Override
  public String getQueryParam(String queryParamName, int index) {
    return null;
  }

  public List<String> getQueryParams(String queryParamName) {
    return null;
  }

  public String getQueryParamsAsString(String queryParamName) {
    return null;
  }

  public boolean setQueryParam(String name, Object value) {
    return false;
  }

  @Override
  public boolean setQueryParam(String name, int index, Object value) {
    return false;
  }

  /**
   * Unlike the other query-parameter setters, which return false, this one throws
   * UnsupportedOperationException.
   */
  public void setQueryParamWithMultipleValues(String name, Collection<String> values) {
    throw new UnsupportedOperationException();
  }

  public boolean removeQueryParam(String queryParamName) {
    return false;
  }

  @Override
  public boolean removeQueryParam(String queryParamName, int index) {
    return false;
  }

  @Override
  public TransportMessage getTransportMessage() {
    return transportMessage;
  }

  /**
   * Until this is set, getTransportMessage returns null and ActiveMessageContexts.trimPayload
   * leaves the content untouched.
   */
  public void setTransportMessage(TransportMessage transportMessage) {
    this.transportMessage = transportMessage;
  }

  public String[] getHeaderNamesAsArray() {
    // Names appear in HashMap iteration order, which is unspecified.
    String[] array = new String[headers.size()];
    int i = 0;
    for (String name : headers.keySet()) {
      array[i++] = name;
    }
    return array;
  }
}
