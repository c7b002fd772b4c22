package com.quavifen.flow.execution;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Represents the Result of an {@link Execution}.
 *
 */
public class ExecutionResult {

  /**
   * Static instance to represent success case. Its properties cannot be updated.
   */
  public static final ExecutionResult SUCCESS = new ExecutionResult(true, Action.CONTINUE) {
    // The constants are shared by all callers, so property writes throw instead of changing every
    // user of the constant.
    @Override
    public void setProperties(Properties properties) {
      throw new UnsupportedOperationException("Cannot update this constant.");
    }

    @Override
    public void addProperty(String name, String value) {
      throw new UnsupportedOperationException("Cannot update this constant.");
    }

    // Prints only the action name, e.g. CONTINUE, and not the full field dump.
    @Override
    public String toString() {
      return getAction().name();
    }
  };

  /**
   * Static instance to represent {@link Action#PAUSE} case.
   */
  public static final ExecutionResult PAUSE = new ExecutionResult(true, Action.PAUSE) {
    // PAUSE counts as success; only ABORT among the constants reports failure.
    @Override
    public void setProperties(Properties properties) {
      throw new UnsupportedOperationException("Cannot update this constant.");
    }

    @Override
    public void addProperty(String name, String value) {
      throw new UnsupportedOperationException("Cannot update this constant.");
    }

    @Override
    public String toString() {
      return getAction().name();
    }
  };

  /**
   * Static instance to represent {@link Action#ABORT} case.
   */
  public static final ExecutionResult ABORT = new ExecutionResult(false, Action.ABORT) {
    @Override
    public void setProperties(Properties properties) {
      throw new UnsupportedOperationException("Cannot update this constant.");
    }

    @Override
    public void addProperty(String name, String value) {
      throw new UnsupportedOperationException("Cannot update this constant.");
    }

    @Override
    public String toString() {
      return getAction().name();
    }
  };

  /**
   * Represents the {@link Action} which should be performed by Message Flows during the processing. By default the action is
   * {@link Action#CONTINUE}.
   */
  private Action action = Action.CONTINUE;

  /**
   * Represents if the {@link Execution} is a success or a failure.
   */
  private boolean success;

  /**
   * Represents the list of properties which needs to be set during execution.
   */
  private Properties properties;

  /**
   * Represents the cause of Error.
   */
  private Throwable cause;

  private Map<String, String> errorResponseHeaders;

  private String errorResponse;

  /**
   * Constructor.
   * 
   * @param isSuccess
   */
  public ExecutionResult(boolean isSuccess, Action action) {
    this.success = isSuccess;
    // The action argument replaces the CONTINUE default, even when it is null.
    this.action = action;
  }

  /**
   * Constructor
   * 
   * @param ex
   * @param action
   */
  public ExecutionResult(Throwable ex, Action action) {
    // A result built from a throwable is always a failure, whatever action is given.
    this.success = false;
    this.cause = ex;
    this.action = action;
  }

  /**
   * @return the action
   */
  public Action getAction() {
    return action;
  }

  /**
   * @return the success
   */
  public boolean isSuccess() {
    return success;
  }

  /**
   * @return the cause.
   */
  public Throwable getCause() {
    return this.cause;
  }

  /**
   * Set the cause.
   * 
   * @param ex
   */
  public void setCause(Throwable ex) {
    this.cause = ex;
  }

  /**
   * @return the properties
   */
  public Properties getProperties() {
    // Returns null until addProperty or setProperties has been called.
    return properties;
  }

  /**
   * Sets the Properties. Note: existing properties are replaced.
   * 
   * @param properties
   */
  public void setProperties(Properties properties) {
    this.properties = properties;
  }

  /**
   * Appends the property.
   * 
   * @param name
   * @param value
   */
  public void addProperty(String name, String value) {
    if (properties == null) {
      properties = new Properties();
    }
    // Properties is a Hashtable, so a null name or value throws NullPointerException.
    properties.put(name, value);
  }

  public Map<String, String> getErrorResponseHeaders() {
    return errorResponseHeaders;
  }

  public void setErrorResponseHeaders(Map<String, String> errorResponseHeaders) {
    this.errorResponseHeaders = errorResponseHeaders;
  }

  public void addErrorResponseHeader(String name, String value) {
    // Created lazily as a HashMap. Header order is not kept, and a repeated name replaces the
    // earlier value.
    if (errorResponseHeaders == null) {
      errorResponseHeaders = new HashMap<>();
    }

    errorResponseHeaders.put(name, value);
  }

  public String getErrorResponse() {
    return errorResponse;
  }

  public void setErrorResponse(String errorResponse) {
    this.errorResponse = errorResponse;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("ExecutionResult(");
    sb.append("action=").append(action);
    sb.append(", success=").append(success);
    sb.append(", properties=").append(properties);
    sb.append(", cause=").append(cause);
    sb.append(", errorResponseHeaders=").append(errorResponseHeaders);
    // A null body prints as 'null' inside the quotes.
    sb.append(", errorResponse='").append(errorResponse).append('\'');
    sb.append(')');
    return sb.toString();
  }
}
