package com.quavifen.flow.message;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import java.time.Duration;
import java.time.Instant;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Collectors;

/**
 * Active message contexts in the system
 */

public final class ActiveMessageContexts {

  /**
   * Upper bound on tracked contexts; add() evicts the oldest to stay within it.
   */
  static final int MAX_NUM_MCS = 100;

  // if a message is larger than max size of 500KB,  the content is trimmed
  static final int MAX_PAYLOAD_SIZE = 500 * 1024;

  /**
   * Diagnostic key holding the original content length, in chars, of a payload that was cut.
   */
  static final String DIAG_MESSAGE_KEY = "content-trimmed-old-value";

  /**
   * FIFO order: the head is the oldest context, and add() evicts from the head first.
   */
  private static final Queue<MessageContextImpl> activeMcs = new ConcurrentLinkedQueue<>();

  // java.time values are written as their text: Java 17 does not let Gson reflect on them
  private static final Gson gson = new GsonBuilder().disableHtmlEscaping()
          .registerTypeAdapter(Instant.class, (JsonSerializer<Instant>) (value, type, context) -> new JsonPrimitive(value.toString()))
          .registerTypeAdapter(Duration.class, (JsonSerializer<Duration>) (value, type, context) -> new JsonPrimitive(value.toString()))
          .create();

  // updated at runtime through updateThresholdLatency; volatile is enough
  // for visibility of the new value
  private static volatile long latencyThresholdInMillis = 10L * 1000L;

  /**
   * Appends a context, first dropping the oldest ones until there is room for it.
   */
  public static void add(MessageContextImpl mc) {
    // ideally, the following loop will be executed once to make sure that
    // there is always space for 1 element
    while (activeMcs.size() >= MAX_NUM_MCS) {
      activeMcs.remove();
    }
    activeMcs.add(mc);
  }

  /**
   * A context with no step data counts as fast and is removed. A slow one stays listed, with each
   * of its three messages trimmed.
   */
  public static void remove(MessageContextImpl mc) {

    // Fast contexts are dropped; slow ones stay in the queue with their payloads trimmed
    if (mc.getStepExecutionData() == null || mc.getStepExecutionData().getStopwatch().elapsed()
            .toMillis() < latencyThresholdInMillis) {
      activeMcs.remove(mc);
      return;
    }

    trimPayload(mc.getRequestMessage(), mc);
    trimPayload(mc.getResponseMessage(), mc);
    trimPayload(mc.getErrorMessage(), mc);
  }

  /**
   * Cuts parsed content to MAX_PAYLOAD_SIZE chars and records the original length. For example,
   * 600000 chars become 512000, with "600000" stored under DIAG_MESSAGE_KEY.
   */
  static void trimPayload(Message message, MessageContextImpl mc) {
    if (message == null) {
      return;
    }
    TransportMessage transportMessage = message.getTransportMessage();
    // only trim payloads that have already been parsed
    if (transportMessage == null || !transportMessage.isPayloadParsed()) {
      return;
    }
    // Length counts UTF-16 chars, so the limit is in chars, not bytes.
    if (message.getContent().length() > MAX_PAYLOAD_SIZE) {
      String content = message.getContent();
      message.setContent(content.substring(0, MAX_PAYLOAD_SIZE));
      mc.getDiagnostic().put(DIAG_MESSAGE_KEY, String.valueOf(content.length()));
    }
  }

  /**
   * Only contexts with both a flow and step data are listed. processAllDuration runs on each one
   * before serialisation, so listing changes the step data.
   */
  public static String listAllActiveMessageContexts() {
    return gson.toJson(activeMcs.stream()
            .filter(mc -> mc.getMessageFlow() != null && mc.getStepExecutionData() != null)
            .map(mc -> {
              mc.getStepExecutionData().processAllDuration();
              return mc.getStepExecutionData();
            })
            .collect(Collectors.toList()));
  }

  public static int getSize() {
    return activeMcs.size();
  }

  /**
   * Milliseconds; applies to later remove() calls.
   */
  public static void updateThresholdLatency(long time) {
    latencyThresholdInMillis = time;
  }

  private ActiveMessageContexts() {

  }
}
