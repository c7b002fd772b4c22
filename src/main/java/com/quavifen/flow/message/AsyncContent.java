/*
 * Accepts content in ByteBuffer chunks and then an end-of-input signal, each with a handler.
 */
package com.quavifen.flow.message;

import java.nio.ByteBuffer;

public interface AsyncContent {
  void push(ByteBuffer buffer, PayloadParseResultHandler handler);

  void pushEof(PayloadParseResultHandler handler);
}
