package com.quavifen.flow.execution;

/**
 * 
 * Represents the different type of execution strategies a Message Flow can support.
 * 
 */
public enum Strategy {
  /**
   * Message Flows will execute asynchronously
   */
  Async,
  /**
   * Message Flows will execute synchronously
   */
  Sync,
  /**
   * Message Flows must be executed synchronously.
   */
  MustBeSync
}
